/*
 * Overrides no JoyPlugin hook, so each lifecycle call does nothing.
 */
package joy.sdk;

public class JoyAccelerometer extends JoyPlugin {

    public JoyAccelerometer(JoyInstance instance) {
        super(instance);
    }
}
