/*
 * Checks Utils.matchSuperClassName against a local class hierarchy whose bases carry the simple
 * names Cocos2dxActivity and FragmentActivity. A game class must map to its matching ancestor's
 * simple name, even when that ancestor is two levels up. A class that is itself a base, or one
 * that cannot be loaded, gives "".
 */
package com.cyledor.cocosplay.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * These nested classes supply the simple names the matcher compares, so no engine or
     * support-library class is needed.
     */
    public static class Cocos2dxActivity extends Activity {
    }

    public static class FragmentActivity extends Activity {
    }

    public static class CocosGame extends Cocos2dxActivity {
    }

    public static class FragmentGame extends FragmentActivity {
    }

    public static class LateFragmentGame extends FragmentGame {
    }

    @Test
    public void superClassChoosesTheHostActivity() {
        ClassLoader loader = getClass().getClassLoader();
        assertEquals("Cocos2dxActivity", Utils.matchSuperClassName(CocosGame.class.getName(), loader));
        assertEquals("FragmentActivity", Utils.matchSuperClassName(LateFragmentGame.class.getName(), loader));
        assertEquals("", Utils.matchSuperClassName(Cocos2dxActivity.class.getName(), loader));
        assertEquals("", Utils.matchSuperClassName("no.such.Game", loader));
    }
}
