package joy.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (not rebuilt): records the pay results and payment lists it gets.
 */
@Implements(JoyPay.class)
public class ShadowJoyPay {

    @Implementation
    protected static void nativePayResoult(int handle, String data) {
        ShadowJoySystem.record("nativePayResoult " + handle + " " + data);
    }

    @Implementation
    protected static void nativeGetPaymentlist(String list) {
        ShadowJoySystem.record("nativeGetPaymentlist " + list);
    }

    @Implementation
    protected static void nativeGetPaymentlistFail() {
        ShadowJoySystem.record("nativeGetPaymentlistFail");
    }
}
