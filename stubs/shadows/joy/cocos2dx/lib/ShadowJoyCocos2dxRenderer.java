/*
 * Each shadowed native call adds one line to ShadowJoySystem.calls; touch records keep only the
 * pointer id and drop x and y.
 */
package joy.cocos2dx.lib;

import joy.sdk.ShadowJoySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core's renderer (not rebuilt): it draws nothing and records the size,
 * lifecycle, touch and text calls it gets.
 */
@Implements(JoyCocos2dxRenderer.class)
public class ShadowJoyCocos2dxRenderer {

    @Implementation
    protected static void nativeInit(int width, int height) {
        ShadowJoySystem.record("nativeInit " + width + "x" + height);
    }

    @Implementation
    protected static void nativeOnPause() {
        ShadowJoySystem.record("nativeOnPause");
    }

    @Implementation
    protected static void nativeOnResume() {
        ShadowJoySystem.record("nativeOnResume");
    }

    @Implementation
    protected static void nativeTouchesBegin(int id, float x, float y) {
        ShadowJoySystem.record("nativeTouchesBegin " + id);
    }

    @Implementation
    protected static void nativeTouchesEnd(int id, float x, float y) {
        ShadowJoySystem.record("nativeTouchesEnd " + id);
    }

    @Implementation
    protected static void nativeInsertText(String text) {
        ShadowJoySystem.record("nativeInsertText " + text);
    }
}
