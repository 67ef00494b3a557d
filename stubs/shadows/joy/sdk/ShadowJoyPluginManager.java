package joy.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (not rebuilt): records the msgBox button pressed.
 */
@Implements(JoyPluginManager.class)
public class ShadowJoyPluginManager {

    @Implementation
    protected static void nativeMsgboxYes() {
        ShadowJoySystem.record("nativeMsgboxYes");
    }

    @Implementation
    protected static void nativeMsgboxNo() {
        ShadowJoySystem.record("nativeMsgboxNo");
    }
}
