/*
 * Runs the whole launch path and reports it on standard output. It writes a one-game catalogue and
 * scene list, starts GameServer on them and stores the server's URL in the settings preferences.
 * It then fakes mounted external storage and Wi-Fi and sets up LoadingActivity. A polling loop
 * advances the main looper until the loading screen starts its next activity, printing progress,
 * the scene manifest and the running game info as each first appears. The started intent is then
 * built as the host activity, and both screens are saved as PNG files.
 */
package com.cyledor.cocosplay.lampstand;

import static com.cyledor.cocosplay.RuntimeTestBase.setNetwork;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.PathConfig;
import com.cyledor.cocosplay.SettingsManager;
import com.cyledor.cocosplay.lampstand.activity.LoadingActivity;
import com.cyledor.cocosplay.utils.GameInfo;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * Opens the app as a user does, on a device with external storage and Wi-Fi: the game server's
 * stand-in answers on the loopback address, LoadingActivity (the launcher) unpacks the game
 * carried in the app and runs it in the host activity. Prints each step and saves the screens as
 * target/loading-screen.png and target/game-screen.png. Run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This path is relative to the working directory, so the server files sit under target
        // next to the saved screens.
        File folder = new File("target/game-server");
        folder.mkdirs();
        // The JSON uses single quotes. The one catalogue entry carries the app's own package and
        // versionCode 1, and points its v3 scenes at scenes.json, which lists the single scene
        // "main".
        Files.write(new File(folder, "catalogue.json").toPath(), ("{'channel':0,'games':["
                + "{'package':'" + app.getPackageName() + "','name':'Qinsmoon','versionCode':1,'orientation':0,'mode':1,"
                + "'scenes':{'v3':'scenes.json'}}]}").getBytes("UTF-8"));
        Files.write(new File(folder, "scenes.json").toPath(), "{'scenes':['main']}".getBytes("UTF-8"));
        GameServer server = GameServer.start(new File(folder, "catalogue.json"));
        System.out.println("game server stand-in at " + server.url());
        // The URL is committed before LoadingActivity is built, so the app contacts this local
        // server.
        app.getSharedPreferences(SettingsManager.PREFERENCES, 0).edit().putString(SettingsManager.KEY_SERVER_URL, server.url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Robolectric's MediaPlayer needs media info for each data source; this gives every source
        // a 260 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(260, 0));

        System.out.println("opening the app: LoadingActivity");
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity activity = loading.get();
        // When the loading screen requests landscape, the test adds the land qualifier and pushes
        // a configuration change, so the screen it later saves is laid out in landscape.
        boolean landscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        System.out.println("orientation from the background picture: " + (landscape ? "landscape" : "portrait"));
        if (landscape) {
            RuntimeEnvironment.setQualifiers("+land");
            loading.configurationChange(app.getResources().getConfiguration());
        }
        ProgressBar bar = (ProgressBar) activity.findViewById(app.getResources().getIdentifier("loading_progress", "id", app.getPackageName()));
        // The game directory string is used with the file name appended directly, with no
        // separator added.
        File manifest = new File(PathConfig.getGameDir(app.getPackageName()) + "scene_manifest.json");
        boolean manifestSeen = false;
        // -1 never matches a real progress value, so the first visible reading is printed even
        // when it is 0.
        int progress = -1;
        GameInfo info = null;
        Intent host = null;
        // The loop gives up after 30 s of wall time. Each pass advances the main looper by 1 ms
        // and also sleeps 1 ms of real time, so background unpacking threads get to run.
        long end = System.currentTimeMillis() + 30000;
        while (host == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
            // Only changes in progress are printed. When progress reaches 100, the loading screen
            // is captured and the files under the CocosPlay root are listed, once.
            if (bar.getVisibility() == View.VISIBLE && bar.getProgress() != progress) {
                progress = bar.getProgress();
                System.out.println("unpacking: " + progress + "%");
                if (progress == 100) {
                    save(activity, "target/loading-screen.png");
                    listFiles(CocosPlay.getRootPath());
                }
            }
            // manifestSeen and the null check on info each let their message print only the first
            // time.
            if (!manifestSeen && manifest.exists()) {
                manifestSeen = true;
                System.out.println("scene manifest saved: " + manifest.getPath().substring(CocosPlay.getRootPath().length()));
            }
            if (info == null && CocosPlay.getRunningGameInfo() != null) {
                info = CocosPlay.getRunningGameInfo();
                System.out.println("game info: " + info.mPackageName + " \"" + info.mGameName + "\" versionCode " + info.mGameVersionCode);
            }
            // getNextStartedActivity removes the intent from the queue, and a non-null result ends
            // the loop.
            host = shadowOf(activity).getNextStartedActivity();
        }
        if (host == null) {
            throw new AssertionError("the game did not start");
        }
        System.out.println("host activity starting: " + host.getComponent().getClassName() + " with "
                + host.getStringExtra("extra.dex.path").substring(CocosPlay.getRootPath().length()));
        // Builds whichever activity class the intent names and passes the intent itself, so the
        // host sees the extras LoadingActivity put there.
        Activity game = Robolectric.buildActivity(Class.forName(host.getComponent().getClassName()).asSubclass(Activity.class), host)
                .setup().get();
        // Echoes what was logged under the cocosplay tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocosplay")) {
            System.out.println("host: " + item.msg);
        }
        save(game, "target/game-screen.png");
        // Two more seconds of looper time pass before the check; LoadingActivityTest expects the
        // loading screen to be finishing after that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        System.out.println("loading screen finished: " + activity.isFinishing());
        server.stop();
    }

    /**
     * Files.walk descends recursively; only regular files are printed, each relative to root. The
     * try block closes the stream, which holds directories open while it walks.
     */
    private static void listFiles(String root) throws Exception {
        System.out.println("files under " + root + ":");
        try (Stream<Path> files = Files.walk(Paths.get(root))) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + Paths.get(root).relativize(f)));
        }
    }

    /**
     * Draws the decor view at its current size into an ARGB_8888 bitmap and writes it as PNG. The
     * view must already be laid out, because a width or height of 0 makes createBitmap throw.
     */
    private static void save(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file);
    }
}
