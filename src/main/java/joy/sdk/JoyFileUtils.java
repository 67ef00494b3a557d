package joy.sdk;

/**
 * Loads the native core with the class, so that JoySystem's first call, Instance(), makes every
 * native method of the SDK usable.
 */
public class JoyFileUtils extends JoyPlugin {

    static {
        System.loadLibrary("joygamesdk");
    }

    private static JoyFileUtils GFileUtils = null;

    public JoyFileUtils(JoyInstance instance) {
        super(instance);
        GFileUtils = this;
    }

    /**
     * Null until JoyPluginManager has registered the plugin.
     */
    public static JoyFileUtils Instance() {
        return GFileUtils;
    }

    public static native String nativeGetMinorVersion();
}
