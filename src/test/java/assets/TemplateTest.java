/*
 * Tests the template compiler and runtime through TemplateRun, which compiles each page into a
 * package of its own and renders it. The cases cover lookups, conditions, loops and sets; class
 * names made from odd block names; truth of empty values; the context of top-level sets; lint
 * output for broken templates; include, macros and extends; the sample page printed by
 * JavaClassInvoker; and swapping the host function registry. Each test uses a different package
 * name, so generated classes cannot clash on the shared test-classes path.
 */
package assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateTest {

    @Test
    void compilesAndRendersLookupsConditionsLoopsAndSets() throws Exception {
        // The JSON context supplies site, services and request used by the source below.
        Map<String, Object> context = new JsonToMap().convertJsonToMap("unused");
        String source = "<h1>{{ site.title }}</h1>{# a comment #}{{ missing.key }}"
                + "{% if site.tagline %}yes{% else %}no{% endif %}{% if site.none %}yes{% else %}no{% endif %}"
                + "<ul>{% for service in services %}<li>{{ service.name }}</li>{% endfor %}</ul>"
                + "{% set greeting = 'Hello' %}{{ greeting }} {{ request.path }}";

        // The comment and missing.key render as nothing, and site.none counts as false.
        assertEquals("<h1>Business</h1>yesno<ul><li>Consulting</li><li>Training</li></ul>Hello home",
                TemplateRun.render("basic", source, context));
        assertTrue(Files.exists(TemplateRun.ROOT.resolve("co/basic/t/t/t/home/Home.java")));
    }

    @Test
    void blockNamesWithADashOrALeadingDigitBecomeClassNames() throws Exception {
        String page = TemplateRun.page("names");
        // Both templates go into the same page and package under different class names: the dash
        // is dropped from Home-page, and 9lives gets a Template_ prefix because a Java class name
        // cannot start with a digit.
        Filters.template("dash", page, "Home-page", "co.names.t.t.t.home", "business");
        Filters.template("digit", page, "9lives", "co.names.t.t.t.home", "business");

        // The page source is empty here, so only the callable decides the output.
        assertEquals("dash digit", TemplateRun.render("names", "", () -> TemplateRun.home("names", "Homepage").render(Map.of())
                + " " + TemplateRun.home("names", "Template_9lives").render(Map.of())));
    }

    @Test
    void conditionsTreatEmptyValuesAsFalseAndCompareAsStrings() throws Exception {
        String source = "{% for v in values %}{% if v %}T{% else %}F{% endif %}{% endfor %}|"
                + "{% if not values %}empty{% endif %}{% if number == '7' %}eq{% endif %}{% if number != 7 %}ne{% endif %}|"
                + "{% for v in values %}{% set seen = v %}{% endfor %}{{ v }}{{ seen }}";
        // The empty string, false, empty list and empty map are false; "x", true and [1] are true.
        // number holds "7", so == '7' holds and != 7 is false once both sides compare as strings.
        // v and seen render empty after the loop, so neither the loop variable nor a set inside
        // the loop leaks out.
        Map<String, Object> context = Map.of("number", "7",
                "values", List.of("", false, List.of(), Map.of(), "x", true, List.of(1)));

        assertEquals("FFFFTTT|eq|", TemplateRun.render("truth", source, context));
    }

    @Test
    void getContextReturnsTheTopLevelSets() throws Exception {
        Files.createDirectories(Path.of("output"));
        TemplateRun.compile("local", "{% set title = 'Home' %}{% set copy = title %}{% if x %}{% set inner = 1 %}{% endif %}");

        // Only top-level sets are collected: inner sits inside the if and is left out, while copy
        // takes title's value.
        assertEquals(Map.of("title", "Home", "copy", "Home"), TemplateObject.getContext());
    }

    @Test
    void templateWithErrorsGivesTheLintCommentAndRenderThrows() throws Exception {
        String source = "{% if a %}\n{{ a. }}\n{% endfor %}\n{% frobnicate %}\n{% extends 'l/b.html' %}\n{{ a | upper }}\n{# open";

        // The lint is appended to the end of Home.java as a block comment.
        assertTrue(TemplateRun.compile("broken", source).endsWith("/*Errors found in the template\n"
                + "line 1: missing endif\nline 2: expression does not parse: a.\nline 3: stray endfor\n"
                + "line 4: unknown tag frobnicate\nline 5: extends must be the first tag\nline 6: unknown filter upper\n"
                + "line 7: unclosed {#\n*/"));
        // Rendering a page whose generated class carries lint errors throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TemplateObject.callRender(Map.of(), TemplateRun.page("broken"), "Home"));
    }

    @Test
    void includeRendersTheIncludedTemplate() throws Exception {
        // 'partials/hello.html' resolves to partials.hello in the context, and the included
        // template sees the page's name.
        Map<String, Object> context = Map.of("name", "Ann", "partials", Map.of("hello", "Hello {{ name }}"));

        assertEquals("[Hello Ann]", TemplateRun.render("include", "[{% include 'partials/hello.html' %}]", context));
    }

    @Test
    void macrosRunWithAllArgumentsAndWithDefaults() throws Exception {
        String macros = "{% macro tag(label, kind='plain') %}<{{ kind }}>{{ label }}{% endmacro %}";
        String source = "{% import 'macros/forms.html' as forms %}{{ forms.tag('a', 'b') }} {{ forms.tag('c') }} "
                + "{{ own('d') }}{% macro own(x, y=2) %}{{ x }}{{ y }}{% endmacro %}";

        // tag('c') takes the default kind of plain, and own works even though it is defined after
        // its use, with y defaulting to 2.
        assertEquals("<b>a <plain>c d2", TemplateRun.render("macros", source, Map.of("macros", Map.of("forms", macros))));
        // a macro of the same name and count in another package is its own
        String other = "{% macro tag(label, kind) %}[{{ kind }} {{ label }}]{% endmacro %}";
        assertEquals("[b a]", TemplateRun.render("macros2", "{% import 'macros/forms.html' as forms %}{{ forms.tag('a', 'b') }}",
                Map.of("macros", Map.of("forms", other))));
    }

    @Test
    void pageExtendsALayout() throws Exception {
        String layout = "<main>{% block content %}layout content{% endblock %}</main>{% block footer %}layout footer{% endblock %}";
        String source = "{% extends 'layouts/base.html' %}{% set who = 'child' %}{% block content %}{{ who }} content{% endblock %}";

        // The child's content block replaces the layout's, footer keeps the layout text, and who,
        // set before the block, is visible inside it.
        assertEquals("<main>child content</main>layout footer",
                TemplateRun.render("layout", source, Map.of("layouts", Map.of("base", layout))));
        // The layout is compiled into a class of its own, HtmlParent.
        assertTrue(Files.exists(TemplateRun.ROOT.resolve("co/layout/t/t/t/home/HtmlParent.java")));
    }

    @Test
    void javaClassInvokerPrintsTheSamplePage() throws Exception {
        ThemeInterface.setResourcesPath("target/sample-resources");
        String source = TemplateObject.templateLoader("pages/home.html", JavaClassInvoker.getContextMap());
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        String page;
        try {
            // JavaClassInvoker.main prints the page to standard out, so that is captured here and
            // restored in finally even if rendering fails.
            System.setOut(new PrintStream(printed, true));
            page = TemplateRun.render("sample", source, () -> {
                // Cleared before each pass, so a pass returns only its own output.
                printed.reset();
                JavaClassInvoker.main(new String[] {"co.sample.t.t.t.home.Home", "render"});
                return printed.toString();
            });
        } finally {
            System.setOut(stdout);
        }

        // Checks distinctive fragments rather than the whole page.
        for (String part : List.of("<title>Business</title>", "<link rel=\"stylesheet\"", "<script src", "<a href=\"/about\">",
                "<h1>Welcome</h1>", "<li>Training</li>", "<button class=\"secondary\">Call</button>", "/media/logo_png_20_20_fill_png.png",
                "<footer>Layout footer</footer>")) {
            assertTrue(page.contains(part), part);
        }
    }

    @Test
    void registryHoldsTheHostFunctionsThatTemplatesCall() throws Exception {
        HostFunctions standard = HostFunctionRegistry.get();
        // An anonymous subclass overrides nav_links; the template call reaches it through the
        // registry.
        HostFunctionRegistry.set(new HostFunctions("other") {
            @Override
            public String nav_links(Map<String, Object> context, String url) {
                return "/other/" + url;
            }
        });
        try {
            assertEquals("/other/about", TemplateRun.render("registry", "{{ nav_links('about') }}", Map.of()));
        } finally {
            // Restores the standard functions so later tests see them.
            HostFunctionRegistry.set(standard);
        }
    }
}
