/*
 * Overrides no JoyPlugin hook, so each lifecycle call does nothing.
 */
package joy.sdk;

public class JoyContacts extends JoyPlugin {

    public JoyContacts(JoyInstance instance) {
        super(instance);
    }
}
