package com.cyledor.cocosplay;

import android.content.Context;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.lampstand.utils.TryCloseUtil;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.GameInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The games' files: a game's APK (downloaded when missing), its scene manifest, the scene
 * patches and their version info, and the switches of the loading window's background and music.
 * <p>
 * A scene patch is a file "&lt;name&gt;.patch" among a game's assets; applying it makes it the
 * new "&lt;name&gt;".
 */
final class GameResourceManager {
    static final String SCENE_MANIFEST = "scene_manifest.json";
    static final String SCENE_PATCH_VERSION = "scene_patch_version.json";
    private static final String PATCH_SUFFIX = ".patch";
    private static GameResourceManager instance;
    private boolean loadingBgShowEnabled = true;
    private boolean loadingMusicPlayEnabled;
    private String loadingMusicPath;

    private GameResourceManager() {
    }

    static synchronized GameResourceManager getInstance() {
        if (instance == null) {
            instance = new GameResourceManager();
        }
        return instance;
    }

    static int getChannelId(String pkg) {
        return SettingsManager.getInstance(CocosPlay.getContext()).getChannelId();
    }

    /**
     * Deletes a game's APK, its optimised dex and its native libraries; its scene files stay.
     */
    static void deleteGameFiles(String pkg) {
        FileUtils.delete(PathConfig.getGameApkPath(pkg));
        FileUtils.delete(PathConfig.getDexOptPath() + pkg + ".dex");
        FileUtils.delete(PathConfig.getLibPath(pkg));
    }

    /**
     * Records in the game's folder that its scenes may be patched from oldVersionCode to newVersionCode.
     */
    static void saveScenePatchVersionInfo(String pkg, int oldVersionCode, int newVersionCode) {
        File file = new File(PathConfig.getGameDir(pkg) + SCENE_PATCH_VERSION);
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(new JSONObject().put("old_version_code", oldVersionCode)
                    .put("new_version_code", newVersionCode).toString().getBytes("UTF-8"));
        } catch (Exception e) {
            CocosLog.error(CocosPlay.TAG, "saving the scene patch version of " + pkg + " failed: " + e);
        } finally {
            TryCloseUtil.tryClose(out);
        }
    }

    /**
     * Fetches the scene manifest of the game's version from the game server into the game's
     * folder, then tells the listener whether it worked.
     */
    void downloadSceneManifest(Context context, String pkg, String version, int versionCode, int mode,
                               final OnCallbackListener<Boolean> listener) {
        DownloadTaskManager.getInstance().download(
                CocosProtocolController.getSceneManifestUrl(context, pkg, version, versionCode, mode),
                PathConfig.getGameDir(pkg) + SCENE_MANIFEST, new DownloadTaskManager.Listener() {
                    @Override
                    public void onProgress(int percent) {
                    }

                    @Override
                    public void onFinished(boolean success) {
                        listener.onCallBack(success);
                    }
                });
    }

    /**
     * Applies the scene patches found under the game's assets folder (dir, "" for the whole of
     * it), reporting each patched file; the version info of the patch is then used up.
     */
    void parseScenePatch(String pkg, String dir, OnCallbackListener<String> listener) {
        applyPatches(new File(PathConfig.getGameDir(pkg) + "assets/" + dir), listener);
        FileUtils.delete(PathConfig.getGameDir(pkg) + SCENE_PATCH_VERSION);
    }

    private static void applyPatches(File dir, OnCallbackListener<String> listener) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                applyPatches(file, listener);
            } else if (file.getName().endsWith(PATCH_SUFFIX)) {
                String target = file.getPath().substring(0, file.getPath().length() - PATCH_SUFFIX.length());
                FileUtils.renameFile(file.getPath(), target);
                listener.onCallBack(target);
            }
        }
    }

    /**
     * Launches the game from its APK at dexPath, downloading it first when it is not there.
     */
    void loadGame(Context context, String pkg, String dexPath, GameInfo gameInfo, int mode, GameLaunchCallback callback) {
        if (new File(dexPath).exists()) {
            callback.onGameLoaded();
        } else {
            CocosLog.debug(CocosPlay.TAG, "downloading " + pkg + " from " + gameInfo.mFullGameDownloadUrl);
            LoadingManager.load(gameInfo.mFullGameDownloadUrl, dexPath, callback);
        }
    }

    void setLoadingBgShowEnabled(boolean enabled) {
        loadingBgShowEnabled = enabled;
    }

    boolean isLoadingBgShowEnabled() {
        return loadingBgShowEnabled;
    }

    void setLoadingMusicPlayEnabled(boolean enabled, String path) {
        loadingMusicPlayEnabled = enabled;
        loadingMusicPath = path;
    }

    /**
     * The music to play while the loading window shows, or null; the path "" is the root's music.mp3.
     */
    String getLoadingMusicPath() {
        if (!loadingMusicPlayEnabled) {
            return null;
        }
        return loadingMusicPath == null || loadingMusicPath.isEmpty() ? PathConfig.getRootPath() + "music.mp3" : loadingMusicPath;
    }
}
