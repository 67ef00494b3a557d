/*
 * Only stores its JoyInstance; every inherited JoyPlugin hook stays empty.
 */
package joy.sdk;

public class JoyCompass extends JoyPlugin {

    public JoyCompass(JoyInstance instance) {
        super(instance);
    }
}
