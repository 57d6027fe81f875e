/*
 * Holds one process-wide HostFunctions instance, starting from one built with "path"; set replaces
 * it for every later get call.
 */
package assets;

public class HostFunctionRegistry {
    private static HostFunctions impl = new HostFunctions("path");
    public static void set(HostFunctions newImpl) { impl = newImpl; }
    public static HostFunctions get() { return impl; }
}
