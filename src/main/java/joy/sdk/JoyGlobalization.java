/*
 * Only stores its JoyInstance; every inherited JoyPlugin hook stays empty.
 */
package joy.sdk;

public class JoyGlobalization extends JoyPlugin {

    public JoyGlobalization(JoyInstance instance) {
        super(instance);
    }
}
