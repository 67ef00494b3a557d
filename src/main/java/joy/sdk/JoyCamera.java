/*
 * Only stores its JoyInstance; every inherited JoyPlugin hook stays empty.
 */
package joy.sdk;

public class JoyCamera extends JoyPlugin {

    public JoyCamera(JoyInstance instance) {
        super(instance);
    }
}
