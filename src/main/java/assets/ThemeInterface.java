package assets;

import java.util.Map;

public interface ThemeInterface {
    // Put the 'resources' folder path here
    // e.g. "ThemePackage/my_temps/theme1/classes/bootstrap/resources"
    public static void setResourcesPath(String themeResourcesFolderPath){
        HostFunctions.setPath(themeResourcesFolderPath);
    }
    /*
     * getContext() is the *only* function that the implementing theme needs to
     * implement getContext() takes absolutely no arguments and is responsible for
     * returning the local context of your templates, therefore, you do *NOT* have
     * to implement getLocalContext()
     */
    public Map<String, Object> getContext();
}
