package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyledor.cocosplay.CocosLog;
import com.cyledor.cocosplay.PathConfig;
import com.cyledor.cocosplay.lampstand.utils.TryCloseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the runtime; paths are plain strings as PathConfig gives them.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Clears what interrupted downloads left in the temp folder.
     */
    public static void init() {
        delete(PathConfig.getTempDir());
        makeDirs(PathConfig.getTempDir());
    }

    /**
     * Deletes a file or a whole folder; true when nothing is left at the path.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        file.delete();
        return !file.exists();
    }

    public static void removeFile(String path) {
        delete(path);
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }

    public static void renameFile(String from, String to) {
        new File(to).delete();
        new File(from).renameTo(new File(to));
    }

    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            CocosLog.error(TAG, "copy " + from + " failed: " + e);
            new File(to).delete();
            return false;
        } finally {
            TryCloseUtil.tryClose(in);
            TryCloseUtil.tryClose(out);
        }
    }

    /**
     * Keeps the loading background of a game where the next load of it finds it.
     */
    public static void saveBitmap(String pkg, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = new File(PathConfig.getBackgroundImagePath(pkg));
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            CocosLog.error(TAG, "saving the background of " + pkg + " failed: " + e);
        } finally {
            TryCloseUtil.tryClose(out);
        }
    }

    /**
     * The app's private data folder, without a trailing "/".
     */
    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
