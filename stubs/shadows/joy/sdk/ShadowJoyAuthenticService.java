package joy.sdk;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the push service's native core (not rebuilt), shadowing JoyAuthenticService's
 * natives and making its library load a no-op. It is the Joy SDK core of ShadowJoySystem: calls
 * are written to ShadowJoySystem.calls, and nativeExecute answers through
 * JoyAuthenticService.callBack(index, json) as ShadowJoySystem answers. With no push server it has
 * nothing to deliver, so the message loop's updates are only counted in {@link #updates}.
 */
@Implements(JoyAuthenticService.class)
public class ShadowJoyAuthenticService extends ShadowService {

    public static final AtomicInteger updates = new AtomicInteger();

    @Implementation
    protected static void nativeSetApkPath(String apkPath) {
        ShadowJoySystem.record("nativeSetApkPath " + apkPath);
    }

    @Implementation
    protected static void nativeSendMsg(String msg, String jsonArgs) {
        ShadowJoySystem.record("nativeSendMsg " + msg + " " + jsonArgs);
    }

    @Implementation
    protected static void nativeStartPushService() {
        ShadowJoySystem.record("nativeStartPushService");
    }

    @Implementation
    protected static void nativeStopPushService() {
        ShadowJoySystem.record("nativeStopPushService");
    }

    @Implementation
    protected static void nativeExecute(String func, String json, int callbackId) {
        ShadowJoySystem.record("nativeExecute " + func + " " + json + " " + callbackId);
        if (callbackId != 0) {
            JoyAuthenticService.callBack(callbackId, ShadowJoySystem.answer(func));
        }
    }

    @Implementation
    protected static void nativeUpdatePushInfo() {
        updates.incrementAndGet();
    }
}
