package joy.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the engine's helper (not rebuilt). The overlay needs nothing of it here; JoySystem
 * passes no listener.
 */
public class Cocos2dxHelper {

    public static void init(Activity activity, Object listener) {
    }
}
