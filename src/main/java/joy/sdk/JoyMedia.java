/*
 * Overrides no JoyPlugin hook, so each lifecycle call does nothing.
 */
package joy.sdk;

public class JoyMedia extends JoyPlugin {

    public JoyMedia(JoyInstance instance) {
        super(instance);
    }
}
