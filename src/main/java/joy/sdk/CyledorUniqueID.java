package joy.sdk;

import android.content.Context;

/**
 * The device's unique id, as JoyDevice.Ckid finds it.
 */
public class CyledorUniqueID {

    public String getUniqId(Context context) {
        return JoyDevice.Ckid(context);
    }
}
