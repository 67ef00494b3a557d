/*
 * Exercises the Coco user and IAP plug-ins under Robolectric through the example Game activity and
 * the shadowed Joy SDK. Each test drives login, logout, the user centre, the forum or pay. It then
 * waits on the result strings that UserWrapper and IAPWrapper collect and counts the calls that
 * ShadowJoySystem records. reset() runs first because that state lives in statics, and tests that
 * need the SDK start the game and wait for its initJoy call.
 */
package org.cocos2dx.plugin;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import example.GameExample.Game;

import java.util.Arrays;
import java.util.Hashtable;

import joy.JoyTestGame;
import joy.sdk.ShadowJoySystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CocoPluginsTest {

    /** The plug-ins keep their flags and user in statics, which outlive a test. */
    @Before
    public void reset() throws Exception {
        JoyTestGame.reset();
        // Flags go back to false and the user fields to null, so no test inherits an init or a
        // login from an earlier one.
        for (String flag : new String[] {"isInited", "isCalled", "isLogining", "mLogined"}) {
            JoyTestGame.clear(CocoWrapper.class, flag, false);
        }
        for (String user : new String[] {"coco", "token", "un"}) {
            JoyTestGame.clear(CocoWrapper.class, user, null);
        }
        // The tests compare these static lists whole, so each must start empty.
        UserWrapper.results.clear();
        IAPWrapper.results.clear();
    }

    private static Game startGame() throws Exception {
        // setup() takes the activity through create, start and resume; awaiting initJoy means the
        // SDK has been asked to initialise before any plug-in call.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        awaitCall("initJoy");
        return game;
    }

    private static void awaitResult(String result) throws Exception {
        // Passes once either list holds the string; each test's list assertion checks the order.
        await(() -> UserWrapper.results.contains(result) || IAPWrapper.results.contains(result));
    }

    private static long calls(String prefix) {
        // Matches by prefix, so "nativeExecute login" counts every login command whatever follows
        // it.
        return ShadowJoySystem.calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void loginFailsUntilAGameThatIsCocoInitHasConfiguredThePlugin() throws Exception {
        UserCoco user = new UserCoco(Robolectric.buildActivity(Activity.class).setup().get());
        user.login();
        user.configDeveloperInfo(new Hashtable<String, String>());
        await(() -> true);
        // Configuring the plug-in on a plain Activity does not help: this login also ends in "1
        // SDK init failed", and only the Game's own plug-in logs in.
        user.login();
        startGame().user.login();
        awaitResult("0 Login Succeed");
        assertEquals(Arrays.asList("1 SDK init failed", "1 SDK init failed", "0 Login Succeed"), UserWrapper.results);
    }

    @Test
    public void loginGivesAGuestSessionWhichLogoutEndsAndRepeatsAreIgnored() throws Exception {
        Game game = startGame();
        // This logout comes before any login and adds no result or SDK call. The repeated login
        // below sends no second login command, so both counts end at 1.
        game.user.logout();
        game.user.login();
        game.user.login();
        awaitResult("0 Login Succeed");
        assertFalse(game.user.getSessionID().isEmpty());
        // The session user is a guest: the 游客 prefix followed by currentUserName().
        assertEquals("游客" + game.user.currentUserName(), CocoWrapper.getUserName());
        game.user.logout();
        awaitResult("2 userLogout");
        assertFalse(game.user.isLogined());
        assertEquals(1, calls("nativeExecute login"));
        assertEquals(1, calls("nativeExecute logout"));
        assertEquals(Arrays.asList("0 Login Succeed", "2 userLogout"), UserWrapper.results);
    }

    @Test
    public void userCentreShowsTheUserAndItsExitButtonSwitchesTheAccount() throws Exception {
        Game game = startGame();
        game.user.login();
        awaitResult("0 Login Succeed");
        game.user.showCenter();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog centre = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户名：游客" + game.user.currentUserName(), shadowOf(centre).getMessage().toString());
        // The positive button switches the account, giving "2 User Logout" (spelled unlike the "2
        // userLogout" of a plain logout) and then "0 switchAccount Login Succeed".
        centre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult("0 switchAccount Login Succeed");
        assertEquals(Arrays.asList("0 Login Succeed", "2 User Logout", "0 switchAccount Login Succeed"),
                UserWrapper.results);
    }

    @Test
    public void forumShowsANoticeWithoutAnUrlAndOpensTheUrlOtherwise() throws Exception {
        Game game = startGame();
        game.user.showFourm(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("论坛暂未开放！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With a URL the ACTION_VIEW intent has already been started when the call returns, so no
        // wait is needed.
        game.user.showFourm("http://127.0.0.1/forum");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/forum", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void payStartsOnlyWhenLoggedInAndWithAWholePriceAndIsAnsweredUnpaid() throws Exception {
        Game game = startGame();
        game.buy("order-0", "gold", "600");
        game.user.login();
        awaitResult("0 Login Succeed");
        // order-0 (before login) and order-1 (price "6.00", not whole) both stop before the SDK,
        // yet the list holds a single "1 unknow error".
        game.buy("order-1", "gold", "6.00");
        awaitResult("1 unknow error");
        game.buy("order-2", "gold", "600");
        awaitResult("1 pay failed");
        assertEquals(Arrays.asList("1 unknow error", "4 pay start", "1 pay failed"), IAPWrapper.results);
        assertEquals(1, calls("nativeExecute pay"));
        // The one pay command carries money as the number 600 parsed from "600", count "1" and the
        // order id as ext1.
        awaitCall("nativeExecute pay {\"money\":600,\"type\":\"type\",\"name\":\"gold\",\"count\":\"1\",\"ext1\":\"order-2\"");
    }
}
