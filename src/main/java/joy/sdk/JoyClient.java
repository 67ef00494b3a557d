/*
 * Overrides no JoyPlugin hook, so each lifecycle call does nothing.
 */
package joy.sdk;

public class JoyClient extends JoyPlugin {

    public JoyClient(JoyInstance instance) {
        super(instance);
    }
}
