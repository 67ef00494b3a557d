package com.cyledor.cocosplay;

import android.content.Context;
import android.os.Environment;

import com.cyledor.cocosplay.utils.FileUtils;

/**
 * Where the runtime keeps its files. Every folder ends in "/". Under the root, per app id:
 * <pre>
 * &lt;root&gt;&lt;appid&gt;/games/&lt;pkg&gt;/            a game's folder, with &lt;pkg&gt;.jar (its APK),
 *                                     background.jpg and its scene files
 * &lt;root&gt;&lt;appid&gt;/download/                the engine libraries
 * &lt;root&gt;&lt;appid&gt;/temp/ resource/ cache/ dexopt/
 * </pre>
 * A game's native libraries go to the app's data folder, &lt;data&gt;/cocosplay/&lt;pkg&gt;/lib/.
 */
public final class PathConfig {
    private static String rootPath;
    private static String dataDir;

    private PathConfig() {
    }

    /**
     * Keeps the app's data folder; the root is the external storage's "cocosplay/" unless one was set.
     */
    static void init(Context context) {
        dataDir = FileUtils.getDataDir(context);
        if (rootPath == null) {
            setRootPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cocosplay");
        }
    }

    static void setRootPath(String path) {
        rootPath = path.endsWith("/") ? path : path + "/";
    }

    public static String getRootPath() {
        return rootPath;
    }

    private static String getAppDir() {
        return rootPath + CocosPlay.getCAppID() + "/";
    }

    public static String getGamesRootDir() {
        return getAppDir() + "games/";
    }

    public static String getGameDir(String pkg) {
        return getGamesRootDir() + pkg + "/";
    }

    public static String getGameApkPath(String pkg) {
        return getGameDir(pkg) + pkg + ".jar";
    }

    public static String getBackgroundImagePath(String pkg) {
        return getGameDir(pkg) + "background.jpg";
    }

    public static String getDownloadDir() {
        return getAppDir() + "download/";
    }

    public static String getTempDir() {
        return getAppDir() + "temp/";
    }

    public static String getResourceDir() {
        return getAppDir() + "resource/";
    }

    public static String getCacheDir() {
        return getAppDir() + "cache/";
    }

    public static String getDexOptPath() {
        return getAppDir() + "dexopt/";
    }

    public static String getLibPath(String pkg) {
        return dataDir + "/cocosplay/" + pkg + "/lib/";
    }
}
