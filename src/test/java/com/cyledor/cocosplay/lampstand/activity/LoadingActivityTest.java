/*
 * Drives LoadingActivity, the app's launcher, against a local GameServer with one game in its
 * catalogue, mounted external storage and Wi-Fi. startServer sets all of this up and clears Config
 * before each test; stop tears down CocosPlay and the server afterwards. launch and waitFor
 * advance the main looper until the launcher starts its next activity. The tests cover the first
 * and a repeated launch, the back-key dialog, a version change that cleans data and applies the
 * bundled scene patch, and the three ways the loading screen closes itself.
 */
package com.cyledor.cocosplay.lampstand.activity;

import static com.cyledor.cocosplay.RuntimeTestBase.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.LoadActivity;
import com.cyledor.cocosplay.SettingsManager;
import com.cyledor.cocosplay.lampstand.Config;
import com.cyledor.cocosplay.utils.Utils;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The app's launcher on a device with external storage, Wi-Fi and the game server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * This package names the game in the catalogue, the app's folder on external storage, the game
     * folder and the jar file.
     */
    static final String GAME = "cc.solrelor.qinsmoon.coco";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    GameServer server;
    String appDir;
    String gameDir;

    @Before
    public void startServer() throws Exception {
        File folder = temp.newFolder("server");
        Files.write(new File(folder, "catalogue.json").toPath(), ("{'channel':0,'games':["
                + "{'package':'" + GAME + "','name':'Qinsmoon','versionCode':1,'orientation':0,'mode':1,'scenes':{'v3':'scenes.json'}}]}")
                .getBytes("UTF-8"));
        Files.write(new File(folder, "scenes.json").toPath(), "{'scenes':['main']}".getBytes("UTF-8"));
        server = GameServer.start(new File(folder, "catalogue.json"));
        // commit writes synchronously, so the launcher built later reads this server URL.
        app.getSharedPreferences(SettingsManager.PREFERENCES, 0).edit().putString(SettingsManager.KEY_SERVER_URL, server.url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Every media source gets a 260 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(260, 0));
        newProcess();
        // The app folder is <external storage>/<GAME>/qinsmoon/ and the game folder is
        // games/<GAME>/ below it. Both end in a slash, so file names are appended directly.
        appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + GAME + "/qinsmoon/";
        gameDir = appDir + "games/" + GAME + "/";
    }

    @After
    public void stop() {
        CocosPlay.destroy();
        server.stop();
    }

    /** Forgets what the app kept in memory, as a new process of it would. */
    static void newProcess() throws Exception {
        // Only Config's kept instance is dropped; files on disk and shared preferences survive.
        // The repeated-launch and version-change tests rely on that.
        Field config = Config.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    /**
     * Between checks it advances the main looper by 50 ms and sleeps 5 ms of real time, so
     * background threads can progress. It fails once 10 s of real time have passed.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Opens the app and waits until it starts the host activity. */
    static Intent launch(LoadingActivity[] activity) throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        activity[0] = loading;
        // peek leaves the intent queued so the get below can return it. The one-element array
        // hands the built activity back to the caller.
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        return shadowOf(loading).getNextStartedActivity();
    }

    @Test
    public void firstLaunchUnpacksThePayloadThenRunsTheGame() throws Exception {
        LoadingActivity[] loading = new LoadingActivity[1];
        Intent intent = launch(loading);
        // For this game the launcher requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, loading[0].getRequestedOrientation());
        // The jar, background and music land at the top of the game folder, and the game's own
        // assets go under assets/.
        for (String file : new String[]{GAME + ".jar", "background.jpg", "music.mp3", "assets/project.json", "assets/res/main.scene"}) {
            assertTrue(file, new File(gameDir + file).isFile());
        }
        // The native library goes to the app-wide download folder, not the game folder.
        assertTrue(new File(appDir + "download/libcocos2dcpp.so").isFile());
        assertTrue(new File(gameDir + "scene_manifest.json").isFile());
        ProgressBar bar = (ProgressBar) loading[0].findViewById(Utils.getResourceId(app, "loading_progress", "id"));
        assertEquals(100, bar.getProgress());
        assertEquals(LoadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(gameDir + GAME + ".jar", intent.getStringExtra("extra.dex.path"));
        // The host is started while the loading screen is still open; the screen finishes only
        // after two more seconds of looper time.
        assertFalse(loading[0].isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(loading[0].isFinishing());
    }

    @Test
    public void secondLaunchRunsTheGameWithoutUnpacking() throws Exception {
        LoadingActivity[] loading = new LoadingActivity[1];
        launch(loading);
        // An unpacked file is deleted before a new-process launch. An unpack on the second launch
        // would bring it back, so its absence shows the launcher went straight to the host.
        new File(gameDir + "assets/project.json").delete();
        newProcess();
        assertEquals(LoadActivity.class.getName(), launch(loading).getComponent().getClassName());
        assertFalse(new File(gameDir + "assets/project.json").exists());
    }

    @Test
    public void backKeyShowsTheDialogAndEitherButtonClosesIt() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Each pass opens a fresh dialog with the back key and closes it with one of the two
        // buttons; neither button finishes the activity.
        for (String button : new String[]{"cocosplay_dialog_btn_left", "cocosplay_dialog_btn_right"}) {
            loading.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(Utils.getResourceId(app, button, "id")).performClick();
            assertFalse(dialog.isShowing());
        }
        assertFalse(loading.isFinishing());
    }

    @Test
    public void changedVersionCleansTheGameDataAndRecordsThePatch() throws Exception {
        LoadingActivity[] loading = new LoadingActivity[1];
        launch(loading);
        // Two files are planted after the first launch; the test checks only that old.so is
        // removed.
        new File(appDir + "download/old.so").createNewFile();
        new File(gameDir + "assets/download_scene_all_completed.txt").createNewFile();
        // Raising the installed package to versionCode 2, versionName "1.1" and then forgetting
        // Config makes the next launch see a changed version.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 2;
        info.versionName = "1.1";
        newProcess();
        launch(loading);
        assertFalse(new File(appDir + "download/old.so").exists());
        // version 1 is listed as patchable: the scene patch carried by the app is applied, and its version info used up
        String scene = new String(Files.readAllBytes(new File(gameDir + "assets/res/main.scene").toPath()), "UTF-8");
        assertTrue(scene, scene.startsWith("Stand-in for a patched scene"));
        assertFalse(new File(gameDir + "scene_patch_version.json").exists());
    }

    @Test
    public void downloadCancelLoadFailureAndGameExitCloseTheLoadingScreen() throws Exception {
        // On mobile data, a dialog with a left button appears. Pressing that button cancels and
        // finishes the activity at once.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        LoadingActivity cancelled = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        int left = Utils.getResourceId(app, "cocosplay_dialog_btn_left", "id");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(left) != null);
        assertFalse(cancelled.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(left).performClick();
        assertTrue(cancelled.isFinishing());

        // With setNetwork(-1), the launch fails and the launcher finishes on its own within
        // waitFor's time limit.
        setNetwork(-1);
        LoadingActivity failed = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(() -> failed.isFinishing());

        LoadingActivity exited = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The game-exit listener registered with CocosPlay finishes the loading screen
        // immediately.
        CocosPlay.getOnGameExitListener().onGameExit();
        assertTrue(exited.isFinishing());
    }
}
