/*
 * One varargs method, matching the invoke(Object[]) signature that TemplateObject.callMacro looks
 * up by reflection on a static field's value.
 */
package assets;

public interface LambdaFunction {
    Object invoke(Object... args);
}
