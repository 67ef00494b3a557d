/*
 * Starts a game and calls the static helpers that the native core uses: dialog, toast, dialing,
 * URL opening, local push, SMS, text input, recording and third-party routing. For each one it
 * checks the Android side effect or the call that comes back to the core. A second test checks the
 * max-length filter of the two edit-text types and that password text stays out of the log.
 */
package joy.sdk;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.android.internal.telephony.ISms;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import joy.JoyTestGame;
import joy.cocos2dx.lib.Cocos2dxEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The DeviceSms shadow replaces SmsManager's shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JoyPluginManagerTest.DeviceSms.class)
public class JoyPluginManagerTest {

    /** The device's SMS service, which Robolectric lacks. */
    @Implements(SmsManager.class)
    public static class DeviceSms extends ShadowSmsManager {
        @Implementation
        protected static ISms getISmsServiceOrThrow() {
            // ISms.Default is the AIDL-generated no-op implementation, so SmsManager gets a
            // service object instead of an exception.
            return new ISms.Default();
        }
    }

    @Test
    public void helpersTheCoreCallsDoWhatTheySay() throws Exception {
        Activity game = JoyTestGame.start(null);
        awaitCall("initJoy");

        JoyPluginManager.msgBox("Quit", "Sure?", "Yes", "No");
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitCall("nativeMsgboxNo");

        JoyPluginManager.showScreenTip("saved");
        await(() -> "saved".equals(ShadowToast.getTextOfLatestToast()));

        JoyPluginManager.dial("10086", 1);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        // dial starts an activity whose data is the tel: URI of the number.
        assertEquals("tel:10086", shadowOf(game).getNextStartedActivity().getDataString());
        JoyNotification.openUrl("http://127.0.0.1/news");
        // No wait is used here, so openUrl must start its VIEW activity before it returns.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());

        JoyNotification.scheduleLocalPush("daily", "Come back", "3600");
        // Only the first broadcast is read. Its action, its "cmd" extra of 2 and its "text" extra
        // are joined with "/" into one string to compare; the "3600" argument is not checked.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("joy.JoyAuthenticService/2/Come back", push.getAction() + "/" + push.getIntExtra("cmd", 0) + "/" + push.getStringExtra("text"));

        JoyPluginManager.sendSms("10086", "hello", 7);
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // Firing the sent PendingIntent with RESULT_OK makes the core receive sendSmsCallback with
        // state 1 and the handle 7 that was passed in.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(game, Activity.RESULT_OK, null);
        awaitCall("nativeExecute sendSmsCallback {\"state\":1,\"handle\":7} 0");

        JoyTextInputManager.initManager(game);
        JoyTextInputManager.createInput(42);
        // createInput(42) reports function 42 as finished with editor id 1. That id is used for
        // the calls below.
        awaitCall("OnFunctionFinished 42 1 0");
        assertTrue(JoyTextInputManager.getInputEditor(1).ex.onCheckIsTextEditor());
        JoyTextInputManager.setText(1, "abc");
        awaitCall("OnTextChangeCallback 1 abc");
        assertEquals("abc", JoyTextInputManager.getText(1));
        // two characters typed before the GL thread gets to the first
        CountDownLatch gl = new CountDownLatch(1);
        // The GL thread is blocked on the latch so that both appends happen before any text
        // callback runs. Both "abcd" and "abcde" must still be reported, so each change is
        // delivered with its own text, not only the latest one.
        JoySystem.runOnGLThread(() -> {
            try {
                gl.await();
            } catch (InterruptedException e) {
            }
        });
        JoyTextInputManager.getInputEditor(1).ex.append("d");
        JoyTextInputManager.getInputEditor(1).ex.append("e");
        gl.countDown();
        awaitCall("OnTextChangeCallback 1 abcde");
        assertTrue(ShadowJoySystem.calls.contains("OnTextChangeCallback 1 abcd"));

        JoyCapture.Singleton().startRecording("voice");
        // Starting a recording moves the singleton to RECORDING_STATE, and stopping it returns it
        // to IDLE_STATE.
        assertEquals(JoyCapture.RECORDING_STATE, JoyCapture.Singleton().getState());
        JoyCapture.Singleton().stopRecording();
        assertEquals(JoyCapture.IDLE_STATE, JoyCapture.Singleton().getState());

        final StringBuilder routed = new StringBuilder();
        // The proxy records each call's method name and arguments. The send is delivered to the
        // instance registered under the given key, and asynchronously, hence the wait.
        JoyThirdPartManager.Singleton().addThirdPart("weibo", (JoyThirdPartInstance) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {JoyThirdPartInstance.class},
                (proxy, method, args) -> routed.append(method.getName()).append(Arrays.toString(args))));
        JoyThirdPartManager.ThirdPartSend2Weibo("weibo", "hi", "me");
        await(() -> routed.length() > 0);
        assertEquals("JTP_ThirdPartSend2Weibo[hi, me]", routed.toString());
    }

    @Test
    public void maxLengthTakesEditsThatFitAndKeepsPasswordsOutOfTheLog() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // No SDK start is needed here: both editors are built directly on a bare activity.
        JoyTextInput input = new JoyTextInput(game, null);
        input.setMaxLength(4);
        Cocos2dxEditText overlay = new Cocos2dxEditText(game);
        overlay.setMaxLength(4);
        overlay.toPassword(1);
        for (EditText ex : new EditText[] {input.ex, overlay}) {
            // With max length 4 on four characters, a same-length replace is kept ("abcd" becomes
            // "axcd"), and so is a delete of two characters ("axcd" becomes "ad").
            ex.setText("abcd");
            ex.getText().replace(1, 2, "x");
            assertEquals("axcd", ex.getText().toString());
            ex.getText().delete(1, 3);
            assertEquals("ad", ex.getText().toString());
        }
        // Both editors took the text "abcd", and the overlay is a password field, so no log
        // message may contain that text.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("abcd")));
    }
}
