/*
 * Drives the public JoyInterface calls inside a Robolectric activity and checks two things: what
 * reaches the native core, as recorded in ShadowJoySystem.calls, and how each JoyCallback is
 * answered. Before every test, initialize restarts the game through JoyTestGame.start, then waits
 * for the init answer and for the floating window to close again. Answers are stored by name in a
 * concurrent map because callbacks can arrive off the test thread. answer() polls that map through
 * JoyTestGame.await, which idles the main looper between checks.
 */
package joy;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import joy.sdk.ShadowJoySystem;
import joy.sdk.floatutil.JoySdkFloatManager;
import joy.sdk.floatutil.SuspensionWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoyInterfaceTest {

    // answer of each call, and whether the floating window was open when it came
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    /**
     * Returns a callback that stores the JSON under the given name. It also stores the floating
     * window's open flag, as "true" or "false", under name + ".window", read while the callback
     * runs. A test can then tell that the window was showing during the action even after it has
     * closed.
     */
    private JoyCallback keep(final String name) {
        return new JoyCallback() {
            public void onCallback(String json) {
                answers.put(name, json);
                answers.put(name + ".window", "" + JoySdkFloatManager.isSuspensionOpen());
            }
        };
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, idling the main looper each time, and fails with
     * "timed out" if the answer never comes. Text that is not JSON makes the JSONObject
     * constructor throw.
     */
    private JSONObject answer(String name) throws Exception {
        await(() -> answers.containsKey(name));
        return new JSONObject(answers.get(name));
    }

    @Before
    public void initialize() throws Exception {
        // The window must already be open when start returns. The init answer must carry state
        // 10004, and the last wait makes every test begin with the window shut.
        JoyTestGame.start(keep("init"));
        assertTrue(JoySdkFloatManager.isSuspensionOpen());
        assertEquals(10004, answer("init").getInt("state"));
        await(() -> !JoySdkFloatManager.isSuspensionOpen());
    }

    @Test
    public void initializeGivesTheCoreTheDevice() {
        // The device ID in this argument list is the ANDROID_ID that JoyTestGame.reset writes into
        // Settings.Secure, so the exact string depends on that reset running first.
        assertTrue(ShadowJoySystem.calls.contains("initJoy [null, null, 1.0, a1b2c3d4e5f60789, cc.solrelor.qinsmoon.coco, 1.0, null]"));
        // This flag was recorded while the init callback ran, before initialize waited for the
        // window to close.
        assertEquals("true", answers.get("init.window"));
    }

    @Test
    public void loginBindLogoutAndSwitchGetTheGuestAccount() throws Exception {
        // Login with flag 1 must reach the core as nativeExecute login {"flag":"1"} 10. awaitCall
        // matches only a prefix, so text after it is not checked.
        JoyInterface.login(keep("login"), 1);
        JSONObject login = answer("login");
        awaitCall("nativeExecute login {\"flag\":\"1\"} 10");
        // The login answer has an empty "un" but a non-empty "tkn". Bind, logout and switch must
        // each report the same "coco" as login.
        assertEquals("", login.getString("un"));
        assertFalse(login.getString("tkn").isEmpty());
        JoyInterface.bind(keep("bind"));
        assertEquals(login.getString("coco"), answer("bind").getString("coco"));
        JoyInterface.logout(keep("logout"));
        assertEquals(login.getString("coco"), answer("logout").getString("coco"));
        JoyInterface.AccountSwitch(keep("switch"));
        assertEquals(login.getString("coco"), answer("switch").getString("coco"));
    }

    @Test
    public void payIsAnsweredUnpaid() throws Exception {
        // The answer must lack a "state" key. The type argument "gold" reaches the core as
        // "goldtype", and the prefix stops before the trailing empty arguments, so those are not
        // checked.
        JoyInterface.pay(600, "gold", "Gold", 1, "order1", "", "", "", keep("pay"));
        assertFalse(answer("pay").has("state"));
        awaitCall("nativeExecute pay {\"money\":600,\"type\":\"goldtype\",\"name\":\"Gold\",\"count\":\"1\",\"ext1\":\"order1\"");
    }

    @Test
    public void sendMessageToAppReachesTheCore() throws Exception {
        JoyInterface.sendMessageToApp("{\"level\":3}");
        awaitCall("nativeSendMessageToApp {\"level\":3}");
    }

    @Test
    public void lifecycleAndPayResultPassThrough() throws Exception {
        JoyInterface.onPause();
        awaitCall("nativeOnPause");
        JoyInterface.onResume();
        awaitCall("nativeOnResume");
        // With this request code, result code 2 and the intent's "receipt" extra are passed on as
        // the text of nativePayResoult.
        JoyInterface.onActivityResult(10664321, 2, new Intent().putExtra("receipt", "{\"order\":\"o1\"}"));
        awaitCall("nativePayResoult 2 {\"order\":\"o1\"}");
    }

    @Test
    public void floatingWindowShowsWhileAnActionRunsAndDrags() throws Exception {
        JoyInterface.logout(keep("logout"));
        answer("logout");
        // The window was open while logout ran, then the test waits for it to close before
        // reopening it by hand.
        assertEquals("true", answers.get("logout.window"));
        await(() -> !JoySdkFloatManager.isSuspensionOpen());

        JoySdkFloatManager.showSuspension(true, false, JoySdkFloatManager.FROM_INTERFACE);
        SuspensionWindow win = JoySdkFloatManager.getCocoMainWindow();
        long t = SystemClock.uptimeMillis();
        // Both events carry the same timestamp, so only the coordinates differ between down and
        // move.
        win.onTouch(win.getRootView(), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        win.onTouch(win.getRootView(), MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 300, 0));
        // The reported position equals the move point less the down point: 200 − 10 = 190 and 300
        // − 10 = 290.
        assertEquals(new Point(190, 290), win.getPos());
    }
}
