/*
 * Takes JoyPay through init, the payment list and three kinds of pay call against the Iydpay
 * library, all inside Robolectric. It checks the activities started for a result and what
 * nativePayResoult receives once a pay screen returns.
 */
package joy.sdk;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.iydpay.iydpay_lib.Iydpay;

import joy.JoyInterface;
import joy.JoyTestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JoyPayTest {

    @Test
    public void theCoreListsAndPaysThroughIydpayAndGetsItsUnpaidAnswer() throws Exception {
        // m_pay is static and can survive an earlier test. Nulling it first lets the wait below
        // see initPay create it again.
        JoyPay.m_pay = null;
        Activity game = JoyTestGame.start(null);
        awaitCall("initJoy");
        JoyPay.initPay("app1", "u1");
        await(() -> JoyPay.m_pay != null);
        JoyPay.getPayList();
        // With no payments configured, the core receives an empty JSON array.
        awaitCall("nativeGetPaymentlist []");

        // A card JSON with a number and password becomes a serializable map in the "card" extra.
        // When both fields are empty, no "card" extra is set at all.
        JoyPay.pay("gold", "{\"cardnum\":\"12345\",\"cardpass\":\"678\"}", "", "", "", "");
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        assertEquals("{cardnum=12345, cardpass=678}", shadowOf(game).getNextStartedActivityForResult().intent
                .getSerializableExtra("card").toString());
        JoyPay.pay("gold", "{\"cardnum\":\"\",\"cardpass\":\"\"}", "", "", "", "");
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        assertNull(shadowOf(game).getNextStartedActivityForResult().intent.getSerializableExtra("card"));

        JoyPay.pay("gold", "", "", "", "", "");
        // No wait happens here, so this pay must start its activity before it returns; otherwise
        // pay would be null.
        ShadowActivity.IntentForResult pay = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Iydpay.REQUEST_CODE, pay.requestCode);
        // The real pay screen is built from the started intent, and its result code and intent are
        // fed back. The core then gets result 0 with id "gold" and paid false.
        Activity screen = Robolectric.buildActivity(Iydpay.PayActivity.class, pay.intent).setup().get();
        JoyInterface.onActivityResult(pay.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        awaitCall("nativePayResoult 0 {\"id\":\"gold\",\"paid\":false}");
        // a pay screen cancelled with no data
        JoyInterface.onActivityResult(Iydpay.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A null result intent reaches the core as the text "null".
        awaitCall("nativePayResoult 0 null");
    }
}
