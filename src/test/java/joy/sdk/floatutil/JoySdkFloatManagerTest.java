/*
 * Checks the floating-window manager's rules for when a show or hide request from each source
 * opens or closes the window. It also checks SuspensionWindow's layout flags, its visibility after
 * being closed, and dragging by touch. The positions are read back from the LayoutParams the view
 * holds, and Gravity.apply turns them into an on-screen frame.
 */
package joy.sdk.floatutil;

import static joy.sdk.floatutil.JoySdkFloatManager.FROM_BACK_FORE;
import static joy.sdk.floatutil.JoySdkFloatManager.FROM_INIT;
import static joy.sdk.floatutil.JoySdkFloatManager.FROM_INTERFACE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import joy.JoyTestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoySdkFloatManagerTest {

    // each step: show or hide from a source, then whether the window is open
    private static void step(boolean show, int from, boolean open) {
        // After each request, both the open flag and the existence of the main window must agree
        // with the expected state.
        JoySdkFloatManager.showSuspension(show, false, from);
        assertEquals(open, JoySdkFloatManager.isSuspensionOpen());
        assertEquals(open, JoySdkFloatManager.getCocoMainWindow() != null);
    }

    @Test
    public void eachSourceOpensAndClosesOnlyFromItsState() throws Exception {
        JoyTestGame.start(null);
        // start leaves the window open. Hiding from FROM_INTERFACE or FROM_BACK_FORE keeps it
        // open; only the FROM_INIT hide closes it.
        step(false, FROM_INTERFACE, true);
        step(false, FROM_BACK_FORE, true);
        step(false, FROM_INIT, false);
        step(true, FROM_INIT, false);
        step(true, FROM_BACK_FORE, false);
        // Once closed by FROM_INIT, the window reopens only through FROM_INTERFACE; a FROM_INIT
        // show and a FROM_BACK_FORE show before that leave it shut.
        step(true, FROM_INTERFACE, true);
        step(true, FROM_INIT, true);
        step(false, FROM_BACK_FORE, false);
        step(true, FROM_INTERFACE, false);
        // After a FROM_BACK_FORE hide, only a FROM_BACK_FORE show opens the window again, and a
        // FROM_INTERFACE hide then closes it.
        step(true, FROM_BACK_FORE, true);
        step(false, FROM_INTERFACE, false);
    }

    /**
     * The three flags whose setting and clearing updateView is checked for, tested together as one
     * mask.
     */
    private static final int ASKED = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE
            | LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    // the params the window manager holds for the window's view
    private static LayoutParams shown(View view) {
        return (LayoutParams) view.getLayoutParams();
    }

    // a touch 20,30 inside the window, the finger at x,y on the screen
    private static void touch(SuspensionWindow win, int action, int x, int y) {
        // obtain sets both the raw and the local coordinates to x,y. offsetLocation shifts only
        // the local ones, to 20,30, so the window sees a finger 20,30 inside itself at screen
        // point x,y.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        event.offsetLocation(20 - x, 30 - y);
        win.onTouch(win.getRootView(), event);
    }

    @Test
    public void updateViewSetsOrClearsFocusTouchAndLimitsAsAsked() throws Exception {
        View view = new View(JoyTestGame.start(null));
        SuspensionWindow win = new SuspensionWindow(view, 0, 0, 100, 100, true, true);
        win.show();
        // Each of these updateView calls must leave all three flags cleared.
        win.updateView(100, 100, true, true, true);
        assertEquals(0, shown(view).flags & ASKED);
        win.updateView(0, 0, 100, 100, true, true, true, false);
        assertEquals(0, shown(view).flags & ASKED);
        win.updateView(50, 50, 100, 100, false, false, true, true);
        // Only the call with false, false, true, true must set all three flags at once; the next
        // call clears them again.
        assertEquals(ASKED, shown(view).flags & ASKED);
        win.updateView(0, 0, 100, 100, true, true, true, false);
        assertEquals(0, shown(view).flags & ASKED);
    }

    @Test
    public void aWindowTheManagerRejectsIsNotVisible() throws Exception {
        SuspensionWindow win = new SuspensionWindow(new View(JoyTestGame.start(null)));
        win.show();
        win.close();
        win.show();
        // After close, a second show must not count the window as visible.
        assertFalse(win.isVisible());
    }

    @Test
    public void aDraggedWindowStaysUnderTheFingerAndHidesWhereItIs() throws Exception {
        View view = new View(JoyTestGame.start(null));
        SuspensionWindow win = new SuspensionWindow(view, 100, 100, true, Gravity.CENTER, false);
        win.show();
        win.setVisible(false);
        win.setVisible(true);
        touch(win, MotionEvent.ACTION_DOWN, 150, 200);
        touch(win, MotionEvent.ACTION_MOVE, 200, 260);
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        LayoutParams lp = shown(view);
        Gravity.apply(lp.gravity, lp.width, lp.height,
                new Rect(0, 0, screen.widthPixels, screen.heightPixels), lp.x, lp.y, frame);
        // The finger moved to 200,260 while held 20,30 inside the window, so the 100 by 100 frame
        // starts at 200 − 20 = 180 and 260 − 30 = 230, ending at 280,330.
        assertEquals(new Rect(180, 230, 280, 330), frame);
        win.setVisible(false);
        // Hiding the window must keep the x and y it was dragged to.
        assertEquals(lp.x, shown(view).x);
        assertEquals(lp.y, shown(view).y);
    }
}
