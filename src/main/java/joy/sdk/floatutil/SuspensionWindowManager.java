/*
 * Holds one process-wide, duplicate-free list of windows and a current window, which is cleared
 * when that window is removed.
 */
package joy.sdk.floatutil;

import java.util.ArrayList;
import java.util.List;

/**
 * The managed SuspensionWindows that are shown, and the one shown last.
 */
public class SuspensionWindowManager {

    private static SuspensionWindowManager sInstance;

    private final List<SuspensionWindow> mWindows = new ArrayList<SuspensionWindow>();
    private SuspensionWindow mCurrent;

    public static SuspensionWindowManager getInstance() {
        if (sInstance == null) {
            sInstance = new SuspensionWindowManager();
        }
        return sInstance;
    }

    public void add(SuspensionWindow window) {
        // contains compares with equals, so adding a listed window twice keeps one entry.
        if (!mWindows.contains(window)) {
            mWindows.add(window);
        }
    }

    public void remove(SuspensionWindow window) {
        mWindows.remove(window);
        // Reference comparison: only removing the very window set as current clears it.
        if (mCurrent == window) {
            mCurrent = null;
        }
    }

    public void setCurrentSuspensionWindow(SuspensionWindow window) {
        mCurrent = window;
    }
}
