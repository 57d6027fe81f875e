package assets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class TemplateObject {

    public TemplateObject() {}

    // Stores the generated source code shared by all template objects
    public TemplateObject(String srcCode) {
        // Writes a static field, so every construction replaces the source seen by all instances.
        TemplateObject.srcCode = srcCode;
    }

    // Inheritance methods
    private TemplateObject parent = null;
    private TemplateObject child = null;
    private String currentBlockName = null;

    // Method to set the parent of the current object
    public void _set_parent(TemplateObject parent) {
        // Also links the parent back to this object, so a parent tracks only its latest child.
        this.parent = parent;

        if (parent != null) {
            parent._set_child(this);
        }
    }

    public void _reset_parent() {
        if (this.parent != null) {
            parent._reset_child();
        }

        this.parent = null;
    }

    // Method to get the parent of the current object
    public TemplateObject _get_parent() {
        return this.parent;
    }

    private void _set_child(TemplateObject child) {
        this.child = child;
    }

    private void _reset_child() {
        this.child = null;
    }

    public TemplateObject _get_child() {
        return this.child;
    }

    /**
     * Follows child links to the end; a cycle in the links would loop forever.
     */
    public TemplateObject _get_last_descendant() {
        TemplateObject currentObj = this;
        while (currentObj._get_child() != null) {
            currentObj = currentObj._get_child();
        }

        return currentObj;
    }

    // Method to get a block from a superclass
    public TemplateObject _get_block(String name) {
        return NullTemplate.getInstance();
    }

    // Method to render the theme context and return the result as a string
    public String _render(Map<String, Object> context)
            throws IOException, ClassNotFoundException, InvocationTargetException, IllegalAccessException,
            NoSuchMethodException, InstantiationException, URISyntaxException, Exception {
        // Implementation of the render method to be defined by subclasses
        return null;
    }

    public void _set_current_block(String name) {
        this.currentBlockName = name;
    }

    public static void add(String a) throws IOException{
        FileWriter fw = new FileWriter("D:/test_write.txt",true);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
        fw.append(a+","+LocalDateTime.now().format(formatter)+"\n");
        fw.flush();
        fw.close();
    }

    /**
     * Returns the index of the n-th occurrence, for example the 2nd '/' in "a/b/c" is 3; n of 0 or
     * less returns -1.
     */
    private static int nthIndexOf(String str, char ch, int n) {
        int pos = -1; // Start before the first character
        for (int i = 0; i < n; i++) {
            pos = str.indexOf(ch, pos + 1); // Find next index starting from pos + 1
            if (pos == -1) {
                return -1; // Return -1 if the character is not found at that occurrence
            }
        }
        return pos;
    }


    // Method to render the theme context and return the result as a string
    public String render(Map<String, Object> context)
            throws IOException, ClassNotFoundException,
            InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, URISyntaxException, Exception {

            return "";
    }

    private static final Map<String,Class<?>> callMacroClassCache = new ConcurrentHashMap<>();
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>(); // Cache for package, method name and parameter count concatenation


    // To get Macro function from a different class
    public static String callMacro(String methodName, String inImportPath, String load, Object... inImportArgs)
            throws IOException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException, NoSuchFieldException {

        String className = "ImportCode";

        List<String> pathSegments = Arrays.asList(inImportPath.split("/"));
        int coSegmentIndex = pathSegments.indexOf("co");
        // Package is "co" plus four segments plus ImportCode, the same rule Filters uses when
        // writing it.
        String wholePackage = String.join(".", pathSegments.subList(coSegmentIndex, coSegmentIndex + 5))+ "." + className ;


        Class<?> clazz = callMacroClassCache.get(wholePackage);
        Object result;
       try{
            if (clazz == null) {
                try {
                    clazz = Class.forName(wholePackage);
                    callMacroClassCache.put(wholePackage, clazz);
                } catch (ClassNotFoundException e) {
                    return ""; // Class not found
                }
            }
            // Generate cache key
            String cacheKey = wholePackage + "#" + methodName + "#" + inImportArgs.length;
            Method method = methodCache.get(cacheKey);
            if (method == null) {
                // Iterate over all methods to find a match
                for (Method m : clazz.getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == inImportArgs.length) {
                        method = m;
                        methodCache.put(cacheKey, method);
                        break;
                    }
                }

                if (method == null) {
                    throw new NoSuchMethodException(cacheKey);
                }
            }

            // Null target, so matched macros have to be static.
            result = method.invoke(null, inImportArgs);
            return result.toString();

        } catch (NoSuchMethodException e) {
                // When no method matches, a static LambdaFunction field with the macro's name is
                // used.
                Field field = clazz.getField(methodName);
                Object lambda = field.get(null);

                // Invoke the lambda method using reflection
                Method lambdaMethod = lambda.getClass().getMethod("invoke", Object[].class);

                // Set accessible to true to bypass IllegalAccessException in Java 17
                lambdaMethod.setAccessible(true);

                // The args array is wrapped so that it reaches varargs invoke as one Object[]
                // parameter.
                result =  lambdaMethod.invoke(lambda, new Object[] { inImportArgs });
                return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    
    private static final Map<String,Class<?>> callRenderClassCache = new ConcurrentHashMap<>();

    // To get render code from a different class
    public static String callRender(Map<String, Object> context,String path,String currentBlockName)
            throws IOException, ClassNotFoundException, InvocationTargetException,
            IllegalAccessException, NoSuchMethodException, InstantiationException {

            // Lint failures are detected by text that the Node compiler writes into the shared
            // srcCode.
            if (srcCode.contains("Errors found in the template")) {
                throw new IllegalArgumentException("Errors found in the template by Lint.");
                
            } 
            String javaName = currentBlockName.replaceAll("\\.","_");
            List<String> pathSegments = Arrays.asList(path.split("/"));
            int coSegmentIndex = pathSegments.indexOf("co");
            String wholePackage = String.join(".", pathSegments.subList(coSegmentIndex, coSegmentIndex + 5));
            try {
                // Same name rewrite as in Filters.template, so the looked-up class matches the
                // generated one.
                String className = currentBlockName.substring(currentBlockName.indexOf(".")+1);
                int lastDotIndex = className.lastIndexOf(".");
                String prefix = className.substring(0, lastDotIndex + 1);
                String lastPart = Character.toUpperCase(className.charAt(lastDotIndex + 1)) + className.substring(lastDotIndex + 2);
                className = prefix+lastPart;
                String fQClassName = wholePackage+"."+className;
                
                Class<?> clazz = callRenderClassCache.get(fQClassName);
                if (clazz == null) {
                    try {
                        clazz = Class.forName(fQClassName);
                        callRenderClassCache.put(fQClassName, clazz);
                    } catch (ClassNotFoundException e) {
                        // The fallback uses the sixth segment after "co" as the folder, which
                        // matches the folderName package used in Filters.
                        String folderClassName = wholePackage+"."+pathSegments.get(coSegmentIndex + 5) + "." + javaName;
                        try {
                            clazz=Class.forName(folderClassName);
                            callRenderClassCache.put(folderClassName,clazz);
                        } catch (ClassNotFoundException exe) {
                            return ""; // Class not found
                        }
                       
                    }
                }   

                Object instance = clazz.getDeclaredConstructor().newInstance();  

                // Check if the class has a method with the given parameter types
                Method method = clazz.getMethod("render", Map.class);
            
                // Invoke the method with the provided parameter
                return (String) method.invoke(instance, context);

            } catch (NoSuchMethodException e) {
                // Method with the given parameter type not found
                System.out.println("callRender : No render(Map) method in class");
            } catch (Exception e) {
                // Other exceptions
                e.printStackTrace();
            }
        return "";
    }

    private static String srcCode;

    // To compile and return the getLocalContext() function value
    public static Map<String, Object> getContext()
            throws IOException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {

        // Requires an existing "output" directory; the class is loaded from there by a fresh
        // loader on each call.
        String destPath = "output/ExternalCode.java";
        try (FileWriter fw = new FileWriter(destPath,false)) {
            fw.write(srcCode);
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        String[] args = new String[] { destPath };
        // compiler is null on a runtime without a JDK, and this line would throw.
        int compilationResult = compiler.run(null, System.out, System.err, args);

        if (compilationResult == 0) {

            File file = new File("output");
            URL url = file.toURI().toURL();
            String className = "ExternalCode";
            ClassLoader cl = URLClassLoader.newInstance(new URL[] { url });
            Class<?> clazz = Class.forName(className, true, cl);

            Object instance = clazz.getDeclaredConstructor().newInstance();
            Method method = clazz.getMethod("getLocalContext");
            return (Map<String, Object>) method.invoke(instance);

        } else {
            System.out.println("Compilation Failed");
        }

        return null;
    }

    /**
     * Static and never reset, so once set, every later call rewrites the Parent file.
     */
    static boolean nestedExtends = false ;

    // To resolve extend functionality
    public static void resolveExtends(Map<String, Object> context,String path)
            throws IOException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {
        String parent= "";
        String child = "";  
        

        if (srcCode.contains("Errors found in the template")) {
            throw new IllegalArgumentException("Errors found in the template by Lint.");
        } 

        // With no marker, child stays empty and only a package line is written.
        if (srcCode.contains("#BlockTemplate#")) {
            String[] sections = srcCode.split("#BlockTemplate#");
            parent = sections[0];
            child = sections[1];
        }

        // Strips the call that would render ChildTemplate from inside the parent body.
        String childRenderCall = "renderResult.append(new ChildTemplate()._render(context));";
        String childCode = child.replace(childRenderCall,"");

        // getting the class name    
        String originalPath = path;
        path = path.replace(".","/");
        String pathName = path;
        String className = "";
        String FileName = "";

        int lastSlashIndex = path.lastIndexOf("/");
        FileName = path.substring(lastSlashIndex+1,path.length());
        char firstchar = FileName.charAt(0);
        if(Character.isDigit(firstchar)){
            FileName = "Template_" + FileName;
            firstchar = 'T';
        }
        className = Character.toUpperCase(firstchar)+FileName.substring(1);

        className = className.replace("-" , "");
        if (lastSlashIndex != -1) {
            pathName = pathName.substring(0, lastSlashIndex);
        }

        // getting the package name
        int coIndex = ("/" + pathName).indexOf("/co/");
        String wholePackage = pathName.substring(coIndex).replace("/", ".");

        String packageLine = "package " + wholePackage + ";\n";

        childCode = packageLine + childCode; // only in CHILD file

        // create a output path to the parent file  and Create a parent file
        String parentFilePath = (originalPath.substring(0,originalPath.lastIndexOf('.'))+'/'+className+"Parent.java");

        String fQClassName = wholePackage + "." + className + "Parent";
        Class<?> parentClazz = null;
        int length = 0;
        try {
            parentClazz=Class.forName(fQClassName);
            length = parentClazz.getDeclaredMethods().length;
             
        } catch (ClassNotFoundException e) {
        }

        // Only writes the Parent file when none exists or it has at most one method, matching the
        // check in Filters.
        if(length <= 1){

        try (FileWriter fw = new FileWriter(parentFilePath, false)) {
            childCode = childCode.replaceAll("ParentTemplate", className+"Parent");
            childCode = childCode.replaceAll("ExternalCode", className);
            fw.write(childCode);
        }
            
    }

        // Create ChildTemplate java file
        String childPath = pathName + "/" + className + "Child.java";

        // Create Child2 Template java file
        String childPath2 = pathName + "/" + className + "Child2.java";


        // Nested extends code starts here
        if (childCode.contains(className+"Child")){
             // Making the changes in the parent file
            nestedExtends = true;

            try (FileWriter fw = new FileWriter(parentFilePath, false)) {
                fw.write("import java.util.Map;\n"+ 
                          "public class "+className+"Parent extends TemplateObject {\n" +
                        "\tpublic "+className+"Parent() {}\n"+
                        "\t\n" +
                        "\tpublic String _render(Map<String, Object> context) {\n" +
                        "\t\tStringBuilder result = new StringBuilder();\n" +
                        "\t\treturn result.toString();\n" +
                        "\t}\n" +
                        "\t\n" +
                        "\tpublic TemplateObject _get_block(String name) {\n" +
                        "\t\tswitch (name) {\n" +
                        "\t\t\tdefault: return NullTemplate.getInstance();\n" +
                        "\t\t}\n" +
                        "\t}\n" +
                        "}\n");             
            } 

            // Making the changes in the Child file for renaming the ChildTemplate to Child2Template
            String childCode2 = childCode.replace("Child", "Child2");

            try (FileWriter fw = new FileWriter(childPath2, false)) {
                fw.write(childCode2);
            } 

            // Making the changes in the Child file
            Path filePath = Path.of(childPath);
            List<String> lines = Files.readAllLines(filePath);
            List<String> updatedLines = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
                // Points the child at ChildTemplate2 so that one inheritance level is inserted
                // between child and parent.
                if (lines.get(i).trim().contains("this._set_parent(new ParentTemplate());")) {
                    updatedLines.add("this._set_parent(new ChildTemplate2());");
                } else {
                    updatedLines.add(lines.get(i));
                }
            }

            Files.write(Paths.get(childPath), updatedLines);

            //creating a temporary java file using the parent code , as the parent itself is inherited
            String tempPath = pathName + "/Temp2.java";
            parent = parent.replace("ExternalCode", "Temp2");
            parent = parent.replace("ChildTemplate", "ChildTemplate2");

            try (FileWriter fw = new FileWriter(tempPath, false)) {
                fw.write(parent);
            } 

            // load and run the Temp2 class from the output folder
            File file = new File("output");
            URL url = file.toURI().toURL();
            ClassLoader cl = URLClassLoader.newInstance(new URL[] { url });
            // Temp2 has to be compiled into "output" already; this only loads it and renders it
            // for its side effects.
            Class<?> clazz = Class.forName("Temp2", true, cl);
            
            // Create an instance of the class
            Object instance = clazz.getDeclaredConstructor().newInstance();
            // Invoke the method with the provided parameter
            Method method = clazz.getMethod("render",Map.class);
            method.invoke(instance, context);
        }

        // Merging parent class if there is nested inheritance
        if(nestedExtends){
            
            // now the nested parent file
            String parentCode = Files.readString(Path.of(parentFilePath));
            // Redirects references to the Child class onto Child2 in the Parent file.
            String updatedParentCode = parentCode.replaceAll(className+"Child",className+"Child2");
            Files.writeString(Path.of(parentFilePath), updatedParentCode);
         }
    }

    // Looks up a template in the context by "<group>/<name>.<ext>"
    public static String templateLoader(Object templatePath, Map<String, Object> context) {
        String[] parts = templatePath.toString().split("/");
        String group = "";
        String name = "";
        if (parts.length == 2) {
            group = parts[0];
            String fileName = parts[1];
            name = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        // Input without exactly one '/' looks up group "" and name "", which gives a null map or
        // value and throws.
        return ((Map<?, ?>) context.get(group)).get(name).toString();
    }

}
