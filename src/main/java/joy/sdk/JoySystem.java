/*
 * Bridges an Android activity to a native SDK layer drawn on a Cocos2dx GL surface. A lazily
 * created singleton holds the activity, the surface and a table of callbacks, and static methods
 * expose it. init, reached through initJoySystem or initFloatJoySystem, reads manifest meta-data
 * and package, version and device data, creates plugin and third-party managers, and builds the
 * surface either in the activity window or inside a floating FrameLayout. initCore later hands the
 * collected data to native code. execute and the message and log calls are queued onto the GL
 * thread, and callBack delivers results to a JoyCallback by id.
 */
package joy.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.punchbox.hound.Hound;

import java.lang.reflect.Method;
import java.util.HashMap;

import joy.JoyCallback;
import joy.cocos2dx.lib.Cocos2dxEditText;
import joy.cocos2dx.lib.Cocos2dxGLSurfaceView;
import joy.cocos2dx.lib.Cocos2dxHelper;
import joy.cocos2dx.lib.JoyCocos2dxRenderer;
import joy.sdk.floatutil.JoySdkFloatManager;

public class JoySystem {

    public static String RESOURCE_CACHE_FOLDER = "JoyUCResource/";
    public static String RESOURCE_LIST_FILE = "JoyResource.lst";
    public static String RESOUCE_PAK_FILE = "joyucres.pak";
    private static boolean hasCache = false;
    private static String cachePath = "";
    public static final String SEMICOLON = ";";
    public static final String RIGHT_BRACKET = ")";

    /**
     * Manifest meta-data keys read through JoyUtil.getMetaDataValue: the aid and cid keys in init,
     * the pid key only when initCore runs.
     */
    private static String META_DATA_AID = "coco_aid";
    private static String META_DATA_CID = "coco_cid";
    private static String META_DATA_PID = "coco_pid";
    /**
     * Created on first use by Instance(); every static method goes through Instance() except
     * requestRedraw and requestUpdate, which read this field directly.
     */
    private static JoySystem GInstance = null;

    /**
     * Set as the last step of init; it makes any later init a no-op and gates the lifecycle
     * methods.
     */
    private boolean m_init = false;
    private String m_appId;
    private JoyPluginManager m_JoyManager = null;
    private Activity m_activity = null;
    private Cocos2dxGLSurfaceView m_view = null;
    /**
     * Next id for callbacks registered by coreExecute. It starts at 101, so those ids never
     * collide with id 1, the init callback, and coreCallback can tell one-shot ids (above 100)
     * from the persistent one.
     */
    private int m_callbackIndex = 101;
    /**
     * Id-to-callback table; it is created in init, so execute with a callback and callBack both
     * require init to have run.
     */
    private HashMap<Integer, JoyCallback> m_callbacks;
    private JoyThirdPartManager m_JoyThirdPartManager = null;
    private String m_channel;
    private String m_gameVersion;
    private String m_deviceId;
    private String m_houndVersion;
    private String m_pkgName;

    /**
     * Set only by initFloatSurface; stays null in the plain mode.
     */
    private FrameLayout m_FloatView = null;

    native static private void initJoy(String appId, String channel, String appVer, String deviceId, String pkg,
                                       String SDKversion, String pid);

    native static public String joyEncodeString(String jsonStr);

    native static public int nativeGetTouchEnable();

    native static private void nativeSendMessageToApp(String jsonStr);

    /**
     * index is the callback id handed to native code; 0 means no callback was registered.
     */
    native static private void nativeExecute(String call, String params, int index);

    native static private void nativeApparkCocoInsertNewLog(String key, String eventList);

    native private static void nativeSetApkPath(String path);

    public JoySystem() {
        // Every path to the singleton runs this constructor once, so JoyFileUtils.Instance() is
        // called before any SDK work starts.
        JoyFileUtils.Instance();
        String minorVersion = JoyFileUtils.nativeGetMinorVersion();
        Log.d("nativeGetMinorVersion", "nativeGetMinorVersion " + minorVersion);
    }

    /**
     * Lazy singleton: the first call constructs JoySystem, and later calls return the same object.
     */
    private static JoySystem Instance() {
        if (GInstance == null)
            GInstance = new JoySystem();
        return GInstance;
    }

    @SuppressLint("UseSparseArrays")
    private void init(final Activity context, final JoyCallback callback, boolean isFloat) {
        // Repeated init calls, including a float init after a plain one, return here and keep the
        // first activity, callback and surface.
        if (m_init) {
            return;
        }

        // Hound is initialized before Hound.getDeviceId and getSDKVersion are read below.
        Hound.init(context);
        JoyNetMessageDistribute.nativeSetJniEnv();
        m_activity = context;
        m_appId = JoyUtil.getMetaDataValue(m_activity, META_DATA_AID);
        m_channel = JoyUtil.getMetaDataValue(m_activity, META_DATA_CID);
        m_callbacks = new HashMap<Integer, JoyCallback>();

        m_pkgName = context.getPackageName();
        if (callback != null) {
            // The init callback is stored under the fixed id 1, which coreCallback never removes,
            // so it can receive any number of results.
            m_callbacks.put(1, callback);
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            m_gameVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        m_deviceId = Hound.getDeviceId(context);
        m_houndVersion = Hound.getSDKVersion();
        m_JoyManager = new JoyPluginManager(context, true);

        String payService = context.getPackageName();
        // The pay service name is the package name plus ".iydpay"; for example, com.example.game
        // becomes com.example.game.iydpay.
        payService += ".iydpay";
        JoyPay.setPayService(payService);

        ApplicationInfo ai = context.getApplicationInfo();
        String apkPath = ai.sourceDir;
        // The installed APK path (ApplicationInfo.sourceDir) is handed to native code before the
        // GL surface is built.
        nativeSetApkPath(apkPath);
        if (isFloat) {
            initFloatSurface();
        } else {
            initSurface();
        }
        Log.d("AppTest", "rex@@@_ begin");
        m_JoyThirdPartManager = new JoyThirdPartManager();
        Log.d("AppTest", "rex@@@_ begin112211");
        // Set only after the managers and the surface exist. If anything above throws, m_init
        // stays false and a later init runs again from the start.
        m_init = true;
    }



    /**
     * Finds Hound.getDeviceId by name and returns "" instead of throwing when the class or method
     * is missing or the call fails; the Class object is passed as the receiver, which invoke
     * ignores for a static method.
     */
    private String reflectGetDeviceId(Context context) {
        String deviceId = "";
        try {
            Class clazz = Class.forName("com.punchbox.hound.Hound");
            Method getDeviceIdMethod = clazz.getMethod("getDeviceId", Context.class);
            deviceId = (String) getDeviceIdMethod.invoke(clazz, context);
        } catch (Exception e) {
        }
        return deviceId;
    }

    public static View getJoySdkFloatView() {
        // Returns null unless the float mode was initialized. The layout is not attached to any
        // window here, so it shows only once a caller adds it to a view hierarchy.
        return Instance().m_FloatView;
    }

    private void initFloatSurface() {
        // Builds the same GL view and text field as initSurface, but places them in a new
        // FrameLayout kept in m_FloatView instead of adding them to the activity window.
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(m_activity);

        Cocos2dxHelper.init(m_activity, null);

        m_view = view;

        // Z-order on top, a translucent surface format and an RGBA 8888 config with a 16-bit depth
        // buffer and no stencil let the GL content draw over the activity with transparency.
        view.setZOrderOnTop(true);

        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        view.setCocos2dxRenderer(new JoyCocos2dxRenderer());

        // Frames are drawn only when a render is requested, for example through requestRedraw, not
        // continuously.
        view.setRenderMode(Cocos2dxGLSurfaceView.RENDERMODE_WHEN_DIRTY);

        Cocos2dxEditText edittext = new Cocos2dxEditText(m_activity);

        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        edittext.setLayoutParams(edittext_layout_params);

        // The text field is attached to the view for keyboard input and added beside it in the
        // same layout.
        view.setCocos2dxEditText(edittext);

        m_FloatView = new FrameLayout(m_activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        m_FloatView.addView(m_view, params);
        m_FloatView.addView(edittext, params);
    }

    private void initSurface() {
        // Plain variant: both views are added straight to the activity window at wrap-content
        // size.
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(m_activity);

        Cocos2dxHelper.init(m_activity, null);

        m_view = view;

        view.setZOrderOnTop(true);

        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        view.setCocos2dxRenderer(new JoyCocos2dxRenderer());

        view.setRenderMode(Cocos2dxGLSurfaceView.RENDERMODE_WHEN_DIRTY);

        Cocos2dxEditText edittext = new Cocos2dxEditText(m_activity);

        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        edittext.setLayoutParams(edittext_layout_params);

        view.setCocos2dxEditText(edittext);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        m_activity.getWindow().addContentView(m_view, params);
        m_activity.getWindow().addContentView(edittext, params);

    }

    private void sendMessageToApp(final String jsonStr) {
        // runOnGLThread drops the task when no view exists yet, so messages sent before init never
        // reach native code.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeSendMessageToApp(jsonStr);
            }
        });
    }

    private void apparkCocoInsertNewLog(String key, String eventList) {
        nativeApparkCocoInsertNewLog(key, eventList);
    }

    private void coreExecute(final String call, final String params, final JoyCallback callback) {
        runOnGLThread(new Runnable() {

            @Override
            public void run() {
                // The id is allocated and stored on the GL thread just before the native call, and
                // 0 is sent when there is no callback. For example, the first two calls with
                // callbacks get 101 and then 102.
                int index = 0;
                if (callback != null) {
                    index = m_callbackIndex++;
                    m_callbacks.put(index, callback);
                }
                Log.d("JoySDK", "nativeExecute " + call);
                nativeExecute(call, params, index);
            }
        });
    }

    private void coreCallback(int callbackID, String data) {
        // Unknown or already consumed ids are ignored. A callback that throws skips the removal
        // below, so its entry stays in the table.
        JoyCallback callback = m_callbacks.get(callbackID);
        if (callback != null) {
            callback.onCallback(data);
            // Ids above 100 are one-shot callbacks registered by execute()
            if (callbackID > 100) {
                Instance().m_callbacks.remove(callbackID);
            }
        }
    }

    public static void initJoySystem(Activity context, JoyCallback callback) {
        // Plain mode: the GL surface goes directly into the activity window.
        Instance().init(context, callback, false);
    }

    public static void initFloatJoySystem(Activity context, JoyCallback callback) {
        Instance().init(context, callback, true);
        // Float mode: after init, the floating suspension is shown with FROM_INIT.
        JoySdkFloatManager.showSuspension(true, false, JoySdkFloatManager.FROM_INIT);
    }

    public static void sendMessageToJoyApp(String jsonStr) {
        Instance().sendMessageToApp(jsonStr);
    }

    public static void apparkInsertNewLog(final String key, final String eventList) {
        // Queued to the GL thread, so the log call is dropped when no view exists yet.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Instance().apparkCocoInsertNewLog(key, eventList);
            }
        });

    }

    public static void initCore() {
        // Must follow init, because every value except pid comes from fields that init fills in;
        // pid is read from the stored activity at this point, and the Hound SDK version is passed
        // as SDKversion.
        String aid = Instance().m_appId;
        String cid = Instance().m_channel;
        String gameVersion = Instance().m_gameVersion;
        String deviceId = Instance().m_deviceId;
        String pkg = Instance().m_pkgName;
        String houndVer = Instance().m_houndVersion;
        String pid = JoyUtil.getMetaDataValue(Instance().m_activity, META_DATA_PID);
        initJoy(aid, cid, gameVersion, deviceId, pkg, houndVer, pid);
    }

    public static void execute(String call, String params, JoyCallback callback) {
        Instance().coreExecute(call, params, callback);
    }

    public static void callBack(int id, String data) {
        // Delivers data to the callback registered under id, either 1 from init or an id from
        // execute.
        Instance().coreCallback(id, data);
    }

    // /////Activity Lifecycle
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin manager receives results only after init; the third-party manager receives
        // them whenever it exists.
        if (Instance().m_init) {
            Instance().m_JoyManager.onActivityResult(requestCode, resultCode, data);
        }
        if (Instance().m_JoyThirdPartManager != null) {
            Instance().m_JoyThirdPartManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void release() {
        // Hound is released only after init; onDestroy does nothing besides calling this.
        if (Instance().m_init) {
            Hound.release(Instance().m_activity);
        }
    }

    public static void onDestroy() {
        JoySystem.release();
    }

    public static void onPause() {
        if (Instance().m_init) {
            // The plugin pause is queued on the GL thread before the GL view itself is paused, and
            // the floating suspension is hidden with FROM_BACK_FORE.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Instance().m_JoyManager.onPause();
                }
            });

            Hound.onPause(Instance().m_activity);
            JoySdkFloatManager.showSuspension(false, false, JoySdkFloatManager.FROM_BACK_FORE);

            Instance().m_view.onPause();
        }
    }

    public static void onStart() {
        if (Instance().m_init) {
            Hound.onStart(Instance().m_activity);
        }
    }

    public static void onStop() {
        if (Instance().m_init) {
        }
    }

    public static void onResume() {
        if (Instance().m_init) {
            // Mirrors onPause: the plugin resume is queued on the GL thread, the suspension is
            // shown again and the GL view is resumed.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Instance().m_JoyManager.onResume();
                }
            });

            JoySdkFloatManager.showSuspension(true, false, JoySdkFloatManager.FROM_BACK_FORE);

            Instance().m_view.onResume();
        }
    }

    public static void runOnGLThread(final Runnable r) {
        // Runs r on the GL thread through queueEvent; before init there is no view, and r is
        // discarded without notice.
        if (Instance().m_view != null) {
            Instance().m_view.queueEvent(r);
        }
    }

    public static Activity getContext() {
        return Instance().m_activity;
    }

    /**
     * Requests a render of the GL view.
     */
    public static void requestRedraw() {
        // Needs a completed init, because GInstance and m_view are read without going through
        // Instance(). In render-when-dirty mode this request is what draws the next frame.
        GInstance.m_view.requestRender();
    }

    /**
     * Requests an update of the GL view.
     */
    public static void requestUpdate() {
        GInstance.m_view.requestUpdate();
    }

    public static String jniCallback(String className, String methodName, String signature,
                                     String extraParam) {
        try {
            // JNI class names use slashes, so joy/sdk/Foo becomes joy.sdk.Foo for Class.forName.
            String helperClassName = className.replaceAll("/", "\\.");
            String typeLetters = convertJniParamType(signature.trim());
            Object temp;
            // No parameter letters, either from an empty parameter list or a signature without
            // ')', selects a call with no arguments.
            if (typeLetters == null || typeLetters.trim().length() == 0) {
                Object[] argNull = new Object[0];

                Class h = Class.forName(helperClassName);
                Method m = h.getMethod(methodName);
                temp = m.invoke(h, argNull);
            } else {
                String delimiter = "&&";
                // extraParam holds one value per parameter, separated by "&&". The -1 limit keeps
                // trailing empty values, so "5&&" gives two entries. Fewer values than letters
                // ends in the catch block with a null result.
                String[] param = extraParam.split(delimiter, -1);
                Class[] paramType = new Class[typeLetters.length()];
                Object[] arg = new Object[typeLetters.length()];
                for (int i = 0; i < typeLetters.length(); ++i) {
                    String p = typeLetters.substring(i, i + 1);
                    String reader = param[i];
                    // Each letter picks the parameter class and parses its text: Z is true only
                    // for "1", C takes the first character, and L passes the string unchanged. For
                    // example, letters ILZ with "5&&hi&&1" call a method with int 5, String "hi"
                    // and boolean true.
                    if (p.equals("Z")) {
                        paramType[i] = boolean.class;
                        if (reader.equals("1")) {
                            arg[i] = true;
                        } else {
                            arg[i] = false;
                        }
                    } else if (p.equals("B")) {
                        paramType[i] = byte.class;
                        arg[i] = Byte.valueOf(reader);
                    } else if (p.equals("C")) {
                        paramType[i] = char.class;
                        arg[i] = reader.charAt(0);
                    } else if (p.equals("D")) {
                        paramType[i] = double.class;
                        arg[i] = Double.valueOf(reader);
                    } else if (p.equals("F")) {
                        paramType[i] = float.class;
                        arg[i] = Float.valueOf(reader);
                    } else if (p.equals("I")) {
                        paramType[i] = int.class;
                        arg[i] = Integer.valueOf(reader);
                    } else if (p.equals("J")) {
                        paramType[i] = long.class;
                        arg[i] = Long.valueOf(reader);
                    } else if (p.equals("S")) {
                        paramType[i] = short.class;
                        arg[i] = Short.valueOf(reader);
                    } else if (p.equals("L")) {
                        paramType[i] = String.class;
                        arg[i] = reader;
                    }
                }
                Class h = Class.forName(helperClassName);
                // getMethod finds only public methods. The Class object is passed as the receiver,
                // which invoke ignores only for static methods, so the target must be public and
                // static.
                Method m = h.getMethod(methodName, paramType);
                temp = m.invoke(h, arg);
            }
            return StringUtil.object2String(temp);
        } catch (Exception e) {
            // Any failure, such as a missing class or method, unparsable number text or too few
            // values, is printed, and null is returned.
            e.printStackTrace();
        }
        return null;
    }

    private static String convertJniParamType(String Signatures) {
        // ([Ljava/lang/String;BZ)V
        int endIndex = Signatures.lastIndexOf(RIGHT_BRACKET);
        // Without ')' the result is "", which jniCallback treats as a call with no arguments.
        if (endIndex != -1) {
            Signatures = Signatures.substring(1, endIndex);
            StringBuilder builder = new StringBuilder();
            int length = Signatures.length();
            for (int index = 0; index < length; index++) {
                String value = Signatures.substring(index, index + 1);
                if (value.equals("L")) {
                    // Jumps to the ';' that ends the class name, and the loop's index++ then steps
                    // past it, so the letters of the name are never copied.
                    index = Signatures.indexOf(SEMICOLON, index);
                    builder.append("L");
                } else {
                    builder.append(value);
                }
            }
            return builder.toString();
        }
        return "";
    }

}
