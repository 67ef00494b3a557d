package joy.sdk;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (not rebuilt): its message distribution needs nothing here.
 */
@Implements(JoyNetMessageDistribute.class)
public class ShadowJoyNetMessageDistribute {
}
