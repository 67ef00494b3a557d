/*
 * Before each test, starts a local game server fed a two-game JSON catalogue and points the
 * runtime's stored settings at it. It also fakes mounted external storage and a Wi-Fi network, and
 * initialises CocosPlay from a fresh activity with a temporary root. After each test it clears the
 * game-back dialog view, destroys the runtime and stops the server. Subclasses drive asynchronous
 * work with waitFor and delayed work with idleFor, both on the main looper.
 */
package com.cyledor.cocosplay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * CocosPlay initialised from an activity, with the game server's stand-in answering from a
 * catalogue of two games, on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RuntimeTestBase {
    static final String GAME = "cc.solrelor.qinsmoon.coco";
    /**
     * The first entry has scene manifest v3 and a url naming game.jar; the second has mode 0, no
     * scenes and a url naming second.jar. The urls are file names relative to the server folder.
     */
    static final String CATALOGUE = "{'channel':7,'games':["
            + "{'package':'" + GAME + "','name':'Qinsmoon','versionCode':3,'orientation':0,'mode':1,"
            + "'icon':'icon.png','url':'game.jar','scenes':{'v3':'scenes.json'}},"
            + "{'package':'com.example.second','name':'Second','versionCode':1,'orientation':1,'mode':0,'url':'second.jar'}]}";
    /** The stand-in game APK that the build makes. */
    static final File GAME_APK = new File("target/game-assets/cocosplay_game/" + GAME + ".jar");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    Activity activity;
    GameServer server;
    String root;

    @Before
    public void startRuntime() throws Exception {
        // The server folder holds the catalogue plus the APK and scene files that the first entry
        // names.
        File folder = temp.newFolder("server");
        Files.write(new File(folder, "catalogue.json").toPath(), CATALOGUE.getBytes("UTF-8"));
        Files.copy(GAME_APK.toPath(), new File(folder, "game.jar").toPath());
        Files.write(new File(folder, "scenes.json").toPath(), "{'scenes':['a','b']}".getBytes("UTF-8"));
        server = GameServer.start(new File(folder, "catalogue.json"));
        // commit writes synchronously, so the server URL and channel 7 are stored before init
        // reads them.
        app.getSharedPreferences(SettingsManager.PREFERENCES, 0).edit()
                .putString(SettingsManager.KEY_SERVER_URL, server.url()).putInt(SettingsManager.KEY_CHANNEL_ID, 7).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The root path has no trailing slash, which the path test relies on.
        root = temp.newFolder("root").getPath();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init runs last, once settings, storage and network are in place.
        CocosPlay.init(activity, "appid", root);
    }

    @After
    public void stopRuntime() {
        // Clears the view set by a test before destroying the runtime, so it does not outlive that
        // test.
        CocosPlay.setDialogViewOnGameBack(null);
        CocosPlay.destroy();
        server.stop();
    }

    /** Network of the given ConnectivityManager type, or none for -1. */
    public static void setNetwork(int type) {
        // Any negative type clears the active network; otherwise a connected network of that type
        // is installed.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Advances the main looper's clock by the given time, running tasks that fall due within it.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because server and download threads run in real time.
        // Each round drains the main looper and then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
