/*
 * A command-line entry point that loads the render context from the classpath. It creates the
 * class named by args[0] with its no-arg constructor, calls that class's public method args[1]
 * with the context map, and prints the result.
 */
package assets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

public class JavaClassInvoker {
    
    public static void main(String[] args) throws Exception {

        Map<String, Object> contextMap = getContextMap();

        // Needs at least two arguments, the fully qualified class name and the method name; fewer
        // make this throw.
        String className = args[0];
        String methodName = args[1];
        Class<?> clazz = Class.forName(className);

        // getMethod finds only a public method whose single parameter is exactly Map.
        Method method = clazz.getMethod(methodName, Map.class);
        Object instance = clazz.getDeclaredConstructor().newInstance();
        Object result = method.invoke(instance, contextMap);
        
        System.out.println(result);
    }

    public static Map<String, Object> getContextMap() throws IOException {
        InputStream is = JsonToMap.class.getClassLoader().getResourceAsStream("assets/contextData.txt");
        if (is == null) {
            throw new RuntimeException("JSON file not found in JAR: " + "assets/contextData.txt");
        }
        String jsonString = "";
        try (Scanner scanner = new Scanner(is, StandardCharsets.UTF_8)) {
            // The "\\A" delimiter makes the whole stream one token; an empty resource makes next()
            // throw NoSuchElementException.
            jsonString = scanner.useDelimiter("\\A").next();
        }
        Gson gson = new Gson();
        Map<String, Object> context = gson.fromJson(jsonString, new TypeToken<Map<String, Object>>() {}.getType());
        context.put("request_method", "GET");
        // The map is stored inside itself under "theme", so lookups through theme see the same
        // entries as the top level.
        context.put("theme", context);
        return context;
    }
}
