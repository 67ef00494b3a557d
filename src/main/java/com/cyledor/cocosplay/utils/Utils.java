package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.cyledor.cocosplay.CocosLog;
import com.cyledor.cocosplay.lampstand.utils.TryCloseUtil;
import com.cyledor.cocosplay.lampstand.utils.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the runtime: network type, toasts, drawables, resources of the app and the
 * superclass probe of a game's main activity.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * 0 on a mobile network, -1 with no network, 1 on any other network.
     */
    public static int getAPNType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 0 : 1;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Decodes an image file with the stand-alone loader's Util.getDrawable (on OutOfMemoryError it
     * gives null, since a file stream cannot be reset for the next sample size).
     */
    public static BitmapDrawable getDrawable(Context context, String file, int sampleSize, int maxRetry) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return (BitmapDrawable) Util.getDrawable(context, in, sampleSize, maxRetry);
        } catch (IOException e) {
            CocosLog.error("Utils", "cannot read " + file + ": " + e);
            return null;
        } finally {
            TryCloseUtil.tryClose(in);
        }
    }

    /**
     * Landscape for a picture wider than high, else portrait.
     */
    public static int getOrientationFromDrawable(Drawable drawable) {
        return drawable != null && drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * The drawable's own bitmap, or the drawable drawn at its size (the screen's when it has none).
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : metrics.widthPixels;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : metrics.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The simple name of the first of the class's superclasses that is "Cocos2dxActivity" or
     * "FragmentActivity"; "" when none is, or the class cannot be loaded.
     */
    public static String matchSuperClassName(String className, ClassLoader classLoader) {
        try {
            for (Class<?> c = classLoader.loadClass(className).getSuperclass(); c != null; c = c.getSuperclass()) {
                if (c.getSimpleName().equals("Cocos2dxActivity") || c.getSimpleName().equals("FragmentActivity")) {
                    return c.getSimpleName();
                }
            }
        } catch (ClassNotFoundException e) {
            CocosLog.error("Utils", "class not found: " + className);
        }
        return "";
    }

    /**
     * Id of a resource of the app, looked up by name.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        return context.getString(getResourceId(context, name, "string"));
    }
}
