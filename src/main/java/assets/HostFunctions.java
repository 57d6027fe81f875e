/*
 * Template helpers that turn theme assets into stylesheet link tags and script tags, produce
 * resized and filtered copies of images, and keep per-request values in the HTTP session. css and
 * javascript walk an entries map in which each asset key has a sibling "_meta_"+key map giving its
 * type and an optional hash, and the hash names the output file under RESOURCE_PATH/<theme>/css or
 * js. CSS content goes through renderCss: unless a compiled class for it can already be loaded, a
 * bundled compiler script is run under node, and then renderCSSSourceCode either writes generated
 * Java source or invokes the compiled class's render method. image hands paths to Transform, which
 * names an output file from the path, size and filter and applies filters through TransformImage
 * by reflection. The static configuration fields and the thread-local request state are shared by
 * every instance, and StateFunctions must run on a thread before setState or getState can do
 * anything there.
 */
package assets;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Configuration lives in static fields, so every instance and thread sees whatever setPath,
 * setThemeName, setCaseCompatibility or the constructor last stored.
 */
public class HostFunctions {
	/**
	 * Prefix cut from the front of media paths to form URLs. With ".", Paths.get(".", "media",
	 * "a.png") gives "./media/a.png", and substring(1) gives "/media/a.png".
	 */
	public static String COMPILE_DIR = ".";
    public static String projectName = "";
    /**
     * Root directory for every generated file: theme css and js folders and the media folder.
     */
    public static String RESOURCE_PATH = "resources";
    public static String THEME_NAME = "";
    /**
     * Passed as-is, inside single quotes, as the last argument to compileTemplate in the node
     * script.
     */
    public static String enableCaseCompatibility = "";

    public static void setPath(String _path){
    	RESOURCE_PATH = _path;
	}

    public static void setThemeName(String _themeName){
        THEME_NAME = _themeName;
    }

    public static void setCaseCompatibility(String _enableCaseCompatibility){
        enableCaseCompatibility = _enableCaseCompatibility;
    }

    /**
     * Writes the static projectName, so creating a second instance replaces the value for all
     * instances.
     */
    public HostFunctions(String _projectName){
        projectName = _projectName;
    }

	/**
	 * The context is ignored, so "about" always yields "/about".
	 */
	public String nav_links(Map<String, Object> context, String url){
        return "/" + url;
    }

    public String css(Map<String,Object> entries, Map<String, Object> theme, String sourceFile) throws URISyntaxException, Exception {
        // theme_ctx wraps the theme under the key "theme". This map is both the context passed to
        // the compiled renderer and the source for $ref type lookups.
        String theme_name = (String) theme.get("theme_name");
        Map theme_ctx = new HashMap<String, Object>();
        theme_ctx.put("theme", theme);
        List<String> styles = new ArrayList<>();
        // A key is processed only when a "_meta_"+key entry exists and holds a "type". The meta
        // entries themselves are skipped as keys.
        for (String key: entries.keySet()) {
            if(key.startsWith("_meta_"))
                continue;
            if(!entries.containsKey("_meta_" + key))
                continue;
            if(!((Map)entries.get("_meta_" +key)).containsKey("type"))
                continue;
            String type = (String) ((Map) entries.get("_meta_" +key)).get("type");
            // A "$ref" type is replaced by the type declared for the referenced asset in the theme
            // tree. If the reference cannot be resolved, getFileType returns null and the entry is
            // not emitted.
            if("$ref".equals(type)){
                Map meta = (Map) entries.get("_meta_" +key);
                String meta_content_ref = "";
                if( meta != null){
                    Map meta_content_ = (Map) meta.get("content");
                    if(  meta_content_ != null){
                        meta_content_ref = (String) meta_content_.get("$ref");
                    }
                }
                type = getFileType(meta_content_ref, ((Map) theme_ctx.get("theme")));
            }
            if("text/css".equals(type)){
                String css_content = (String) entries.get(key);
                String pkg_hash;
                // A hash supplied in the meta map is used as-is. Otherwise the SHA-256 hex of the
                // content is used, so identical content maps to the same file name.
                if( ((Map) entries.get("_meta_" +key)).containsKey("hash")) pkg_hash = (String) ((Map) entries.get("_meta_" +key)).get("hash");
                else pkg_hash = getPackageHash(css_content);
                // Worked example: RESOURCE_PATH "resources", theme "dark", hash "ab12" and key
                // "main.css" give "resources/dark/css/ab12_main". Only the text before the first
                // dot of the key is kept, and renderCss adds ".css".
                String css_path = Paths.get(Paths.get(RESOURCE_PATH, theme_name, "css").toString(),pkg_hash + "_" + key.split("\\.")[0]).toString();
                boolean render = true;
                File cached = new File(css_path+".css");
                String href = "";
                if (render){
                // render is set to true just above, so renderCss runs for every CSS entry.
                // Whatever it returns, a link tag or an error message, is added to the output.
                href = renderCss(css_content, css_path, theme_ctx, sourceFile, Paths.get(theme_name,"css",pkg_hash + "_" + key.split("\\.")[0]+".css").toString());
                    styles.add(href);
                }
                else {
                    href = (css_path+".css").substring( COMPILE_DIR.length() + 1);
                }
            }
        }
        // Tags are separated by newlines. If no entry is CSS, the result is the empty string.
        return String.join("\n",styles);
    }

    /**
     * Makes sure the parent directory exists so that a FileWriter can create the file, then
     * returns the same path as a string. A bare file name has no parent and is returned unchanged.
     */
    public String cachedJsFile(String relJsPath) {
        Path path = Paths.get(relJsPath);
        File directoryPath = path.getParent() != null ? path.getParent().toFile() : null;
        String fileName = "" + path.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("File name cannot be null or empty");
        }
        if (directoryPath != null && !directoryPath.exists()) {
            directoryPath.mkdirs();
        }
        return directoryPath != null 
            ? String.valueOf(new File(directoryPath, fileName)) 
            : String.valueOf(new File(fileName));
    }

    /**
     * Same selection and hashing as css, but JavaScript is not compiled. The content is written
     * once under its hashed name and referenced by a script tag.
     */
    public String javascript(Map<String,Object> entries, Map<String, Object> theme) {
        String theme_name = (String) theme.get("theme_name");
        Map theme_ctx = new HashMap<String, Object>();
        theme_ctx.put("theme", theme);
        List<String> scripts = new ArrayList<>();
        for (String key: entries.keySet()) {
            if(key.startsWith("_meta_"))
                continue;
            if(!entries.containsKey("_meta_" + key))
                continue;
            if(!((Map)entries.get("_meta_" +key)).containsKey("type"))
                continue;
            String type = (String) ((Map) entries.get("_meta_" +key)).get("type");
            if("$ref".equals(type)){
                Map meta = (Map) entries.get("_meta_" +key);
                String meta_content_ref = "";
                if( meta != null){
                    Map meta_content_ = (Map) meta.get("content");
                    if(  meta_content_ != null){
                        meta_content_ref = (String) meta_content_.get("$ref");
                    }
                }
                type = getFileType(meta_content_ref, ((Map) theme_ctx.get("theme")));
            }
            if("application/javascript".equals(type)){
                String js_content = (String) entries.get(key);
                String pkg_hash;
                if( ((Map) entries.get("_meta_" +key)).containsKey("hash")) pkg_hash = (String) ((Map) entries.get("_meta_" +key)).get("hash");
                else pkg_hash = getPackageHash(js_content);
                // Unlike css, the whole key is kept and ".js" is appended. Key "app" with hash
                // "ab12" in theme "dark" gives "resources/dark/js/ab12_app.js".
                String js_path = Paths.get(Paths.get(RESOURCE_PATH, theme_name, "js").toString(),pkg_hash + "_" + key).toString() + ".js";
                boolean render = true;
                File cached = new File(js_path);
                // If a file with this hashed name already exists, its content is read and nothing
                // is written, so the first write for a given hash is the one that stays.
                if(cached.exists()){
                    try {
                        js_content = Files.readString(cached.toPath(), StandardCharsets.UTF_8);
                        render = false;
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                if(render){
                    String p = cachedJsFile( js_path );
                    try (FileWriter fileWriter = new FileWriter(p)) {
                        fileWriter.write(js_content);
                    } catch (IOException e) {
                        // A failed write is only printed, and the script tag below is still
                        // emitted.
                        e.printStackTrace();
                    }
                }
                // The URL starts at the theme folder and leaves out RESOURCE_PATH. Backslashes
                // from Windows separators become "/", giving for example "/dark/js/ab12_app.js".
                String embed = "/"+ Paths.get(theme_name, "js", pkg_hash + "_" + key+".js").toString().replace(File.separator,"/");
                scripts.add( "<script src = \"" + embed + "\"></script>");
            }
        }
        return String.join("\n",scripts);
    }

    /**
     * Resolves a "$ref" such as "/styles/base.css#x". The fragment is dropped, giving the parts
     * ["", "styles", "base.css"] and the start index 1. It walks theme["styles"] and returns the
     * "type" of "_meta_base" in that map. It returns null when any intermediate segment is missing
     * or is not a Map.
     */
    private String getFileType(String reference, Map<String, Object> theme){
        String refPath = (reference.split("#"))[0];
        String[] parts = refPath.split("/");
        int startIndex = refPath.startsWith("/") ? 1 : 0;
        // The name of the meta entry is the last path segment cut at its first dot, so
        // "base.min.css" looks up "_meta_base".
        String metaName = parts[parts.length - 1].split("\\.")[0];
        for (int i = startIndex; i < parts.length - 1; i++) {
            if (theme.containsKey(parts[i]) && theme.get(parts[i]) instanceof Map) {
                theme = (Map<String, Object>) theme.get(parts[i]);
            }else {
                return null;
            }
        }
        Map metaObject = (Map<String, Object>) theme.get("_meta_" + metaName);
        if(metaObject != null)
            return (String) metaObject.get("type");
        return null;
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes of the content. It is used for
     * both CSS and JS despite the parameter name.
     */
    private String getPackageHash(String cssContent){
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(cssContent.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private String bytesToHex(byte[] hashBytes) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : hashBytes) {
			// Masking with 0xff stops negative bytes from sign-extending. Byte 0x0a gives "a",
			// which is padded to "0a" so every byte takes two characters.
			String hex = Integer.toHexString(0xff & b);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

    //REGION COMPILER

    private String renderCss(String source, String path, Map<String, Object> context,String sourceFile, String cssRelativePath) throws Exception, URISyntaxException {
        // Collects the node compiler's output, one line at a time. It stays empty when the class
        // already exists, and that emptiness is what sends renderCSSSourceCode to its invoke
        // branch.
        StringBuilder sourceCode = new StringBuilder();
		// The class name comes from the hashed file name, for example "Tempab12_main", so each
		// distinct CSS content gets its own generated class.
		String classname = "Temp" + Paths.get(path).getFileName().toString();
		// Dots become slashes and the last segment is dropped. For "src/co/app/page.html" this
		// gives "src/co/app/page", which resolves to the same package, "co.app.page", that
		// renderCSSSourceCode derives.
		String directory = sourceFile.replace(".","/");
		int lastSlashIndex = directory.lastIndexOf("/");
        if(lastSlashIndex != -1)
            directory = directory.substring(0, lastSlashIndex);
		// This keeps the path from the first "co" folder onward, so sourceFile must contain one. If
		// it does not, indexOf returns -1 and substring throws StringIndexOutOfBoundsException. For
		// example, "src/co/app/page" becomes the package "co.app".
		String packageName = directory.replace("/",".").substring(("/" + directory).indexOf("/co/")).replace("/",".");
		String fullyQualifiedClassName = packageName + "." + classname;
        boolean classExists = true;
        try {
            // Loadability is checked through classCache first. A class found by Class.forName is
            // cached, so later calls skip the class loader.
            if(classCache.get(fullyQualifiedClassName) == null){
                Class<?> hclass = Class.forName(fullyQualifiedClassName);
                classCache.put(fullyQualifiedClassName, hclass);
            }
        } catch (ClassNotFoundException e) {
            classExists = false;
        }
		String sourceCodeStr = null;
		if (!classExists) {
			// The caller path is escaped so it can sit inside a single-quoted JavaScript string in
			// the generated script.
			String caller = sourceFile.replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");

            String compilerPath = null;
			// The compiler is copied out of the classpath into a temporary file because node's
			// require needs a real file path. Backslashes are doubled so that Windows paths
			// survive inside the JavaScript string literal.
			try (InputStream inputStream = HostFunctions.class.getResourceAsStream("/assets/blendedLint.js")) {
                
				if (inputStream == null) {
					throw new RuntimeException("blendedLint.js not found in classpath");
				}

				File tempFile = File.createTempFile("blendedLint", ".js");
				tempFile.deleteOnExit();

				Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

				compilerPath = tempFile.getAbsolutePath().replace("\\", "\\\\");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Failed to create temporary file for blendedLint.js");
			}

            String contextPath = null;
            // contextData.json is extracted the same way, and the script reads it as the theme
            // object for compilation. The theme_ctx passed to this method is not what the script
            // sees.
            try (InputStream inputStream = HostFunctions.class.getResourceAsStream("/assets/contextData.json")) {
                if (inputStream == null) {
                    throw new RuntimeException("contextData.json not found in JAR");
                }

                File tempFile = File.createTempFile("contextData", ".json");
                tempFile.deleteOnExit();

                Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                contextPath = tempFile.getAbsolutePath().replace("\\", "\\\\");
            } catch (IOException e) {
                throw new RuntimeException("Failed to extract contextData.json", e);
            }

			try {
				// The template source is placed inside a JavaScript template literal, so
				// backslashes, backticks and "${" are escaped along with quotes, CR and LF.
				String script =
						"const {Compiler} = require('" + compilerPath + "');" +
								"const fs = require('fs');" +
								"const compiler = new Compiler({});" +
								"const contextData = fs.readFileSync('" + contextPath + "', 'utf8');" +
								"const theme = JSON.parse(contextData);" +
								"const sourceCode = compiler.compileTemplate(" +
								"`" +
								source.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") +
								"`, theme," +
								"'" + caller + "'," +
								"'" + classname + " '," +
								"'" + enableCaseCompatibility + "');" +
								"console.log(sourceCode);";

				// node is started with no script argument, so it reads the program from standard
				// input, which is closed once the script has been written.
				ProcessBuilder processBuilder = new ProcessBuilder("node");
				// With stderr merged into stdout, any node error text also ends up in sourceCode
				// and is handed on as if it were compiler output.
				processBuilder.redirectErrorStream(true);  // Combine stderr with stdout

				Process process = processBuilder.start();

				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
					writer.write(script);
					writer.flush();
				}

				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						sourceCode.append(line).append("\n");
					}
					sourceCode.append("*/");
				}

				// Output is read to the end before waitFor, which keeps the child from blocking on
				// a full pipe. The exit status is not inspected.
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
				// This message is returned in place of a link tag, and css() puts it into the page
				// output unchanged.
				return "Error during Node.js compilation.";
			}
		}
		String compiledFileName = path + ".css";

		try {
			// After a node run this writes the Java source and returns "". When the class was
			// already loadable, it returns the CSS produced by the class's render method.
			sourceCodeStr = renderCSSSourceCode(sourceCode.toString(), context, classname, sourceFile);
		} catch (Exception e) {
			e.printStackTrace();
			return "Error during Java compilation or reflection.";
		}

		// On a run that only generated source, the CSS file receives the empty string. Rendered
		// CSS is written only once the class can be loaded. Example: "dark/css/ab12_main.css"
		// becomes href "/dark/css/ab12_main.css".
		try {
            Path outputPath = Paths.get(compiledFileName);
            Files.createDirectories(outputPath.getParent());
            Files.writeString(outputPath, sourceCodeStr, StandardCharsets.UTF_8);
            
			String link = "/" + cssRelativePath.replace(File.separator, "/");
			String cssStyle = "<link rel=\"stylesheet\" href=\""+link+"\">";
			return cssStyle;
		} catch (IOException e) {
			throw new RuntimeException("Error writing CSS to file: " + e.getMessage(), e);
		}
	}

	/**
	 * Shared by all instances and threads and keyed by fully qualified class name. Entries are
	 * added but never removed here.
	 */
	private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
	/**
	 * Has two modes that depend on the compiler output. Non-empty output is written as a Java
	 * source file. Empty output means the compiled class is loaded and run.
	 */
	private String renderCSSSourceCode(String sourceCode, Map<String, Object> context, String classname, String sourceFile) throws Exception, URISyntaxException {
		String sourceCodeBlock = "";
        String sourceCodeRenderPre = "";
        // The text before the first "#BlockTemplate#" marker is appended after the import lines to
        // form the generated source. Without the marker, nothing follows the imports.
        if(sourceCode.contains("#BlockTemplate#")){
            String[] sectionizedSourceCode = sourceCode.split("#BlockTemplate#");
            sourceCodeRenderPre = sectionizedSourceCode[0];
            sourceCodeBlock = sectionizedSourceCode[1];
        }
        // The extension is stripped and any remaining dots become "*", so they survive the dot and
        // slash swaps below and turn back into dots in the file path. "src/co/app/page.html" gives
        // "src/co/app/page".
        String sourceFileWithoutExtension = sourceFile.substring(0, sourceFile.lastIndexOf('.')).replace(".", "*");
        // The index is taken on a string with a leading "/" so that a path starting with "co/"
        // still matches. For "/src/co/app/page" it is 4, which is where "co.app.page" begins in
        // "src.co.app.page".
        int index = ("/" + sourceFileWithoutExtension).indexOf("/co/");
        String sourcePath = sourceFileWithoutExtension.replace("/",".");
        String sourcePackage = sourcePath.substring(index).replace("/",".");
        String imports = "import assets.TemplateObject;\r\n" +
            "import assets.Filters;\r\n" + 
            " import assets.HostFunctions;\r\n" + 
            " import assets.NullTemplate;" + sourceCodeRenderPre;
        String javaFileContent = "package "+ sourcePackage+ ";\n" + imports;
        String fullyQualifiedClassName = sourcePackage + "." + classname;
		
        if (!sourceCode.equals("")) {
            // Example: sourcePath "src.co.app.page" and class "Tempab12_main" give
            // "src/co/app/page/Tempab12_main.java", relative to the working directory.
            String javaFilePath = sourcePath.replace(".","/")+ "/"+classname +".java";
            javaFilePath = javaFilePath.replace("*", ".");
            // The file is overwritten, not appended to, and a write failure is only printed.
            // Nothing here compiles the source.
            try (FileWriter fileWriter = new FileWriter(javaFilePath, false)) {
                fileWriter.write(javaFileContent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
        	// Lookups go through the static classCache, shared by every instance and thread.
        	Class<?> clazz = classCache.get(fullyQualifiedClassName);
            // If the class still cannot be loaded, the empty string is returned and the caller
            // writes an empty stylesheet.
            if (clazz == null) {
                boolean classExists = true;
                try {
                    clazz = Class.forName(fullyQualifiedClassName);
                    classCache.put(fullyQualifiedClassName, clazz);
                } catch (ClassNotFoundException e) {
                    classExists = false;
                }

                if (!classExists) {
                    return "";
                }
            }
            // The generated class needs a public no-argument constructor and a public render(Map)
            // method returning String.
            Object instance = clazz.getDeclaredConstructor().newInstance();
            Method method = clazz.getMethod("render", Map.class);
            return (String) method.invoke(instance, context);
        }
		return "";
	}

    public  String image(Object ctx, String... args) {
        // A null context yields null. A String context is treated as an already resolved image URL
        // and returned unchanged.
        if(ctx != null) {
            if (ctx instanceof String) {
                return (String) ctx;
            }
            ImageDict contextObject = null;
            // Gson parses JSON objects into LinkedTreeMap, so such a map is serialised back to
            // JSON and read into ImageDict to reach its href.
            if (ctx instanceof LinkedTreeMap) {
                Gson gson = new Gson();
                String jsonString = gson.toJson(ctx);
                contextObject = gson.fromJson(jsonString, ImageDict.class);
            } else {
                contextObject = (ImageDict) ctx;
            }

            // Initialize variables
            String height = null, width = null, filter = null;

            // Parse arguments based on their position
            if (args.length > 0) height = args[0];
            // The arguments are positional: height, width, filter. Both sizes are strings and are
            // parsed as doubles later.
            if (args.length > 1) width = args[1];
            if (args.length > 2) filter = args[2];


            // A filter requires both height and width. Without them, there is no image. When
            // only a size is given, "series(fill)" becomes the default filter.
            if (filter != null) {
                if (height == null || width == null) {
                    System.err.println("Please pass height and width before using filters!");
                    return null;
                }
            } else if (height != null || width != null) {
                filter = "series(fill)";
            }

            String src = null;
            try {
                String source = contextObject.href;
                Transform transform = new Transform();
                // Any exception in the transform is printed and leaves src null. On Windows,
                // separators in the returned path become "/".
                String image = transform.image(source, height, width, filter);
                if (image != null) {
                    src = image.replace(File.separator, "/");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return src;
        }
        return null;
    }

    /**
     * Image description read from JSON. Only href is used by image(). toString writes href under
     * the key "path".
     */
    public class ImageDict {
        public double height;
        public double width;
        public String fileName;
        public String type;
        public String hash;
        public String href;

        public ImageDict(double height, double width, String fileName, String type, String hash, String href) {
            this.height = height;
            this.width = width;
            this.fileName = fileName;
            this.type = type;
            this.hash = hash;
            this.href = href;
        }

        @Override
        public String toString() {
            StringBuilder json = new StringBuilder();
            json.append('{');

            // Doubles are appended in Java's default form, so a height of 120 prints as 120.0.
            json.append("\"height\":").append(height).append(',');
            json.append("\"width\":").append(width).append(',');
            json.append("\"fileName\":").append(quote(fileName)).append(',');
            json.append("\"type\":").append(quote(type)).append(',');
            json.append("\"hash\":").append(quote(hash)).append(',');
            json.append("\"path\":").append(quote(href));

            json.append('}');
            return json.toString();
        }

        private String quote(String value) {
            if (value == null) {
                return "null";
            }

            StringBuilder quotedValue = new StringBuilder("\"");
            for (char ch : value.toCharArray()) {
                switch (ch) {
                    case '\"': quotedValue.append("\\\""); break;
                    case '\\': quotedValue.append("\\\\"); break;
                    case '\b': quotedValue.append("\\b"); break;
                    case '\f': quotedValue.append("\\f"); break;
                    case '\n': quotedValue.append("\\n"); break;
                    case '\r': quotedValue.append("\\r"); break;
                    case '\t': quotedValue.append("\\t"); break;
                    default:
                        if (ch < 32) {
                            quotedValue.append(String.format("\\u%04x", (int) ch));
                        } else {
                            quotedValue.append(ch);
                        }
                }
            }
            quotedValue.append("\"");
            return quotedValue.toString();
        }
    }

	private class Transform {

		/**
		 * Each pair is applied in turn over the text left by the previous one, in the map's
		 * iteration order.
		 */
		public String multipleReplace(Map<String, String> dict, String text) {
			for (Map.Entry<String, String> entry : dict.entrySet()) {
				text = text.replace(entry.getKey(), entry.getValue());
			}
			return text;
		}

		/**
		 * Returns the URL of a cached, transformed copy of the source image, or null when parsing,
		 * reading or writing fails.
		 */
		public String image(String source, String height, String width, String filter) {
			Map<String, String> pathCharReplacements = Map.of(File.separator, "_", ".", "_", ":", "");
			Map<String, String> hashRemoval = Map.of("#", "");
			Map<String, String> seriesRemoval = Map.of("series", "");
			File tempFile = null;
            String mediaDir = "media";
            String themeRootDir = "src/" + THEME_NAME;
            String localPath = source.replace("\\", "/");
            // Everything up to and including "src/<theme>/" is cut off. With THEME_NAME "dark",
            // "x/src/dark/media/logo.png" becomes "media/logo.png".
            if (localPath.contains(themeRootDir)) {
                localPath = localPath.substring(localPath.indexOf(themeRootDir) + themeRootDir.length() + 1).replace("\\", "/");
            }
            String relativePath = localPath.replace("\\", "/");
            // The naming path also drops a leading "media/", so the example above is named from
            // "logo.png".
            if(relativePath.startsWith(mediaDir+"/"))
                relativePath = relativePath.substring((mediaDir+"/").length());
            try {
                // Classpath resources are copied to a temp file because ImageIO reads from a File.
                // The copy is keyed by the resource's whole path.
                final InputStream classpathStream = this.getClass().getClassLoader().getResourceAsStream(localPath);
                if (classpathStream == null) {
                    // A path not found on the classpath is treated as a filesystem path and made
                    // canonical against the working directory.
                    File file = new File(localPath);
                    localPath = file.getCanonicalPath();
                } else {
                    // The temp name flattens the path, so "media/logo.png" becomes
                    // "media_media_logo.png". An existing temp copy is reused without copying
                    // again.
                    final String fileName = localPath.replace('/', '_');
                    final String tempFileName = "media_" + fileName;
                    File tempMediaFile = new File(System.getProperty("java.io.tmpdir"), tempFileName);

                    try (final InputStream inputStream = classpathStream) {
                        if (!tempMediaFile.exists()) {
                            Files.copy(inputStream, tempMediaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    tempFile = tempMediaFile;
                    localPath = tempMediaFile.getAbsolutePath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
			// Separators and dots become "_" and colons are removed. With height "100", width
			// "200" and filter "series(fill)", "logo.png" becomes the token
			// "logo_png_100_200_series(fill)_png.png".
			String nameForm = multipleReplace(pathCharReplacements, relativePath);
			// The text after the last dot of the resolved path. If there is no dot, lastIndexOf
			// gives -1 and the whole path is used.
			String extension = localPath.substring(localPath.lastIndexOf(".") + 1, localPath.length());
			if (height != null) nameForm = String.join("_", nameForm, Objects.toString(height));
			if (width != null) nameForm = String.join("_", nameForm, Objects.toString(width));
			if (filter != null) nameForm = String.join("_", nameForm, Objects.toString(filter));
			if (extension != null) nameForm = String.join("_", nameForm, Objects.toString(extension));
			// Only "#" is removed from the joined name, so a filter colour "#fff" appears as "fff"
			// in the file name.
			String imageToken = multipleReplace(hashRemoval, nameForm) + "." + extension;
            String _mediaDir = Paths.get(RESOURCE_PATH, mediaDir).toString();
            File file = new File(_mediaDir);
            if (!file.exists()) {
                file.mkdirs();
            }
			String mediaPath = Paths.get(RESOURCE_PATH, mediaDir, imageToken).toString();
			// mediaPath is where the file is written. webPath has the same token under COMPILE_DIR
			// and is used only to build the returned URL.
			String webPath = Paths.get(COMPILE_DIR, mediaDir, imageToken).toString();
			// A missing size becomes 0.0, which TransformImage reads as "keep the source dimension
			// on this axis".
			String _height = (height == null) ? "0.0" : height;
			String _width = (width == null) ? "0.0" : width;
			File mediaFile = new File(mediaPath);
			// An existing output file short-circuits all work, so the token acts as the cache key.
			// Changing the source pixels without changing its path leaves the old output in place.
			if (!mediaFile.exists()) {
				try {
					double h = Double.parseDouble(_height);
					double w = Double.parseDouble(_width);
					TransformImage transformImage = new TransformImage(localPath, h, w);
					// With no filter, "series()" is applied, which calls series with no arguments.
					// The image is then only decoded and re-encoded.
					filter = (filter == null || filter.trim().isEmpty()) ? "series()" : filter;
					if (filter.startsWith("series"))
						transformImage.applyFilter(filter);
					else
						transformImage.applyFilter(multipleReplace(seriesRemoval, filter));
					// Only BMP, PNG and GIF keep their own encoder. Every other extension,
					// including jpg, is encoded as jpeg.
					String imageTypeStr = "jpeg";
					if (extension != null) {
						String formatUpper = extension.toUpperCase();
						if (formatUpper.equals("BMP") || formatUpper.equals("PNG") || formatUpper.equals("GIF"))
							imageTypeStr = formatUpper;
					}
					try {
						ImageIO.write(transformImage.image, imageTypeStr.toLowerCase(), mediaFile);
                        // The temp copy of a classpath image is deleted only after a successful
                        // write.
                        if (tempFile != null){
                            Files.deleteIfExists(tempFile.toPath());
                        }
					} catch (IOException e) {
						System.err.println("Failed to write image file: " + e.getMessage());
						e.printStackTrace();
						return null;
					}
				} catch (NumberFormatException e) {
					System.err.println("Invalid height or width format. Provide numeric values.");
					e.printStackTrace();
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			// Removes the COMPILE_DIR prefix. With ".", "./media/t.png" becomes "/media/t.png".
			return webPath.substring(COMPILE_DIR.length());
		}
	}

	/**
	 * Holds the working image and two size pairs: w and h track the current pixel size, and width
	 * and height are the target box. Each filter replaces image and then refreshes w and h.
	 */
	private class TransformImage {
		/**
		 * Largest strip, in pixels, that smartCrop removes in one step.
		 */
		private final int CUT_SIZE = 10;
		BufferedImage image = null;
		String format = "";
		Integer transparency = null;
		double w, h, width, height;

		private String imageUrl;

		/**
		 * A target of 0 on an axis falls back to the source size. An 800x600 source with height 0
		 * and width 200 gives a 200x600 box.
		 */
		public TransformImage(String url, double height, double width) {
			try {
				image = ImageIO.read(new File(url));
				this.imageUrl = url;
			} catch (IOException e) {
				e.printStackTrace();
			}
			try (ImageInputStream stream = ImageIO.createImageInputStream(new File(url))) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
				// format ends up holding the name reported by the last reader the iterator
				// returns.
				while (readers.hasNext()) {
					ImageReader reader = readers.next();
					try {
						format = reader.getFormatName();
					} finally {
						reader.dispose();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (format.equalsIgnoreCase("gif") && image.getTransparency() == Transparency.OPAQUE) {
				transparency = image.getTransparency();
			} else {
				transparency = 0;
			}
			w = image.getWidth() * 1.0;
			h = image.getHeight() * 1.0;
			if (width != 0.0) this.width = width * 1.0;
			else this.width = w;
			if (height != 0.0) this.height = height * 1.0;
			else this.height = h;
		}

		/**
		 * Draws the image into a new TYPE_INT_ARGB buffer of the same size, so getRGB later
		 * returns packed ARGB values.
		 */
		private BufferedImage convertToBufferedImage(Image img) {
			BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bimage.createGraphics();
			g2d.drawImage(img, 0, 0, null);
			g2d.dispose();
			return bimage;
		}

		/**
		 * Applies each argument as a filter string, in order. "series(fill)" reaches this method
		 * with ["fill"], which then calls fill with no arguments.
		 */
		public void series(Object... args) throws Exception {
			for (Object arg : args) {
				applyFilter((String)arg);
			}
		}
		public void applyFilter(String filter) throws Exception {
			// find() picks a word name and an optional parenthesised parameter list that reaches
			// the end of the string. "crop(center, #fff)" gives the name crop and the parameters
			// ["center", "#fff"].
			Pattern FILTER_REGEX = Pattern.compile("(\\w+)(\\((.*)\\))?$");
			Matcher match = FILTER_REGEX.matcher(filter);
			String name = null;
			String param = null;
			if (match.find()) {
				name = match.group(1);
				param = match.group(3);
				List<String> attrs = new ArrayList<>();
				if (param != null) {
					// Parameters are split on every comma, so a nested call such as
					// "series(crop(a, b))" is cut inside the inner parentheses.
					String[] splitParams = param.split(",");
					for (String attr : splitParams) {
						attrs.add(attr.trim());
					}
				}
				Object[] arguments = new Object[attrs.size()];
				int index = 0;
				for (int i = 0; i < attrs.size(); i++) {
					try {
						// Parameters that parse as integers become Integer and the rest stay
						// String. Blank items are dropped, so "series()" passes an empty array.
						int intValue = Integer.parseInt(attrs.get(i));
						arguments[index++] = intValue;
					} catch (NumberFormatException e) {
						if (attrs.get(i) != null && !attrs.get(i).trim().isEmpty()) {
							arguments[index++] = attrs.get(i);
						}
					}
				}
				arguments = Arrays.copyOf(arguments, index);
				Method method;
				try {
					// Only methods declared with a single Object... parameter match this lookup.
					// background(String, String) is reached only through crop.
					method = this.getClass().getDeclaredMethod(name, Object[].class);
				} catch (NoSuchMethodException e) {
					throw new Exception("Filter method not found: " + name, e);
				} catch (SecurityException e) {
					throw new Exception("Security exception accessing method: " + name, e);
				}
				try {
					// Wrapping the array stops invoke from spreading it into separate arguments,
					// so the filter receives it as its one varargs array.
					method.invoke(this, new Object[]{arguments});
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new Exception("Error accessing or passing arguments to filter: " + name, e);
				} catch (InvocationTargetException e) {
					// The exception thrown inside the filter is attached as the cause, in place of
					// the reflective wrapper.
					throw new Exception("Error during filter execution: " + name, e.getCause());
				}
			} else {
				throw new IllegalArgumentException("Invalid filter format: " + filter);
			}
		}

		/**
		 * Accepts 3, 6 or 8 hex digits with an optional "#". "#FC0" expands each digit to give
		 * 255, 204, 0 and alpha 255. In the 8-digit form, the alpha comes last.
		 */
		public List<Integer> getrgba(String value) throws Exception {
			Pattern HEX_REGEX = Pattern.compile("^#?(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");
			Matcher matcher = HEX_REGEX.matcher(value);
			if (!matcher.matches()) {
				throw new Exception("Value " + value + " is not a valid rgb color hexadecimal.");
			}
			if (value.charAt(0) == '#') {
				value = value.substring(1);
			}
			int red = 0, green = 0, blue = 0, alpha = 0xFF;  // Default alpha to 255 (fully opaque)
			if (value.length() == 3) {
				red = Integer.parseInt(value.substring(0, 1) + value.substring(0, 1), 16);
				green = Integer.parseInt(value.substring(1, 2) + value.substring(1, 2), 16);
				blue = Integer.parseInt(value.substring(2, 3) + value.substring(2, 3), 16);
			} else if (value.length() == 6) {
				red = Integer.parseInt(value.substring(0, 2), 16);
				green = Integer.parseInt(value.substring(2, 4), 16);
				blue = Integer.parseInt(value.substring(4, 6), 16);
			} else if (value.length() == 8) {
				red = Integer.parseInt(value.substring(0, 2), 16);
				green = Integer.parseInt(value.substring(2, 4), 16);
				blue = Integer.parseInt(value.substring(4, 6), 16);
				alpha = Integer.parseInt(value.substring(6, 8), 16);
			} else {
				throw new Exception("Value " + value + " is not a valid rgb color hexadecimal.");
			}
			if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255 || alpha < 0 || alpha > 255) {
				throw new Exception("Somehow a hex value is greater than 255 or negative.");
			}
			return Arrays.asList(red, green, blue, alpha);
		}

		/**
		 * The percentage, default 100, moves the scale on one axis from the target size toward the
		 * current size. For 800x600 and a 200x300 box, amount 0 gives 400x300, 50 gives 600x450,
		 * and 100 keeps 800x600.
		 */
		public void resize(Object... args) throws Exception {
			double amount = 100;
			if (args.length > 0 && args[0] != null) {
				try {
					amount = Double.parseDouble(args[0].toString());
				} catch (NumberFormatException e) {
					throw new Exception("Resize percent must be a number, got: " + args[0]);
				}
			}
			double scale = 1.0;
			if ((w / width) < (h / height)) {
				double addX = (width + (Math.abs(width - w) * amount / 100));
				scale = (addX / w);
			} else {
				double addY = (height + (Math.abs(height - h) * amount / 100));
				scale = (addY / h * 1.0);
			}
			int nw = (int)(w * scale);
			int nh = (int)(h * scale);
			Image tmp = image.getScaledInstance(nw, nh, Image.SCALE_DEFAULT);
			// Drawing into TYPE_INT_RGB drops any alpha channel.
			BufferedImage dimg = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = dimg.createGraphics();
			g2d.drawImage(tmp, 0, 0, null);
			g2d.dispose();
			image = dimg;
			w = image.getWidth() * 1.0;
			h = image.getHeight() * 1.0;
		}

		public void fill(Object... args) {
			double scale = 1.0;
			// Scales so the image covers the target box on its tighter axis. The result can be
			// larger than the box on the other axis.
			if ((w / width) < (h / height)) {
				// Example: 800x600 into a 200x300 box gives 4 vs 2, so the else branch scales by
				// 300/600 to 400x300. The height matches and the width overflows.
				scale = (width / w);
			} else {
				scale = (height / h);
			}
			BufferedImage dimg = new BufferedImage((int)(w * scale), (int)(h * scale), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = dimg.createGraphics();
			g2d.drawImage(image, 0, 0, (int)(w * scale), (int)(h * scale), null);
			g2d.dispose();
			image = dimg;
			w = image.getWidth() * 1.0;
			h = image.getHeight() * 1.0;
		}

		/**
		 * Scales so the whole image fits inside the box. 800x600 into 200x300 compares 4 > 2,
		 * scales by 0.25 and gives 200x150.
		 */
		public void fit(Object... args) {
			double scale = 1.0;
			if ((w / width) > (h / height)) {
				scale = (width / w);
			} else {
				scale = (height / h);
			}
			int nw = (int)(w * scale);
			int nh = (int)(h * scale);
			Image tmp = image.getScaledInstance(nw, nh, Image.SCALE_SMOOTH);
			BufferedImage dimg = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = dimg.createGraphics();
			g2d.drawImage(tmp, 0, 0, null);
			g2d.dispose();
			image = dimg;
			w = nw;
			h = nh;
		}

		/**
		 * Builds a canvas the size of the target box, fills it with the colour, and draws the
		 * current image at the chosen placement. It also writes the result to "output.<format>" in
		 * the working directory.
		 */
		public void background(String retain, String color) throws Exception {
			if (color == null || color.isEmpty()) {
				throw new Exception("Background color must be provided.");
			}
			if (!Arrays.asList("center", "top-left", "bottom-right").contains(retain)) {
				throw new Exception("Placement must be one of: center, top-left, bottom-right.");
			}

			List<Integer> rgba = getrgba(color);
			int red = rgba.get(0), green = rgba.get(1), blue = rgba.get(2), alpha = rgba.get(3);

			Color bgColor = new Color(red, green, blue, alpha);
			BufferedImage transBack = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = transBack.createGraphics();

			g2d.setColor(bgColor);
			g2d.fillRect(0, 0, (int) width, (int) height);
			int itemX, itemY;
			if ("center".equals(retain)) {
				// Centre placement, for example a 200x150 image on a 300x300 box, is drawn at (50,
				// 75). A larger image gets negative offsets and is clipped.
				itemX = (int)((width - w) / 2.0);
				itemY = (int)((height - h) / 2.0);
			} else if ("top-left".equals(retain)) {
				itemX = 0;
				itemY = 0;
			} else if ("bottom-right".equals(retain)) {
				itemX = (int)(width - w);
				itemY = (int)(height - h);
			} else {
				itemX = 0;
				itemY = 0;
			}

			// Placing the image on the background
			g2d.drawImage(image, itemX, itemY, null);
			g2d.dispose();
			image = transBack;
			w = image.getWidth() * 1.0;
			h = image.getHeight() * 1.0;
			ImageIO.write(image, format, new File("output." + format));
		}

		/**
		 * Scales each axis on its own to exactly the box size, so the aspect ratio is not kept:
		 * 800x600 becomes 200x300.
		 */
		public void warp(Object... args) {
			double scaleX = width / w;
			double scaleY = height / h;
			int nw = (int)(w * scaleX);
			int nh = (int)(h * scaleY);
			Image tmp = image.getScaledInstance(nw, nh, Image.SCALE_SMOOTH);
			BufferedImage dimg = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);

			Graphics2D g2d = dimg.createGraphics();
			g2d.drawImage(tmp, 0, 0, nw, nh, null);
			g2d.dispose();

			image = dimg;
			w = nw;
			h = nh;
		}

		/**
		 * Redraws the image at the target box size, then maps each pixel's luminance onto a ramp
		 * from black to the fixed colour. A white pixel becomes (255, 192, 192) and a black one
		 * stays black.
		 */
		public void monochrome(Object... args) throws Exception {
			String fillName = "";
			if (args.length > 0) {
				fillName = (String)args[0];
			}
			String fgColor = "FFC0C0";
			String imageFormat = imageUrl.substring(imageUrl.lastIndexOf(".") + 1).toUpperCase();
			List<Integer> rgbaFrom = getrgba(fgColor);
			if (rgbaFrom.size() < 3) {
				throw new Exception("Color " + fgColor + " is not a valid RGB color.");
			}
			List<Integer> gradientList = makeLinearRamp(rgbaFrom.subList(0, 3));
			BufferedImage img = image;
			if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
				img = convertToBufferedImage(image);
			}
			BufferedImage rgba2 = new BufferedImage((int)width, (int)height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = rgba2.createGraphics();
			g2d.drawImage(img, 0, 0, (int)width, (int)height, null);
			g2d.dispose();
			// Alpha is kept only when the source file's extension is PNG. Otherwise the output is
			// opaque RGB.
			int outType = (imageFormat.equals("PNG")) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
			BufferedImage outImg = new BufferedImage((int)width, (int)height, outType);
			for (int y = 0; y < rgba2.getHeight(); y++) {
				for (int x = 0; x < rgba2.getWidth(); x++) {
					int rgbaValue = rgba2.getRGB(x, y);
					int a = (rgbaValue >> 24) & 0xFF;
					int r = (rgbaValue >> 16) & 0xFF;
					int gg = (rgbaValue >> 8) & 0xFF;
					int b = rgbaValue & 0xFF;
					double lum = 0.299 * r + 0.587 * gg + 0.114 * b;
					// Luminance is clamped to 0..255 and used as a ramp index. Each index owns
					// three consecutive entries, at index*3 through index*3+2.
					int index = (int)Math.max(0, Math.min(255, lum));
					int nr = gradientList.get(index * 3);
					int ng = gradientList.get(index * 3 + 1);
					int nb = gradientList.get(index * 3 + 2);
					int newArgb;
					if (imageFormat.equals("PNG")) {
						newArgb = (a << 24) | (nr << 16) | (ng << 8) | nb;
					} else {
						newArgb = (nr << 16) | (ng << 8) | nb;
					}
					outImg.setRGB(x, y, newArgb);
				}
			}
			image = outImg;
			w = image.getWidth() * 1.0;
			h = image.getHeight() * 1.0;
		}

		/**
		 * Produces 768 values, an RGB triple for each level i from 0 to 255, using integer
		 * division. For 192 at i=128 this gives 192*128/255 = 96.
		 */
		public List<Integer> makeLinearRamp(List<Integer> rgbTriplet) {
			List<Integer> rampList = new ArrayList<>();
			int r = rgbTriplet.get(0);
			int g = rgbTriplet.get(1);
			int b = rgbTriplet.get(2);
			for (int i = 0; i < 256; i++) {
				rampList.add(r * i / 255);
				rampList.add(g * i / 255);
				rampList.add(b * i / 255);
			}
			return rampList;
		}

		/**
		 * Does nothing apart from printing the message.
		 */
		public void nocrop(Object... args) {
			System.err.println("nocrop not implemented");
		}

		/**
		 * The first argument picks the kept region and defaults to "center". A second, colour
		 * argument sends the result to background with the same placement.
		 */
		public void crop(Object... args) throws Exception {
			String fillColor = null;
			String retain;

			if (args.length > 0 && args[0] != null) {
				retain = (String) args[0];
			} else {
				retain = "center";
			}

			if (args.length > 1 && args[1] != null) {
				fillColor = (String) args[1];
			}

			BufferedImage resImage;
			int[] dims = new int[4]; // x, y, width, height

			if (retain.equals("center")) {
				// Example: a 400x300 image in a 200x300 box gives x=100, y=0, so the kept region
				// is 100,0,200,300. Sizes are clamped so the region stays inside the image.
				double x = (w - width) / 2.0;
				double y = (h - height) / 2.0;
				dims[0] = Math.max(0, (int) x);
				dims[1] = Math.max(0, (int) y);
				dims[2] = Math.min((int) width, image.getWidth() - dims[0]);
				dims[3] = Math.min((int) height, image.getHeight() - dims[1]);

				resImage = image.getSubimage(dims[0], dims[1], dims[2], dims[3]);
				image = resImage;
				w = image.getWidth() * 1.0;
				h = image.getHeight() * 1.0;
			} else if (retain.equals("top-left")) {
				dims[0] = 0;
				dims[1] = 0;
				dims[2] = Math.min((int) width, image.getWidth());
				dims[3] = Math.min((int) height, image.getHeight());

				resImage = image.getSubimage(dims[0], dims[1], dims[2], dims[3]);
				image = resImage;
				w = image.getWidth() * 1.0;
				h = image.getHeight() * 1.0;
			} else if (retain.equals("bottom-right")) {
				// Keeps the lower-right corner. The offsets are clamped at 0 when the image is
				// already smaller than the box.
				dims[0] = Math.max(0, image.getWidth() - (int) width);
				dims[1] = Math.max(0, image.getHeight() - (int) height);
				dims[2] = Math.min((int) width, image.getWidth() - dims[0]);
				dims[3] = Math.min((int) height, image.getHeight() - dims[1]);

				resImage = image.getSubimage(dims[0], dims[1], dims[2], dims[3]);
				image = resImage;
				w = image.getWidth() * 1.0;
				h = image.getHeight() * 1.0;
			} else if (retain.equals("smart")) {
				smartCrop();
			} else {
				throw new Exception("Crop instruction retain=" + retain + " is not understood.");
			}

			// Handle fillColor if provided after cropping
			if (fillColor != null && !fillColor.isEmpty()) {
				background(retain, fillColor);
			}
		}

		/**
		 * Trims the axis with the larger excess one strip at a time, keeping the side with higher
		 * entropy, until both sides are within the box. For a width of 215 against 200, it cuts 10
		 * pixels, then 5. Nothing happens when the image already fits.
		 */
		public void smartCrop(Object... args) {
			w = image.getWidth();
			h = image.getHeight();
			double deltaW = w - width;
			double deltaH = h - height;
			while (deltaW > 0 || deltaH > 0) {
				// When the width is already within the box (deltaW <= 0) but the height is not,
				// deltaH is larger and the vertical branch runs, so an axis that fits is never
				// cut.
				if (deltaW >= deltaH) {
					int cutSize = (int) Math.min(deltaW, CUT_SIZE);
					BufferedImage left = image.getSubimage(0, 0, cutSize, (int)h);
					BufferedImage right = image.getSubimage((int)(w - cutSize), 0, cutSize, (int)h);
					double leftEntropy = entropy(left);
					double rightEntropy = entropy(right);
					if (leftEntropy > rightEntropy) {
						image = image.getSubimage(0, 0, (int)w - cutSize, (int)h);
					} else {
						image = image.getSubimage(cutSize, 0, (int)w - cutSize, (int)h);
					}
				} else {
					int cutSize = (int) Math.min(deltaH, CUT_SIZE);
					BufferedImage top = image.getSubimage(0, 0, (int)w, cutSize);
					BufferedImage bottom = image.getSubimage(0, (int)h - cutSize, (int)w, cutSize);
					double topEntropy = entropy(top);
					double bottomEntropy = entropy(bottom);
					if (topEntropy > bottomEntropy) {
						image = image.getSubimage(0, 0, (int)w, (int)h - cutSize);
					} else {
						image = image.getSubimage(0, cutSize, (int)w, (int)h - cutSize);
					}
				}
				w = image.getWidth();
				h = image.getHeight();
				deltaW = w - width;
				deltaH = h - height;
			}
		}
		/**
		 * Shannon entropy, in bits, of rounded grey levels. A region of half black and half white
		 * pixels scores 1.0, and a single flat colour scores 0.
		 */
		public double entropy(BufferedImage region) {
			List<String> luminesences = new ArrayList<>();
			int pixelCount = 0;
			Map<Integer, Integer> freqs = new HashMap<>();
			for (int y = 0; y < region.getHeight(); y++) {
				for (int x = 0; x < region.getWidth(); x++) {
					int rgba = region.getRGB(x, y);
					int r = (rgba >> 16) & 0xFF;
					int g = (rgba >> 8) & 0xFF;
					int b = rgba & 0xFF;
					double grey = 0.2989 * r + 0.5870 * g + 0.1140 * b;
					int greyInt = (int) Math.round(grey);
					if (!luminesences.contains(String.valueOf(greyInt))) {
						luminesences.add(String.valueOf(greyInt));
					}
					if (freqs.containsKey(greyInt)) {
						freqs.put(greyInt, freqs.get(greyInt) + 1);
					} else {
						freqs.put(greyInt, 1);
					}
					pixelCount++;
				}
			}
			double entropy = 0.0;
			for (Map.Entry<Integer, Integer> entry : freqs.entrySet()) {
				double Px = (double) entry.getValue() / pixelCount;
				entropy += Px * (Math.log(Px) / Math.log(2));
			}
			return -entropy;
		}
	}

    /**
     * Session keys are SHA-256 hashes of a fixed prefix, the theme's ".hash", its name and the
     * key, joined by "$". Missing theme values become the text "null", and different themes or
     * hashes get separate keys.
     */
    public  String scopedKey(String key, Map<String, Object> context) {
        Map<String, Object> theme = (Map<String, Object>) context.get("theme");
        String themeName = String.valueOf(theme.get("theme_name"));
        String packageHash = String.valueOf(theme.get(".hash"));
        String keySource = String.join("$", "wallet_admin", packageHash, themeName, key);
        return getHash(keySource);
    }

    /**
     * Gives the same 64-character lowercase hex form as getPackageHash.
     */
    public  String getHash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = String.format("%02x", b);
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Static ThreadLocals, so state is per thread and not per instance. Nothing in this class
     * clears them.
     */
    private static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<>();
    private static final ThreadLocal<HttpSession> session = new ThreadLocal<>();
    
    /**
     * Request state is stored per thread and shared by all instances. On each thread the last
     * caller wins.
     */
    public  void StateFunctions(Map<String, Object> ctx, HttpServletRequest request){
        context.set(ctx);
        // request.getSession() creates a session when none exists, so calling this starts a
        // session for the client.
        session.set(request.getSession());
    }

    /**
     * Returns "" so the call can sit in template output without printing anything. A null value
     * leaves any stored attribute untouched, and the call does nothing until StateFunctions has
     * run on this thread.
     */
    public  String setState(String key, String value){
        if(context.get() == null) return "";
        String scopedKey = scopedKey(key, context.get());
        if(value != null)
            session.get().setAttribute(scopedKey, value);
        return "";
    }

    public  String getState(String key){
        if(context.get() == null) return null;
        String scopedKey = scopedKey(key, context.get());
        // Attributes stored under the scoped key that are not Strings are read back as null.
        Object attribute = session.get().getAttribute(scopedKey);
        if (attribute instanceof String) {
            return (String) attribute;
        }
        return null;
    }
}
