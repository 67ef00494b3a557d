package joy.sdk;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (not rebuilt): it takes the device info and does nothing with it.
 */
@Implements(JoyDevice.class)
public class ShadowJoyDevice {
}
