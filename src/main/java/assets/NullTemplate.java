/*
 * A shared TemplateObject that renders as "" and returns itself for every block name, so chained
 * block lookups never yield null; TemplateObject's default _get_block returns this instance.
 */
package assets;

import java.util.Map;

public class NullTemplate extends TemplateObject {
    /**
     * Uses the no-arg constructor, so creating the singleton leaves the shared srcCode untouched.
     */
    private static final NullTemplate instance = new NullTemplate();

    public static NullTemplate getInstance() {
        return instance;
    }

    @Override
    public String _render(Map<String, Object> context) {
        return "";
    }

    @Override
    public TemplateObject _get_block(String name) {
        return this; 
    }
    
}
