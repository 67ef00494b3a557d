package joy.sdk;

import android.text.TextUtils;

public class StringUtil {

    /**
     * The text handed back to the native core for a method's result: "" for a void method or a
     * null result, else the value's toString().
     */
    public static String object2String(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }
}
