/*
 * Exercises JoyAuthenticService both as a started foreground service and as a bound
 * JoyPushService. The native core is replaced by ShadowJoySystem, and
 * ShadowJoyAuthenticService.updates counts the message loop's updates. start builds the service
 * before each test and gets its interface straight from onBind; stop destroys it after each test.
 * The tests cover the foreground notification, the loop ticking while the service runs and halting
 * after destroy, callbacks reaching registered clients only, posting and clearing notifications
 * through the shadow NotificationManager, and the reflective jniCallback.
 */
package joy.sdk;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JoyAuthenticServiceTest {

    /**
     * A static target for jniCallback that concatenates its arguments so the result shows each
     * parsed value: 5, "abc" and true give "5abctrue".
     */
    public static String probe(int i, String s, boolean b) {
        return i + s + b;
    }

    /** A client that writes down each callback it gets. */
    static class Client extends JoyPushClient.Stub {
        /**
         * A copy-on-write list, so callbacks can add entries from another thread while the test
         * reads the list.
         */
        final List<String> got = new CopyOnWriteArrayList<String>();

        public void onNewChatMessage(String s) {
            got.add("new " + s);
        }

        public void sendChatMessageCallback(String s, int i) {
            got.add("sent " + i + " " + s);
        }

        public void getServiceVersionCallback(String s) {
            got.add("version " + s);
        }

        public void updateSdkMessage(String s) {
            got.add("sdk " + s);
        }
    }

    /**
     * The controller is kept so that stop can destroy the same service instance that start
     * created.
     */
    private ServiceController<JoyAuthenticService> controller;
    private JoyPushService service;

    @Before
    public void start() {
        // The recorded calls are cleared so each test sees only the native calls its own service
        // makes.
        ShadowJoySystem.calls.clear();
        controller = Robolectric.buildService(JoyAuthenticService.class).create().startCommand(0, 1);
        // For an in-process binder, AIDL's asInterface returns the local stub, so calls on this
        // interface run directly in the service's implementation.
        service = JoyPushService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /** Runs the message loop's clock on by 100 ms steps until the loop has made more updates. */
    private static void awaitUpdates(int more) throws Exception {
        // The target is counted from the current total, so updates made before the call do not
        // count. After 100 rounds the loop gives up and the assertion fails.
        int until = ShadowJoyAuthenticService.updates.get() + more;
        for (int i = 0; i < 100 && ShadowJoyAuthenticService.updates.get() < until; i++) {
            // Each round moves the looper clock on by 100 ms. The real 20 ms sleep gives other
            // threads time to run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(ShadowJoyAuthenticService.updates.get() >= until);
    }

    @Test
    public void startRunsInTheForegroundWithAMessageLoopThatStopEnds() throws Exception {
        assertEquals(101, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(ShadowJoySystem.calls.contains("nativeStartPushService"));
        awaitUpdates(3);
        // Destroying here asks the core to stop the push service. Later, start() replaces
        // controller, so the @After method destroys the second service rather than this one.
        controller.destroy();
        assertTrue(ShadowJoySystem.calls.contains("nativeStopPushService"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        // The count is taken only after the stop has had time to settle. Another 500 ms of clock
        // must then leave it unchanged.
        int stopped = ShadowJoyAuthenticService.updates.get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        assertEquals(stopped, ShadowJoyAuthenticService.updates.get());
        start();
        awaitUpdates(3);
    }

    @Test
    public void registeredClientGetsTheCoresAnswersWithItsId() throws Exception {
        Client client = new Client();
        service.registerCallback(client);
        // The chat message with id 7 is answered through sendChatMessageCallback with that same
        // id. SendMsg produces no client callback and only reaches the core, which is why exactly
        // two entries are awaited.
        service.sendChatMessage("{\"text\":\"hi\"}", 7);
        service.getServiceVersion();
        service.SendMsg("push", "{}");
        await(() -> client.got.size() == 2);
        assertEquals("[sent 7 {\"error\":\"no push server\"}, version {\"version\":\"1.0\"}]", client.got.toString());
        awaitCall("nativeSendMsg push {}");
    }

    @Test
    public void messagesReachEveryRegisteredClientOnly() throws Exception {
        Client a = new Client();
        Client b = new Client();
        Client gone = new Client();
        service.registerCallback(a);
        service.registerCallback(b);
        service.registerCallback(gone);
        service.unregisterCallback(gone);
        // These static calls reach the clients synchronously, since the assertions follow without
        // waiting. The unregistered client gets nothing.
        JoyAuthenticService.newChatMessage("m1");
        JoyAuthenticService.updateSdkMessage("s1");
        assertEquals("[new m1, sdk s1]", a.got.toString());
        assertEquals(a.got, b.got);
        assertTrue(gone.got.isEmpty());
    }

    @Test
    public void notificationIsPostedWithItsTitleAndTextAndCleared() throws Exception {
        Context context = controller.get();
        String pkg = context.getPackageName();
        // The JSON "id" of 5 becomes the notification id used below to look it up and to clear it.
        JoyAuthenticService.createNotification("{\"pkg\":\"" + pkg + "\",\"msg\":\"Energy is full\",\"id\":5,"
                + "\"title\":\"Qinsmoon\",\"soundName\":\"\",\"clear\":false}");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(5);
        assertEquals("Qinsmoon", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy is full", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent launch = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification launches the LoadingActivity class named here.
        assertEquals("com.cyledor.cocosplay.lampstand.activity.LoadingActivity", launch.getComponent().getClassName());
        JoyAuthenticService.clearNotification(5);
        assertNull(shadowOf(manager).getNotification(5));
    }

    @Test
    public void jniCallbackCallsAStaticMethodBySignature() {
        // The argument string is split on "&&", and "1" for the Z parameter becomes true. The
        // second call resolves a probe on JoySystemTest, where the empty text after the trailing
        // "&&" gives "5[]".
        assertEquals("5abctrue", JoyAuthenticService.jniCallback("joy/sdk/JoyAuthenticServiceTest", "probe",
                "(ILjava/lang/String;Z)Ljava/lang/String;", "5&&abc&&1"));
        assertEquals("5[]", JoyAuthenticService.jniCallback("joy/sdk/JoySystemTest", "probe",
                "(ILjava/lang/String;)Ljava/lang/String;", "5&&"));
    }
}
