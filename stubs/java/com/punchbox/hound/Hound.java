package com.punchbox.hound;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Stand-in for the Hound analytics SDK (not rebuilt): it logs the lifecycle events it is given and
 * reports the device's ANDROID_ID as its device id.
 */
public class Hound {

    private static final String TAG = "Hound";

    public static void init(Activity activity) {
        Log.d(TAG, "init " + activity.getPackageName());
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSDKVersion() {
        return "1.0";
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void release(Activity activity) {
        Log.d(TAG, "release");
    }
}
