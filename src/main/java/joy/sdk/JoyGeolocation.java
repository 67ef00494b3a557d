/*
 * Overrides no JoyPlugin hook, so each lifecycle call does nothing.
 */
package joy.sdk;

public class JoyGeolocation extends JoyPlugin {

    public JoyGeolocation(JoyInstance instance) {
        super(instance);
    }
}
