package joy.sdk.floatutil;

import static joy.sdk.floatutil.JoySdkFloatManager.FROM_BACK_FORE;
import static joy.sdk.floatutil.JoySdkFloatManager.FROM_INIT;
import static joy.sdk.floatutil.JoySdkFloatManager.FROM_INTERFACE;
import static org.junit.Assert.assertEquals;

import joy.JoyTestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoySdkFloatManagerTest {

    // each step: show or hide from a source, then whether the window is open
    private static void step(boolean show, int from, boolean open) {
        JoySdkFloatManager.showSuspension(show, false, from);
        assertEquals(open, JoySdkFloatManager.isSuspensionOpen());
        assertEquals(open, JoySdkFloatManager.getCocoMainWindow() != null);
    }

    @Test
    public void eachSourceOpensAndClosesOnlyFromItsState() throws Exception {
        JoyTestGame.start(null);
        step(false, FROM_INTERFACE, true);
        step(false, FROM_BACK_FORE, true);
        step(false, FROM_INIT, false);
        step(true, FROM_INIT, false);
        step(true, FROM_BACK_FORE, false);
        step(true, FROM_INTERFACE, true);
        step(true, FROM_INIT, true);
        step(false, FROM_BACK_FORE, false);
        step(true, FROM_INTERFACE, false);
        step(true, FROM_BACK_FORE, true);
        step(false, FROM_INTERFACE, false);
    }
}
