package joy.sdk;

import android.content.Context;

import joy.cocos2dx.lib.Cocos2dxEditText;

/**
 * The EditText of a JoyTextInput.
 */
public class JoyEditText extends Cocos2dxEditText {

    public JoyEditText(Context context) {
        super(context);
    }
}
