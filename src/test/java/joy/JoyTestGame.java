package joy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import joy.sdk.JoySystem;
import joy.sdk.ShadowJoySystem;
import joy.sdk.floatutil.JoySdkFloatManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A game activity that has initialized the Joy SDK, on a device with an ANDROID_ID. The SDK keeps
 * its state in statics, which outlive a test, so those of an earlier test are cleared first.
 */
public class JoyTestGame {

    public static Activity start(JoyCallback initCallback) throws Exception {
        reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JoyInterface.initialize(activity, initCallback);
        return activity;
    }

    /** Clears the SDK's statics and gives the device an ANDROID_ID, before a game starts. */
    public static void reset() throws Exception {
        clear(JoySystem.class, "GInstance", null);
        clear(JoySdkFloatManager.class, "_instance", null);
        clear(JoySdkFloatManager.class, "mSuspensionOpen", false);
        clear(JoySdkFloatManager.class, "mSuspensionStatus", 0);
        ShadowJoySystem.calls.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
    }

    /** Runs the main looper until the condition holds; the GL thread works on its own. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits until a call starting with the prefix has reached the native core. */
    public static void awaitCall(String prefix) throws Exception {
        await(() -> ShadowJoySystem.calls.stream().anyMatch(c -> c.startsWith(prefix)));
    }

    public static void clear(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
