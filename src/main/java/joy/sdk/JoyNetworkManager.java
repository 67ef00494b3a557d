/*
 * Only stores its JoyInstance; every inherited JoyPlugin hook stays empty.
 */
package joy.sdk;

public class JoyNetworkManager extends JoyPlugin {

    public JoyNetworkManager(JoyInstance instance) {
        super(instance);
    }
}
