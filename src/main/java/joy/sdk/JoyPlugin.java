package joy.sdk;

import android.content.Intent;

/**
 * Base of the device plugins that JoyPluginManager registers. The manager calls each hook on every
 * plugin; a plugin overrides only the hooks it needs.
 */
public abstract class JoyPlugin {

    protected JoyInstance m_Instance;

    public JoyPlugin(JoyInstance instance) {
        m_Instance = instance;
    }

    public void initialize() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
