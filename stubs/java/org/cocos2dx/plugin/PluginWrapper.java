package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the plug-in framework's PluginWrapper (not rebuilt): runs plug-in work on the
 * app's main thread.
 */
public class PluginWrapper {

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
