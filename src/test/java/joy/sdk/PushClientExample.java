/*
 * Binds an application to JoyAuthenticService the way a game would, then registers a JoyPushClient
 * that prints every callback it receives. It then makes the native core's static calls into the
 * service and prints what each one does. The service is started by hand and its binder handed to
 * the shadow application, because bindService alone starts nothing. runFor moves the main looper's
 * clock on so that queued connection callbacks and the message loop can run. The test asserts
 * nothing; it only prints.
 */
package joy.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's push client: a game binds to the push service, registers a JoyPushClient and
 * prints what it receives; then the native core's calls into the service are made and shown.
 * Run: mvn -q test -Dtest=PushClientExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientExample {

    private final JoyPushClient client = new JoyPushClient.Stub() {
        public void onNewChatMessage(String json) {
            System.out.println("client: onNewChatMessage " + json);
        }

        public void sendChatMessageCallback(String json, int id) {
            System.out.println("client: sendChatMessageCallback " + id + " " + json);
        }

        public void getServiceVersionCallback(String json) {
            System.out.println("client: getServiceVersionCallback " + json);
        }

        public void updateSdkMessage(String json) {
            System.out.println("client: updateSdkMessage " + json);
        }
    };

    private JoyPushService push;

    /**
     * Once connected, the client is registered before the chat message with id 1 and the version
     * request go out, so their answers can reach it.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            push = JoyPushService.Stub.asInterface(binder);
            try {
                push.registerCallback(client);
                push.sendChatMessage("{\"to\":\"friend\",\"text\":\"hello\"}", 1);
                push.getServiceVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            push = null;
        }
    };

    @Test
    public void run() throws Exception {
        Application game = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(game, JoyAuthenticService.class);
        // Robolectric runs no service by itself: start this one and hand its binder to bindService.
        ServiceController<JoyAuthenticService> host = Robolectric.buildService(JoyAuthenticService.class, intent);
        JoyAuthenticService service = host.create().startCommand(0, 1).get();
        // The binder is set up before bindService, so the connection gets this running service
        // instead of a new one.
        shadowOf(game).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        System.out.println("service: foreground notification " + shadowOf(service).getLastForegroundNotificationId());

        game.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The connection callback is delivered on the main looper, so the clock must run before
        // push is set.
        runFor(500);
        System.out.println("service: message loop updates so far " + ShadowJoyAuthenticService.updates.get());

        System.out.println("core: newChatMessage and updateSdkMessage");
        JoyAuthenticService.newChatMessage("{\"from\":\"friend\",\"text\":\"hi there\"}");
        JoyAuthenticService.updateSdkMessage("{\"notice\":\"new event\"}");
        // After unregistering, the next chat message must print nothing from the client.
        push.unregisterCallback(client);
        JoyAuthenticService.newChatMessage("{\"from\":\"friend\",\"text\":\"not for an unregistered client\"}");

        JoyAuthenticService.createNotification("{\"pkg\":\"" + game.getPackageName() + "\",\"msg\":\"Energy is full\","
                + "\"id\":7,\"title\":\"Qinsmoon\",\"soundName\":\"\",\"clear\":false}");
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(7);
        System.out.println("core: createNotification posted " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opening "
                + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        JoyAuthenticService.clearNotification(7);
        System.out.println("core: clearNotification, notification 7 is gone: " + (shadowOf(manager).getNotification(7) == null));
        // The same reflective call also works on a JDK method: "255" is parsed as an int, and
        // toHexString gives "ff".
        System.out.println("core: jniCallback Integer.toHexString(255) = " + JoyAuthenticService.jniCallback(
                "java/lang/Integer", "toHexString", "(I)Ljava/lang/String;", "255"));

        game.unbindService(connection);
        host.destroy();
        // The update count is taken only after the service is destroyed and the clock has run for
        // 300 ms. The count printed after another 500 ms is expected to be zero.
        runFor(300);
        int stopped = ShadowJoyAuthenticService.updates.get();
        runFor(500);
        System.out.println("service: stopped, message loop updates after stop " + (ShadowJoyAuthenticService.updates.get() - stopped));
    }

    /** Lets the clock of the main looper and the service's message loop run on. */
    private static void runFor(int ms) throws InterruptedException {
        // Each round moves the clock on by 100 ms and sleeps 50 ms of real time. An ms of 500
        // gives five rounds, and a value that is not a multiple of 100 rounds up.
        for (int i = 0; i < ms; i += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
