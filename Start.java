/*
 * Builds the sample home page end to end and prints it. It first deletes target/sample, then loads
 * the home template with the invoker's context map and turns it into Java with Filters.template.
 * It then compiles the generated sources and renders them in a child JVM, over and over, until the
 * count of .java files under the root stops changing. The child uses the current class path plus
 * the sample root, so it can load the freshly compiled classes.
 */
import assets.Filters;
import assets.JavaClassInvoker;
import assets.TemplateObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Compiles the sample page with Filters.template, then compiles the generated Java and renders it
 * with JavaClassInvoker until a render writes no new Java file, and prints the page.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        Path root = Path.of("target/sample");
        if (Files.exists(root)) {
            try (Stream<Path> old = Files.walk(root)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when File.delete reaches it; a non-empty folder would not be deleted.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The package folder has to exist before Filters.template writes the page into it.
        Files.createDirectories(root.resolve("co/sample/theme/business/pages/home"));
        String source = TemplateObject.templateLoader("pages/home.html", JavaClassInvoker.getContextMap());
        Filters.template(source, root + "/co/sample/theme/business/pages/home.html", "Home",
                "co.sample.theme.business.pages.home", "business");

        String classPath = System.getProperty("java.class.path") + File.pathSeparator + root;
        String page = "";
        // seen starts at -1 so the first pass can never equal a file count, not even zero.
        for (int seen = -1; ; ) {
            List<String> sources;
            try (Stream<Path> files = Files.walk(root)) {
                sources = files.map(Path::toString).filter(name -> name.endsWith(".java")).collect(Collectors.toList());
            }
            // A render may write new sources that need another compile. Example: 1 file, then 3
            // after the first render, then 3 again gives two compiles, and the loop exits on the
            // third walk.
            if (sources.size() == seen) break;
            seen = sources.size();
            // Inserting at index 0 places the class path option ahead of the source file names in
            // the compiler's arguments.
            sources.addAll(0, List.of("-cp", classPath));
            ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0]));
            Process render = new ProcessBuilder("java", "-cp", classPath, "assets.JavaClassInvoker",
                    "co.sample.theme.business.pages.home.Home", "render").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // The whole output is read before waitFor, so the child cannot stall on a full pipe;
            // its stderr goes straight to this console.
            page = new String(render.getInputStream().readAllBytes());
            render.waitFor();
        }
        System.out.print(page);
    }
}
