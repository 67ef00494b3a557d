/*
 * Checks JoySystem's reflective jniCallback and its callback registry. jniCallback finds a static
 * method by class path, name and JNI signature, parses the "&&"-separated argument text by
 * parameter type, and returns the result as a string, or null when no method matches. The second
 * test checks that execute gives each callback an id counting up from 101, that a null callback
 * gets id 0, that one-shot callbacks fire once, and that id 1 keeps reaching the init callback.
 */
package joy.sdk;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import joy.JoyCallback;
import joy.JoyTestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoySystemTest {

    /**
     * These overloads differ only in signature, so jniCallback must choose the one its signature
     * string names.
     */
    public static String probe(int i, String s, boolean b, long j, double d) {
        return i + s + b + j + d;
    }

    public static void probe() {
    }

    public static String probe(int i, String s) {
        return i + "[" + s + "]";
    }

    @Test
    public void jniCallbackCallsAStaticMethodBySignature() {
        String cls = "joy/sdk/JoySystemTest";
        // The signature is padded with spaces, so the lookup must tolerate surrounding whitespace.
        String sig = " (ILjava/lang/String;ZJD)Ljava/lang/String; ";
        assertEquals("5abctrue72.5", JoySystem.jniCallback(cls, "probe", sig, "5&&abc&&1&&7&&2.5"));
        // "true" is accepted for a boolean as well as "1", and "0" for the double parses to 0.0.
        assertEquals("5xfalse00.0", JoySystem.jniCallback(cls, "probe", sig, "5&&x&&true&&0&&0"));
        // A void method gives the empty string, and its argument text is ignored.
        assertEquals("", JoySystem.jniCallback(cls, "probe", "()V", "ignored"));
        assertEquals("5[]", JoySystem.jniCallback(cls, "probe", "(ILjava/lang/String;)Ljava/lang/String;", "5&&"));
        // There is no probe(int), and a class that does not exist is handled the same way: both
        // return null.
        assertNull(JoySystem.jniCallback(cls, "probe", "(I)V", "1"));
        assertNull(JoySystem.jniCallback("joy/sdk/Missing", "probe", "()V", ""));
    }

    @Test
    public void oneShotCallbacksCountUpFrom101AndTheInitCallbackStays() throws Exception {
        final List<String> got = new CopyOnWriteArrayList<String>();
        JoyTestGame.start(keep(got, "init"));
        await(() -> got.size() == 1);
        // The callbacks get ids 101 and 102 in the order they are registered. A null callback is
        // sent with id 0.
        JoySystem.execute("first", "", keep(got, "a"));
        JoySystem.execute("second", "", keep(got, "b"));
        JoySystem.execute("third", "", null);
        awaitCall("nativeExecute third  0");
        await(() -> got.size() == 3);
        awaitCall("nativeExecute first  101");
        awaitCall("nativeExecute second  102");
        // Id 101 was already used by the core's answer, so "again" is dropped. Id 1 still reaches
        // the init callback, while ids 0 and 103 match nothing and are dropped.
        JoySystem.callBack(101, "again");
        JoySystem.callBack(1, "{state:1}");
        JoySystem.callBack(0, "none");
        JoySystem.callBack(103, "none");
        assertEquals("[init {state:10004}, a {\"error\":\"unknown call first\"}, "
                + "b {\"error\":\"unknown call second\"}, init {state:1}]", got.toString());
    }

    private static JoyCallback keep(final List<String> got, final String name) {
        return new JoyCallback() {
            public void onCallback(String json) {
                got.add(name + " " + json);
            }
        };
    }
}
