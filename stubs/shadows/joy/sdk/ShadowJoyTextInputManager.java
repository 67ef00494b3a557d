/*
 * Each report adds one line to ShadowJoySystem.calls; text changes drop start, before and count.
 */
package joy.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (not rebuilt): records what the text inputs report.
 */
@Implements(JoyTextInputManager.class)
public class ShadowJoyTextInputManager {

    @Implementation
    protected static void OnFunctionFinished(int nFunctionName, int nHandle, int nStatus) {
        ShadowJoySystem.record("OnFunctionFinished " + nFunctionName + " " + nHandle + " " + nStatus);
    }

    @Implementation
    protected static void OnTextChangeCallback(int nHandle, String text, int start, int before, int count) {
        ShadowJoySystem.record("OnTextChangeCallback " + nHandle + " " + text);
    }

    @Implementation
    protected static void OnFocusChanged(int nHandle, boolean hasFocus) {
        ShadowJoySystem.record("OnFocusChanged " + nHandle + " " + hasFocus);
    }
}
