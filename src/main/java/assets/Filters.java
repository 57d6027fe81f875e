/*
 * Turns a template path and block name into a Java package and class name, then generates that
 * class's source unless it already exists. It probes the classpath by reflection and checks
 * existingFilesCache. If generation is needed, the escaped template text is sent as a one-shot
 * script to a Node.js process running the bundled compiler, and its stdout is collected as Java
 * source. That output becomes the returned TemplateObject, whose constructor stores it as the
 * shared srcCode read by callRender and resolveExtends. For non-Parent classes the output also
 * gets imports and a package line and is written as a .java file beside the template.
 */
package assets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Filters {
    /**
     * Holds paths already handled, so repeat calls return early; a concurrent set lets parallel
     * renders share it.
     */
    private static final Set<String> existingFilesCache = ConcurrentHashMap.newKeySet();


    public static TemplateObject template(Object srcTemplate,String absolutePath,String currentBlockName,String pckgName,String themeName) throws IOException {
        
        // Every block name containing ImportCode collapses to the single name "ImportCode", so all
        // imports share one class.
        if (currentBlockName.contains("ImportCode")){
            currentBlockName = "ImportCode";
        }

        // Java names cannot start with a digit, so "404" becomes "Template_404"; an empty block
        // name throws here on charAt(0).
        if(Character.isDigit(currentBlockName.charAt(0))){
            currentBlockName = "Template_"+currentBlockName;
        }
        currentBlockName = currentBlockName.replace("-","" );
        // Taken after the digit prefix and dash removal, like className; "a.b-c" gives javaName
        // "a_bc".
        String javaName = currentBlockName.replaceAll("\\.","_");
        String className = Character.toUpperCase(currentBlockName.charAt(0))+currentBlockName.substring(1);

        // Strips the extension and turns the remaining dots into '*' so they survive the later
        // dot-to-underscore step and are restored when fullPath is built;
        // "/x/co/a/b/c/d/page.html" gives "/x/co/a/b/c/d/page", while a path with no dot makes
        // substring(0, -1) throw.
        String absPath = absolutePath.substring(0,absolutePath.lastIndexOf('.')).replace(".","*");
        // Requires a "co" folder in the path; with no match indexOf gives -1 and substring throws.
        int coIndex = ("/" + absPath).indexOf("/co/");
        // The leading "/" shifts indices by one, so coIndex lands on the 'c' of "co" in absPath:
        // "//x/co/a/b/c/d/page" gives 3, and absPath.substring(3) yields "co.a.b.c.d.page".
        String pkgName = absPath.substring(coIndex).replace("/",".");
        
        String[] segments = absPath.split("/");
        // The last path segment, the template file name without extension ("page"), later becomes
        // a subpackage.
        String folderName = segments[segments.length-1];
        
        String packageName;
        String path;

        // Built from className before the dot reshaping below, so block "header.main.nav" gives
        // "/x/co/a/b/c/d/page/Header.main.nav" and later the file
        // "/x/co/a/b/c/d/page/Header_main_nav.java".
        path = absPath+ "/" +className;
        if (existingFilesCache.contains(path)) {
            // Constructing this empty TemplateObject also resets the shared srcCode to "".
            return new TemplateObject("");
        }
        
        // Drops everything up to the first dot; with no dot, indexOf gives -1 and the whole name
        // is kept.
        className = className.substring(className.indexOf(".")+1);
        int lastDotIndex = className.lastIndexOf(".");
        String prefix = className.substring(0, lastDotIndex + 1);
        // Capitalizes the part after the last dot: "Header.main.nav" becomes "main.nav" and then
        // "main.Nav"; with no dot, lastDotIndex is -1 and the whole name is capitalized.
        String lastPart = Character.toUpperCase(className.charAt(lastDotIndex + 1)) + className.substring(lastDotIndex + 2);
        className = prefix+lastPart;
        
        if(!className.contains("Parent")){
            List<String> packageSegments = Arrays.asList(pkgName.split("\\."));
            int coSegmentIndex = packageSegments.indexOf("co");
            // Keeps "co" plus the next four segments, so "co.a.b.c.d.page" gives "co.a.b.c.d";
            // fewer than five segments from "co" makes subList throw.
            packageName = String.join(".", packageSegments.subList(coSegmentIndex, coSegmentIndex + 5));
        } else {
            // Parent classes keep the full package, including the template file segment.
            packageName = pkgName;
        }
        
        if (className.contains("ImportCode")){
            className = "ImportCode";
            // ImportCode lives in the package directory itself: "/x/" plus "co/a/b/c/d" plus
            // "/ImportCode".
            path = absPath.substring(0,coIndex)+packageName.replaceAll("\\.","/");
            path = path+ "/" +className;
        }

        ////// file generation code starts here
        String fQClassName = packageName + "." + className;
        Class<?> parentTemplate = null;
        // A class that is already compiled and loadable means the source need not be regenerated;
        // a missing class leaves parentTemplate null.
        try { parentTemplate = Class.forName(fQClassName); } 
        catch ( ClassNotFoundException e ) { }
        String fullPath;
        boolean createJavaFile = true;

        if (parentTemplate != null ) {                                                               // check if parent file already exists
            if (className.contains("Parent")){                                                       // check whether the parent file has nested template inheritance
                // A Parent class with at most one declared method is treated as a placeholder and
                // regenerated; a richer one is kept.
                if(parentTemplate.getDeclaredMethods().length <= 1){                                
                    createJavaFile = true;                                                           // if no nested, create the parent template class 
                }
                else{
                    createJavaFile = false;
                }
            } else {
                createJavaFile = false;
                // Only an existing non-Parent class is cached, so the next call with this path
                // returns at the cache check.
                existingFilesCache.add(path);
            }

        } else {                                                                                    // no parent file exists
            // Matches the package-plus-folder layout written below, so a class generated earlier
            // under the template's subpackage also suppresses generation.
            String fQClassName2 = packageName + "." + folderName + "." + javaName;
            Class<?> extraFile = null;
            try { extraFile = Class.forName(fQClassName2); } 
            catch ( ClassNotFoundException e ) { }
            if( extraFile != null){                                                          // check if extra file exists with this call inside
                createJavaFile = false;
            }
        }

        

        if(createJavaFile){
            StringBuilder renderResult = new StringBuilder();
            // create java file only if srcTemplate is of string type
            if (srcTemplate instanceof String) {
                // escaping the sequences inside the source template that make the Java script break while running.
                String escapedSrcTemplate = srcTemplate.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                
                String escapedAbsolute = absolutePath.replace("\"", "\\\"").replace("'", "\\'");
                escapedAbsolute = escapedAbsolute.replace("\n", "\\n").replace("\r", "\\r");

                // String.valueOf turns a null theme name into the text "null" instead of throwing.
                String escapedThemeName = String.valueOf(themeName).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");

                // to create the file
                fullPath = path.replaceAll("\\.", "_").replace("*", ".") + ".java"; 

                
                String compilerPath;
                String contextPath;

                // Node needs a file path for require, so the bundled compiler is copied to a temp
                // file; backslashes are doubled so Windows paths stay valid inside the JS string
                // literal, and a missing resource ends in a RuntimeException.
                try (InputStream is = Filters.class.getResourceAsStream("/assets/blendedLint.js")) {
                    if (is == null) {
                        throw new RuntimeException("blendedLint.js not found in classpath");
                    } else {
                        File tempFile = File.createTempFile("blendedLint", ".js");
                        tempFile.deleteOnExit();
                        Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        compilerPath = tempFile.getAbsolutePath().replace("\\", "\\\\");                  
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("Failed to create temporary file for blendedLint.js");
                }
                
                // Same extraction for the context JSON, which the script parses as the theme
                // passed to compileTemplate.
                try (InputStream is1 = Filters.class.getResourceAsStream("/assets/contextData.json")) {
                    if (is1 == null) {
                        throw new RuntimeException("contextData.json not found in JAR");
                    }
                    File tempFile1 = File.createTempFile("contextData", ".json");
                    tempFile1.deleteOnExit();
                    // Copying the context data to a temporary file
                    Files.copy(is1, tempFile1.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    contextPath = tempFile1.getAbsolutePath().replace("\\", "\\\\");
                } catch (IOException e) {
                    throw new RuntimeException("Failed to extract contextData.txt", e);
                }

                try {
                    // 'ExternalCode' is the class name given to the compiler and is replaced by
                    // javaName before the file is written.
                    String jsScript = 
                        "const {Compiler} = require('" + compilerPath + "');" +
                        "const fs = require('fs');" +
                        "const contextData = fs.readFileSync('" + contextPath + "', 'utf8');" +
                        "const theme = JSON.parse(contextData);" + 
                        "const compiler = new Compiler({});" +
                        "const sourceCode = compiler.compileTemplate('" + escapedSrcTemplate + "', theme," +"'"+escapedAbsolute +"'" + ", 'ExternalCode','" + escapedThemeName + "');" +
                        "console.log(sourceCode);";                    

                    // Run the script using Node.js
                    ProcessBuilder processBuilder = new ProcessBuilder("node");
                    // Node's error output is merged into stdout, so compiler errors end up in
                    // renderResult too.
                    processBuilder.redirectErrorStream(true);
                    // Started with no script argument, node reads the program from stdin.
                    Process process = processBuilder.start();

                    // Pass the script to the node process
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
                        // Closing the writer at the end of this block closes node's stdin, which
                        // lets it run the script.
                        writer.write(jsScript);
                        writer.flush();
                    }
                    // Capture the output from Node.js
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            renderResult.append(line).append("\n");
                        }
                        renderResult.append("*/");
                    }

                    // Wait for the process to exit
                    process.waitFor();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while running node or reading its output returns null instead of
                    // a TemplateObject.
                    return null;
                }

                TemplateObject templateObject = new TemplateObject(renderResult.toString());
                
                // Parent output only goes into the returned TemplateObject; no file is written for
                // it here.
                if(!className.contains("Parent")){
                    String header = "import assets.TemplateObject;\r\n" +
                                     "import assets.Filters;\r\n "+
                                    "import assets.HostFunctions;\r\n" +
                                    " import assets.NullTemplate;"; 
                    renderResult = new StringBuilder(header + renderResult.toString());

                     
                    // Only the text before the first "#BlockTemplate#" marker is written, the same
                    // marker resolveExtends splits on to separate parent and child code.
                    renderResult = new StringBuilder(renderResult.toString().split("#BlockTemplate#")[0]);
                    String javaFileContent = renderResult.toString().replaceAll("ExternalCode", javaName);
                    
                    if (className.contains("ImportCode")){
                        // ImportCode gets package "co.a.b.c.d", matching its directory from the
                        // path rebuilt above.
                        javaFileContent = "package " + packageName+ ";\n" + javaFileContent;
                    }
                    else{
                        // Other templates go in a subpackage named after the file, e.g. "package
                        // co.a.b.c.d.page;".
                        javaFileContent = "package " + packageName + "." + folderName + ";\n" + javaFileContent;
                    }

                    // Overwrites any earlier file; a write error is only printed, and the path is
                    // still added to the cache below.
                    try (FileWriter fileWriter = new FileWriter(fullPath, false)) {
                        fileWriter.write(javaFileContent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    existingFilesCache.add(fullPath);
                }
                return templateObject;
                
            } else if (srcTemplate instanceof TemplateObject) {
                // An already-built TemplateObject is passed through without running node.
                return (TemplateObject) srcTemplate;
            }
            return null; // Return null if srcTemplate is neither a String nor a TemplateObject
        }
        else {
            // Generation skipped: the empty TemplateObject also clears the shared srcCode.
            return new TemplateObject("");
        }
    }
    
}
