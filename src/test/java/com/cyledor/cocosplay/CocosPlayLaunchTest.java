/*
 * Exercises the game launch flow against the runtime that the base class sets up. Each test
 * installs or downloads the game and starts it through one of the CocosPlay run methods. It then
 * idles the main looper until an activity start is recorded and checks the launch intent's extras.
 * Network type, pause state and dialog button clicks steer which branch the launcher takes. Timed
 * looper idling checks delayed behaviour, such as finishing the caller or reporting a failed load.
 */
package com.cyledor.cocosplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.callback.OnGameExitListener;
import com.cyledor.cocosplay.callback.OnLoadingGameFailedListener;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.GameInfo;
import com.cyledor.cocosplay.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CocosPlayLaunchTest extends RuntimeTestBase {

    /**
     * Puts the build's game APK where the path config expects it, so the launcher finds a local
     * copy and does not download one. mkdirs must come first because Files.copy does not create
     * parent directories, and the copy throws if the target already exists, so call this at most
     * once per test.
     */
    private void installGame() throws Exception {
        new File(PathConfig.getGameDir(GAME)).mkdirs();
        Files.copy(GAME_APK.toPath(), new File(PathConfig.getGameApkPath(GAME)).toPath());
    }

    /**
     * Polls until a start is recorded, then consumes it with getNextStartedActivity, so a later
     * call in the same test sees only the next launch.
     */
    private Intent waitForLaunch() throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Dialog layout ids are looked up by resource name at runtime through Utils.getResourceId, so
     * the button is found by name and then clicked.
     */
    private static void click(Dialog dialog, String button) {
        dialog.findViewById(Utils.getResourceId(dialog.getContext(), button, "id")).performClick();
    }

    @Test
    public void standAloneGameRunsInTheHostActivityAndEndsTheCaller() throws Exception {
        installGame();
        CocosPlay.runStandAloneGame(activity, GAME, new ColorDrawable(0xff3366cc));
        // The game window is already showing when the run call returns, before any looper idling.
        assertTrue(DialogManager.getGameWindow().isShowing());
        Intent intent = waitForLaunch();
        assertEquals(LoadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PathConfig.getGameApkPath(GAME), intent.getStringExtra("extra.dex.path"));
        assertEquals("Qinsmoon", intent.getStringExtra("extra.game.name"));
        // Stand-alone runs put mode 1 in the intent, while the demo run below puts 0.
        assertEquals(1, intent.getIntExtra("extra.game.mode", -1));
        // By the time the launch is recorded, the game window has been dismissed and the reference
        // cleared.
        assertNull(DialogManager.getGameWindow());
        assertTrue(new File(PathConfig.getBackgroundImagePath(GAME)).exists());
        // The caller is finished only after a delay: it is still running right after the launch
        // and is finishing once 2000 ms of main-looper time have passed.
        assertFalse(activity.isFinishing());
        idleFor(2000);
        assertTrue(activity.isFinishing());
        // Waits for the server's third recorded event, which must be the start report.
        waitFor(() -> server.events().size() == 3);
        assertEquals("game_started", server.events().get(2).getString("event"));
    }

    @Test
    public void demoGameTextsReachTheGameIntent() throws Exception {
        installGame();
        // The listener's dialog texts are copied into the intent extras; the exit and next-step
        // callbacks are left empty because this test only checks the intent.
        CocosPlay.runDemoGame(activity, GAME, new ColorDrawable(), new CocosPlay.DemoGameEndedListener() {
            @Override
            public String getDialogBtnText() {
                return "Buy";
            }

            @Override
            public String getDialogContent() {
                return "The demo has ended";
            }

            @Override
            public void onGameExit() {
            }

            @Override
            public void onNextStep(String str) {
            }
        });
        Intent intent = waitForLaunch();
        assertEquals(0, intent.getIntExtra("extra.game.mode", -1));
        assertEquals("The demo has ended", intent.getStringExtra("extra.demo.ended.dialog.content"));
        assertEquals("Buy", intent.getStringExtra("extra.demo.ended.dialog.btn.text"));
        idleFor(2000);
        // Unlike the stand-alone run, a demo launch leaves the calling activity running after the
        // same 2000 ms.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void runGameToastsWithoutGameAndDownloadsAMissingApk() throws Exception {
        // A null game is answered with a toast, not an exception.
        CocosPlay.runGame(null);
        assertEquals("Could not find the game!", ShadowToast.getTextOfLatestToast());

        final List<GameInfo> games = new ArrayList<GameInfo>();
        // Asks for one entry starting at index 0, which is the first catalogue entry, the package
        // GAME.
        CocosPlay.requestGameInfoList(0, 1, new CocosPlay.RequestGameInfoListListener() {
            @Override
            public void onFailureOfRequestGameInfoList() {
            }

            @Override
            public void onSuccessOfRequestGameInfoList(List<GameInfo> list) {
                games.addAll(list);
            }
        });
        waitFor(() -> !games.isEmpty());
        // Nothing was installed in this test, so the runtime has to download the APK from the
        // server before launching; the length comparison shows the whole file arrived.
        CocosPlay.runGame(games.get(0));
        Intent intent = waitForLaunch();
        assertEquals(LoadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GAME_APK.length(), new File(PathConfig.getGameApkPath(GAME)).length());
    }

    @Test
    public void runGameLaunchesAfterAnInitWithTheApplication() throws Exception {
        // Re-initialises with the Application and clears currentActivity, so the launch has only
        // the application context to start from.
        CocosPlay.destroy();
        CocosPlay.currentActivity = null;
        CocosPlay.init(app, "appid", root);
        installGame();
        GameInfo game = new GameInfo();
        game.mPackageName = GAME;
        game.mGameMode = GameModeEnum.FULL_FOR_2X;
        CocosPlay.runGame(game);
        // With no activity, the start is recorded on the application, and it happens before
        // runGame returns.
        assertEquals(LoadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mobileNetworkAsksFirstAndNoNetworkFailsAfterThreeSeconds() throws Exception {
        installGame();
        // Index 0 counts download cancels and index 1 counts load failures.
        final int[] ends = {0, 0};
        CocosPlay.setOnDownloadCancelListener(new OnDownloadCancelListener() {
            @Override
            public void onCancel() {
                ends[0]++;
            }
        });
        CocosPlay.setOnLoadingGameFailedListener(new OnLoadingGameFailedListener() {
            @Override
            public void onFailed() {
                ends[1]++;
            }
        });
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network, the run first shows a confirmation dialog whose content text is
        // checked below.
        CocosPlay.runFullGame(activity, GAME, new ColorDrawable());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = (TextView) dialog.findViewById(Utils.getResourceId(app, "cocosplay_dialog_content", "id"));
        assertEquals("当前是移动网络，继续下载将消耗流量，是否继续？", text.getText().toString());
        // The left button cancels: the cancel listener runs once and the game window is gone.
        click(dialog, "cocosplay_dialog_btn_left");
        assertEquals(1, ends[0]);
        assertNull(DialogManager.getGameWindow());

        CocosPlay.runFullGame(activity, GAME, new ColorDrawable());
        // The right button accepts, and the launch intent carries the flag that permits
        // downloading over the mobile network.
        click(ShadowDialog.getLatestDialog(), "cocosplay_dialog_btn_right");
        assertTrue(waitForLaunch().getBooleanExtra("extra.download.in.mobilenetwork", false));

        // With no active network, the failure is delayed: nothing has fired at 2900 ms, and at
        // 3000 ms the listener runs once, a toast appears and the window is cleared.
        setNetwork(-1);
        CocosPlay.runFullGame(activity, GAME, new ColorDrawable());
        idleFor(2900);
        assertEquals(0, ends[1]);
        idleFor(100);
        assertEquals(1, ends[1]);
        assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(DialogManager.getGameWindow());
    }

    @Test
    public void launchWhilePausedWaitsForResume() throws Exception {
        installGame();
        // While paused, the run prepares the game intent but holds back starting it; resume starts
        // it before returning.
        CocosPlay.pause();
        CocosPlay.runFullGame(activity, GAME, new ColorDrawable());
        waitFor(() -> CocosPlay.getGameIntent() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        CocosPlay.resume();
        assertEquals(LoadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeGameWindowsAndTheDialogOnGameBack() throws Exception {
        installGame();
        final int[] exits = {0};
        CocosPlay.setOnGameExitListener(new OnGameExitListener() {
            @Override
            public void onGameExit() {
                exits[0]++;
            }
        });
        CocosPlay.runFullGame(activity, GAME, new ColorDrawable());
        // Builds the host activity from the recorded launch intent, so the test can drive its
        // lifecycle.
        ActivityController<LoadActivity> game = Robolectric.buildActivity(LoadActivity.class, waitForLaunch()).setup();

        // The host registers itself as the current activity during setup.
        assertSame(game.get(), CocosPlay.getActivity());
        CocosPlay.setDialogViewOnGameBack(new TextView(game.get()));
        // Back press shows the view set just before in a dialog, and closeDialogOnGameBack hides
        // that dialog again.
        game.get().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CocosPlay.closeDialogOnGameBack();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A mobile-network run for the second package leaves both the game window and the
        // confirmation dialog open; closeAllWindows has to hide both.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        CocosPlay.runFullGame(activity, "com.example.second", new ColorDrawable());
        GameWindow window = DialogManager.getGameWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CocosPlay.closeAllWindows();
        assertFalse(window.isShowing());
        assertFalse(dialog.isShowing());

        // closeGame only finishes the host; the exit listener runs once the host is actually
        // destroyed.
        CocosPlay.closeGame();
        assertTrue(game.get().isFinishing());
        assertEquals(0, exits[0]);
        game.pause().stop().destroy();
        assertEquals(1, exits[0]);
    }
}
