package com.cyledor.cocosplay;

import android.util.Log;

/**
 * The runtime's log: errors always, debug lines only in debug mode.
 */
public final class CocosLog {
    private static boolean debugMode;

    private CocosLog() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void debug(String tag, String message) {
        if (debugMode) {
            Log.d(tag, message);
        }
    }
}
