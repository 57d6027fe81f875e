package assets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Compiles a page through Filters.template into target/test-classes, so that Class.forName finds
 * the generated classes, and runs the runtime's passes as the README's start does.
 */
final class TemplateRun {
    /**
     * javac without -d writes the class files beside the sources in target/test-classes, which is
     * on the test class path, so Class.forName can find them.
     */
    static final Path ROOT = Path.of("target/test-classes");

    /** The path of a page in a package of its own, co.<name>.t.t.t.home, with its folder made */
    static String page(String name) throws IOException {
        // Each name gets its own package, so generated classes of different tests never clash.
        Files.createDirectories(ROOT.resolve("co/" + name + "/t/t/t/home"));
        return ROOT + "/co/" + name + "/t/t/t/home.html";
    }

    static String compile(String name, String source) throws IOException {
        Filters.template(source, page(name), "Home", "co." + name + ".t.t.t.home", "business");
        return Files.readString(ROOT.resolve("co/" + name + "/t/t/t/home/Home.java"));
    }

    /** Compiles the page, then compiles the generated Java and renders until no new file is written */
    static String render(String name, String source, Callable<String> render) throws Exception {
        compile(name, source);
        String page = "";
        for (int seen = -1; ; ) {
            // The class path options come first. They add 2 to every count, so comparing against
            // seen still works.
            List<String> args = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path")));
            try (Stream<Path> files = Files.walk(ROOT.resolve("co/" + name))) {
                args.addAll(files.map(Path::toString).filter(file -> file.endsWith(".java")).collect(Collectors.toList()));
            }
            // The last render wrote no new Java file, so its page is final.
            if (args.size() == seen) return page;
            seen = args.size();
            // The compiler returns 0 only when every file compiled.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
            page = render.call();
        }
    }

    static String render(String name, String source, Map<String, Object> context) throws Exception {
        return render(name, source, () -> home(name).render(context));
    }

    static TemplateObject home(String name) throws Exception {
        return home(name, "Home");
    }

    static TemplateObject home(String name, String className) throws Exception {
        return (TemplateObject) Class.forName("co." + name + ".t.t.t.home." + className).getDeclaredConstructor().newInstance();
    }
}
