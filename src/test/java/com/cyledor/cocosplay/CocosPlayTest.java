/*
 * Checks the runtime's non-launch API against the base class's initialised state and local server.
 * It covers init and teardown, the on-disk path layout under the given root, catalogue requests,
 * cache and file deletion, scene manifest download and patching, and the channel page. Helpers
 * scan Robolectric's captured log for an exact error message and read files back as UTF-8, so
 * tests can compare what the runtime wrote. Most asserts rely on the base class having initialised
 * with app id "appid" and channel 7.
 */
package com.cyledor.cocosplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.callback.OnLoadingGameFailedListener;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.GameInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CocosPlayTest extends RuntimeTestBase {

    /**
     * True only for an ERROR entry whose message matches exactly; other levels and partial matches
     * do not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole file at once and decodes it as UTF-8.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void initOnceReportsAndDestroyReleases() throws Exception {
        // A second init still returns true, but it logs an error and keeps the first app id. The
        // stored context is the application even though the base class passed an activity.
        assertTrue(CocosPlay.init(app, "other"));
        assertTrue(logged("CocosPlay is already init"));
        assertEquals("appid", CocosPlay.getCAppID());
        assertSame(app, CocosPlay.getContext());
        // The init report is the server's first event and carries the app id.
        waitFor(() -> !server.events().isEmpty());
        assertEquals("init", server.events().get(0).getString("event"));
        assertEquals("appid", server.events().get(0).getString("capp_id"));

        // destroy clears both the initialised flag and the app id.
        assertTrue(CocosPlay.destroy());
        assertFalse(CocosPlay.isInitialized());
        assertNull(CocosPlay.getCAppID());
    }

    @Test
    public void pathsHangOffTheRootGivenWithoutSlash() {
        // The root was passed without a trailing slash; getRootPath adds one, and the other paths
        // sit under root/appid/. For example, root /tmp/x gives
        // /tmp/x/appid/games/<package>/<package>.jar. Only the lib path lives under the app data
        // directory instead.
        String base = root + "/appid/";
        assertEquals(root + "/", CocosPlay.getRootPath());
        assertEquals(base + "games/" + GAME + "/" + GAME + ".jar", PathConfig.getGameApkPath(GAME));
        assertEquals(base + "games/" + GAME + "/background.jpg", PathConfig.getBackgroundImagePath(GAME));
        assertEquals(base + "download/", PathConfig.getDownloadDir());
        assertEquals(base + "dexopt/", PathConfig.getDexOptPath());
        assertEquals(FileUtils.getDataDir(app) + "/cocosplay/" + GAME + "/lib/", PathConfig.getLibPath(GAME));
        // The cache and temp directories exist on disk by the time their getters return.
        assertTrue(new File(PathConfig.getCacheDir()).isDirectory());
        assertTrue(new File(PathConfig.getTempDir()).isDirectory());
    }

    @Test
    public void requestGameInfoListGivesTheChannelsGamesOrFails() throws Exception {
        final List<List<GameInfo>> lists = new ArrayList<List<GameInfo>>();
        final int[] failures = {0};
        CocosPlay.RequestGameInfoListListener listener = new CocosPlay.RequestGameInfoListListener() {
            @Override
            public void onFailureOfRequestGameInfoList() {
                failures[0]++;
            }

            @Override
            public void onSuccessOfRequestGameInfoList(List<GameInfo> list) {
                lists.add(list);
            }
        };
        // Offset 1 with count 5 over the two-game catalogue yields only the second entry. Its mode
        // 0 maps to TRY_FOR_2X, and its relative url is resolved to server url + "/files/".
        CocosPlay.requestGameInfoList(1, 5, listener);
        waitFor(() -> !lists.isEmpty());
        GameInfo second = lists.get(0).get(0);
        assertEquals(1, lists.get(0).size());
        assertEquals("Second", second.mGameName);
        assertEquals(GameModeEnum.TRY_FOR_2X, second.mGameMode);
        assertEquals(server.url() + "/files/second.jar", second.mFullGameDownloadUrl);
        // The delivered list is the very object kept in CocosPlay.gameInfoList.
        assertSame(lists.get(0), CocosPlay.gameInfoList);

        // With the server stopped, the overload without offset and count reports one failure and
        // adds nothing to the success list.
        server.stop();
        CocosPlay.requestGameInfoList(listener);
        waitFor(() -> failures[0] == 1);
        assertEquals(1, lists.size());
    }

    @Test
    public void clearsCachesAndDeletesGameFiles() throws Exception {
        // Lays out a game directory holding an assets folder, the APK, a lib directory and a dex
        // file named after the package.
        String gameDir = PathConfig.getGameDir(GAME);
        new File(gameDir + "assets").mkdirs();
        Files.write(new File(PathConfig.getGameApkPath(GAME)).toPath(), new byte[]{1});
        new File(PathConfig.getLibPath(GAME)).mkdirs();
        new File(PathConfig.getDexOptPath()).mkdirs();
        Files.write(new File(PathConfig.getDexOptPath() + GAME + ".dex").toPath(), new byte[]{1});

        // deleteGameFiles removes the APK, the dex file and the lib directory, but leaves other
        // game-directory content such as assets.
        CocosPlay.deleteGameFiles(GAME);
        assertFalse(new File(PathConfig.getGameApkPath(GAME)).exists());
        assertFalse(new File(PathConfig.getDexOptPath() + GAME + ".dex").exists());
        assertFalse(new File(PathConfig.getLibPath(GAME)).exists());
        assertTrue(new File(gameDir + "assets").isDirectory());

        // With a null game list, clearAllGameCache only logs an error and deletes nothing.
        CocosPlay.gameInfoList = null;
        CocosPlay.clearAllGameCache();
        assertTrue(logged("Game list is empty!"));
        assertTrue(new File(gameDir).exists());

        // clearGameCache removes the whole game directory and shows a toast naming the package.
        CocosPlay.clearGameCache(GAME);
        assertFalse(new File(gameDir).exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(GAME));

        // A non-null empty list lets clearAllGameCache proceed: the temp, download, games-root and
        // resource directories are removed and the cache directory stays.
        new File(PathConfig.getDownloadDir() + "lib").mkdirs();
        CocosPlay.gameInfoList = new ArrayList<GameInfo>();
        CocosPlay.clearAllGameCache();
        for (String dir : new String[]{PathConfig.getTempDir(), PathConfig.getDownloadDir(), PathConfig.getGamesRootDir(), PathConfig.getResourceDir()}) {
            assertFalse(dir, new File(dir).exists());
        }
        assertTrue(new File(PathConfig.getCacheDir()).exists());
    }

    @Test
    public void sceneManifestPatchAndVersionInfo() throws Exception {
        final List<Boolean> downloads = new ArrayList<Boolean>();
        OnCallbackListener<Boolean> listener = new OnCallbackListener<Boolean>() {
            @Override
            public void onCallBack(Boolean data) {
                downloads.add(data);
            }
        };
        // Key "v3" matches the catalogue's scenes map, so the manifest is fetched and saved in the
        // game directory; "v2" has no entry, so the callback gets false.
        CocosPlay.downloadSceneManifest(app, GAME, "v3", 3, 1, listener);
        waitFor(() -> downloads.size() == 1);
        assertTrue(downloads.get(0));
        assertEquals("{'scenes':['a','b']}", read(PathConfig.getGameDir(GAME) + "scene_manifest.json"));
        CocosPlay.downloadSceneManifest(app, GAME, "v2", 3, 1, listener);
        waitFor(() -> downloads.size() == 2);
        assertFalse(downloads.get(1));

        // Stores the old and new version codes as JSON in the game directory.
        CocosPlay.saveScenePatchVersionInfo(GAME, 2, 3);
        String versionFile = PathConfig.getGameDir(GAME) + "scene_patch_version.json";
        JSONObject version = new JSONObject(read(versionFile));
        assertEquals(2, version.getInt("old_version_code"));
        assertEquals(3, version.getInt("new_version_code"));

        // A .patch file beside a scene file replaces that file's content. The patch file and the
        // version info file are then deleted, and the callback receives the patched file's path.
        String scene = PathConfig.getGameDir(GAME) + "assets/scenes/a.cpk";
        new File(scene).getParentFile().mkdirs();
        Files.write(new File(scene).toPath(), "old".getBytes());
        Files.write(new File(scene + ".patch").toPath(), "new".getBytes());
        final List<String> patched = new ArrayList<String>();
        CocosPlay.parseScenePatch(GAME, new OnCallbackListener<String>() {
            @Override
            public void onCallBack(String data) {
                patched.add(data);
            }
        });
        assertEquals(1, patched.size());
        assertEquals(new File(scene), new File(patched.get(0)));
        assertEquals("new", read(scene));
        assertFalse(new File(scene + ".patch").exists());
        assertFalse(new File(versionFile).exists());
    }

    @Test
    public void enterGameChannelOpensTheChannelsPage() {
        // Opens a VIEW intent on the server's channel page, with channel 7 taken from preferences.
        CocosPlay.enterGameChannel(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url() + "/channel?channel=7", intent.getDataString());
    }

    @Test
    public void failedGameInfoRequestsEndTheLoad() throws Exception {
        final int[] failures = {0};
        CocosPlay.setOnLoadingGameFailedListener(new OnLoadingGameFailedListener() {
            @Override
            public void onFailed() {
                failures[0]++;
            }
        });
        // An unknown package cannot be resolved from the catalogue. The window shown at first is
        // dismissed, the failure listener runs once and a toast is shown.
        CocosPlay.runFullGame(activity, "com.example.unknown", new ColorDrawable());
        assertTrue(DialogManager.getGameWindow().isShowing());
        waitFor(() -> failures[0] == 1);
        assertNull(DialogManager.getGameWindow());
        assertEquals("游戏加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());

        // Removing the server URL and reloading settings makes even a known game's info request
        // fail, so no activity is started.
        app.getSharedPreferences(SettingsManager.PREFERENCES, 0).edit().remove(SettingsManager.KEY_SERVER_URL).commit();
        SettingsManager.getInstance(app).load();
        CocosPlay.runFullGame(activity, GAME, new ColorDrawable());
        waitFor(() -> failures[0] == 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
