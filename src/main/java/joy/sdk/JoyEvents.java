/*
 * Only stores its JoyInstance; every inherited JoyPlugin hook stays empty.
 */
package joy.sdk;

public class JoyEvents extends JoyPlugin {

    public JoyEvents(JoyInstance instance) {
        super(instance);
    }
}
