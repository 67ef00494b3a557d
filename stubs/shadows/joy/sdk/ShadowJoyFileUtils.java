package joy.sdk;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (not rebuilt): makes loading the core's library a no-op.
 */
@Implements(JoyFileUtils.class)
public class ShadowJoyFileUtils {
}
