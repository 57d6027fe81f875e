/*
 * Declares a single loader method that maps a template string to a TemplateObject.
 */
package assets;

public interface TemplateLoaderInterface {
    public TemplateObject load(String template);
}
