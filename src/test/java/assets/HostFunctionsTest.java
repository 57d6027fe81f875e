/*
 * Tests the host functions that templates call. The css and javascript filters write rendered
 * assets under the resources path and return tags that link to them, a $ref entry resolves its
 * type through the theme, and an existing asset file is kept. The state functions store values in
 * the request session under keys scoped to the theme, with one binding per thread. All tests share
 * one temp resources folder, so each uses its own theme name to keep its files apart. Pages are
 * compiled and rendered through TemplateRun.
 */
package assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class HostFunctionsTest {
    @TempDir
    static Path resources;

    @BeforeAll
    static void resources() {
        // Every file the tests write lands under this folder, in subfolders such as shop/css or
        // ref/js.
        ThemeInterface.setResourcesPath(resources.toString());
    }

    /** A theme context as the runtime builds it: the theme is the context itself */
    static Map<String, Object> theme(String name, Map<String, Object> values) {
        // Copied into a HashMap because Map.of results are immutable and cannot take the two extra
        // keys.
        Map<String, Object> theme = new HashMap<>(values);
        theme.put("theme_name", name);
        // The map holds itself, so theme.color in a template reaches the same value as color.
        theme.put("theme", theme);
        return theme;
    }

    @Test
    void cssGivesALinkAndWritesTheRenderedStylesheet() throws Exception {
        // The stylesheet contains a CSS escape, backquotes and ${x}, all of which must pass
        // through untouched, while {{ theme.color }} inside it is rendered; _meta_main marks the
        // main entry as text/css.
        Map<String, Object> theme = theme("shop", Map.of("color", "red",
                "styles", Map.of("main", "a { color: {{ theme.color }}; } q::before { content: \"\\201C `${x}`\"; }", "_meta_main", Map.of("type", "text/css"))));

        String page = TemplateRun.render("css", "{{ styles | css }}", theme);

        // The file name is generated, so the test reads it from the folder rather than predicting
        // it.
        File[] files = resources.resolve("shop/css").toFile().listFiles();
        assertEquals(1, files.length);
        assertEquals("<link rel=\"stylesheet\" href=\"/shop/css/" + files[0].getName() + "\">", page);
        assertEquals("a { color: red; } q::before { content: \"\\201C `${x}`\"; }", Files.readString(files[0].toPath()));
    }

    @Test
    void javascriptGivesAScriptTagAndWritesTheFile() throws Exception {
        Map<String, Object> theme = theme("shop", Map.of(
                "scripts", Map.of("app", "run();", "_meta_app", Map.of("type", "application/javascript"))));

        String page = TemplateRun.render("javascript", "{{ scripts | javascript }}", theme);

        // Only files ending in _app.js are picked, which are the ones written for the app entry.
        File[] files = resources.resolve("shop/js").toFile().listFiles((folder, name) -> name.endsWith("_app.js"));
        assertEquals(1, files.length);
        assertEquals("<script src = \"/shop/js/" + files[0].getName() + "\"></script>", page);
        assertEquals("run();", Files.readString(files[0].toPath()));
    }

    @Test
    void stateIsKeptInTheRequestSessionUnderTheScopedKey() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        Map<String, Object> context = theme("shop", Map.of());
        HostFunctions host = HostFunctionRegistry.get();
        // Binds the context and request to this host before the template calls setState and
        // getState.
        host.StateFunctions(context, request);

        assertEquals("blue", TemplateRun.render("state", "{{ setState('color', 'blue') }}{{ getState('color') }}", context));
        // Reads the raw session attribute under the key scopedKey builds for the same context, so
        // the test checks the storage and not only the round trip.
        assertEquals("blue", request.getSession().getAttribute(host.scopedKey("color", context)));
    }

    @Test
    void typeIsFoundThroughRefAndAGivenHashIsUsedAsItIs() throws Exception {
        // The theme declares lib._meta_vendor as application/javascript, which is where the
        // entry's $ref of /lib/vendor.js#v points.
        Map<String, Object> theme = Map.of("theme_name", "ref",
                "lib", Map.of("_meta_vendor", Map.of("type", "application/javascript")));
        // lost refers to /none/lost.js, which the theme lacks, and no tag for it shows up in the
        // expected output.
        Map<String, Object> entries = Map.of(
                "vendor", "vendor();", "_meta_vendor", Map.of("type", "$ref", "content", Map.of("$ref", "/lib/vendor.js#v"), "hash", "h1"),
                "lost", "lost();", "_meta_lost", Map.of("type", "$ref", "content", Map.of("$ref", "/none/lost.js")));

        // With the hash h1 given, the file is named h1_vendor.js: the hash and the entry name
        // joined by an underscore.
        assertEquals("<script src = \"/ref/js/h1_vendor.js\"></script>", HostFunctionRegistry.get().javascript(entries, theme));
        assertEquals("vendor();", Files.readString(resources.resolve("ref/js/h1_vendor.js")));
    }

    @Test
    void anExistingScriptFileIsReused() throws Exception {
        // Writes, ahead of the call, the file the filter would produce for hash h2.
        Path existing = Files.createDirectories(resources.resolve("reuse/js")).resolve("h2_app.js");
        Files.writeString(existing, "old();");
        Map<String, Object> entries = Map.of("app", "new();", "_meta_app", Map.of("type", "application/javascript", "hash", "h2"));

        assertEquals("<script src = \"/reuse/js/h2_app.js\"></script>",
                HostFunctionRegistry.get().javascript(entries, Map.of("theme_name", "reuse")));
        // The old content survives, so the filter links to the existing file without rewriting it.
        assertEquals("old();", Files.readString(existing));
    }

    @Test
    void stateKeysAreScopedPerThemeAndPerThread() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        Map<String, Object> first = theme("first", Map.of());
        Map<String, Object> second = theme("second", Map.of());
        // A fresh host rather than the registry's, so state bound by other tests cannot mix in.
        HostFunctions host = new HostFunctions("state");

        assertNotEquals(host.scopedKey("k", first), host.scopedKey("k", second));
        host.StateFunctions(first, request);
        host.setState("k", "v");
        host.StateFunctions(second, request);
        // Binding the second theme on the same request hides the first theme's value.
        assertNull(host.getState("k"));
        host.StateFunctions(first, request);
        assertEquals("v", host.getState("k"));

        // another thread's request does not take this thread's place
        Thread other = new Thread(() -> host.StateFunctions(second, new MockHttpServletRequest()));
        other.start();
        // join ensures the other thread's binding has finished before this read.
        other.join();
        assertEquals("v", host.getState("k"));
    }
}
