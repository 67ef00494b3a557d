package joy.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Joy SDK's native core (not rebuilt), shadowing JoySystem's natives. It keeps
 * what initJoy gives it and then enables touch. nativeExecute answers through
 * JoySystem.callBack(index, json): login, bind and accountSwitch with a guest account made from
 * the device id it was given (coco, tkn, un), logout with that coco, pay as a billing service
 * that answers unpaid (no state), getServiceVersion with {@link #VERSION}, ServiceSendMsg with an
 * error as it has no push server, anything else, or any other call before initJoy, with an error.
 * Every call reaching the core, here or in the other shadows, is written to {@link #calls}.
 */
@Implements(JoySystem.class)
public class ShadowJoySystem {

    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    /** The core's version, as getServiceVersion gives it. */
    public static final String VERSION = "1.0";
    private static String deviceId;
    private static int touchEnable;

    public static void record(String call) {
        calls.add(call);
    }

    @Implementation
    protected static void initJoy(String appId, String channel, String appVer, String deviceId, String pkg,
                                  String sdkVersion, String pid) {
        record("initJoy " + Arrays.asList(appId, channel, appVer, deviceId, pkg, sdkVersion, pid));
        ShadowJoySystem.deviceId = deviceId;
        touchEnable = 1;
    }

    @Implementation
    protected static int nativeGetTouchEnable() {
        return touchEnable;
    }

    @Implementation
    protected static void nativeSetApkPath(String path) {
        record("nativeSetApkPath " + path);
    }

    @Implementation
    protected static void nativeSendMessageToApp(String jsonStr) {
        record("nativeSendMessageToApp " + jsonStr);
    }

    @Implementation
    protected static void nativeExecute(String call, String params, int index) {
        record("nativeExecute " + call + " " + params + " " + index);
        if (index != 0) {
            JoySystem.callBack(index, answer(call));
        }
    }

    /** The core's answer to a call; the push service's core answers through the same. */
    static String answer(String call) {
        JSONObject answer = new JSONObject();
        try {
            String coco = deviceId == null ? null : Long.toString(deviceId.hashCode() & 0xffffffffL);
            if (call.equals("getServiceVersion")) {
                answer.put("version", VERSION);
            } else if (call.equals("ServiceSendMsg")) {
                answer.put("error", "no push server");
            } else if (coco == null) {
                answer.put("error", "not initialized");
            } else if (call.equals("login") || call.equals("bind") || call.equals("accountSwitch")) {
                answer.put("coco", coco).put("tkn", UUID.randomUUID().toString()).put("un", "");
            } else if (call.equals("logout")) {
                answer.put("coco", coco);
            } else if (call.equals("pay")) {
                answer.put("paid", false);
            } else {
                answer.put("error", "unknown call " + call);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return answer.toString();
    }
}
