package joy.sdk;

import android.content.Context;
import android.widget.EditText;

/**
 * The EditText of a JoyTextInput.
 */
public class JoyEditText extends EditText {

    public JoyEditText(Context context) {
        super(context);
    }
}
