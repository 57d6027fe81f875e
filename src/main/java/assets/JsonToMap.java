/*
 * Builds a render context by parsing the bundled contextData.txt JSON into a map and then adding
 * fixed defaults. These cover the request method, request parameters, typography, the theme name,
 * the request path and a navigation entry. The map is stored back into itself as "theme".
 */
package assets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class JsonToMap {
    public Map<String, Object> convertJsonToMap(String filePath) throws IOException {
        InputStream is = JsonToMap.class.getClassLoader().getResourceAsStream("assets/contextData.txt");
        if (is == null) {
            throw new RuntimeException("JSON file not found in JAR: " + "assets/contextData.txt");
        }
        String jsonString = "";
        try (Scanner scanner = new Scanner(is, StandardCharsets.UTF_8)) {
            // Reads the whole resource in one token; an empty file throws NoSuchElementException.
            jsonString = scanner.useDelimiter("\\A").next();
        }
        Gson gson = new Gson();
        Map<String, Object> context = gson.fromJson(jsonString, new TypeToken<Map<String, Object>>() {}.getType());
        context.put("request_method", "GET");
        Map<String, Object> request_parameters = new HashMap<>();
        request_parameters.put("csv_warning", "false");
        context.put("request_parameters", request_parameters);
        // The same map object is stored under two keys, so a change made through one shows under
        // the other.
        context.put("_form_data", request_parameters);
        Map<String, Object> typography = new HashMap<>();
        typography.put("h2", "");
        context.put("typography", typography);
        context.put("theme", context);
        context.put("theme_name", "business"); 
        Map<String, String> request = new HashMap<>();
        request.put("path", "home");
        context.put("request",request); 

        Map<String, Object> nav = new HashMap<>();
        List<Map<String, Object>> nav_items_list = new ArrayList<>();
        nav.put("nav_items", nav_items_list);
        context.put("navigation", nav);
        // The list was already placed in nav, so adding an empty item here still shows up as the
        // single entry of navigation.nav_items.
        nav_items_list.add(new HashMap<>());
        return context;
    }

}
