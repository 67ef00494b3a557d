package joy.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * The Context the plugins run in: the game's Activity, or a Service, which has no Activity.
 */
public class JoyInstance {

    private Context m_Context;
    private boolean m_isActivity;

    public JoyInstance(Context context, boolean isActivity) {
        m_Context = context;
        m_isActivity = isActivity;
    }

    /**
     * Null when the instance was built for a Service.
     */
    public Activity getActivity() {
        return m_isActivity ? (Activity) m_Context : null;
    }

    public Context getContext() {
        return m_Context;
    }

    public void runOnUiThread(Runnable r) {
        JoyPluginManager.Singleton().runOnUIThread(r);
    }
}
