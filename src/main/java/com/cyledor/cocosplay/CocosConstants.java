package com.cyledor.cocosplay;

import android.util.Log;

/**
 * Build-wide switches of the runtime.
 */
final class CocosConstants {
    private CocosConstants() {
    }

    /**
     * Debug logging is on when the platform's log level for the "CocosPlay" tag allows DEBUG
     * (e.g. "setprop log.tag.CocosPlay DEBUG").
     */
    static boolean getDebugMode() {
        return Log.isLoggable(CocosPlay.TAG, Log.DEBUG);
    }
}
