/*
 * Hands out one lazily created masking instance that every getInstance caller shares.
 */
package joy.sdk;

import android.text.method.PasswordTransformationMethod;

/**
 * Shared password masking for the SDK's text inputs.
 */
public class MPasswordTransformationMethod extends PasswordTransformationMethod {

    private static MPasswordTransformationMethod sInstance;

    public static MPasswordTransformationMethod getInstance() {
        // Built on the first call; later calls return that same object.
        if (sInstance == null) {
            sInstance = new MPasswordTransformationMethod();
        }
        return sInstance;
    }
}
