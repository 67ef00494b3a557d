/*
 * Holds the process-wide init and login state that UserCoco and IAPCoco share, and connects them
 * to the JoyInterface SDK. initSDK casts the context to CocoInit and, once it succeeds, ignores
 * later calls until a failure resets it. userLogin, switchAccount and userLogout send requests to
 * JoyInterface. Their callbacks parse a JSON reply, store the credentials and report through
 * UserWrapper.onActionResult with UserCoco.mAdapter, so a UserCoco must be constructed first. The
 * codes sent are 0 with success messages, 1 with failure messages and 2 with logout. Every field
 * is static, so all plugin instances see the same session.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Hashtable;

import joy.JoyCallback;
import joy.JoyInterface;
import joy.sdk.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CocoWrapper {


    // 初始化为false这里表示sdk初始化完成
    private static boolean isInited = false;

    /**
     * Set on entry to initSDK so repeated calls return early; it is cleared again only when
     * initialization throws, which allows a retry.
     */
    private static boolean isCalled = false;

    // 测试模式标志
    private static boolean isDebug = false;

    // 当前是否正在登陆标志位
    private static boolean isLogining = false;

    /**
     * Read by isLogined; it becomes true only when a login or account-switch reply contains a coco
     * key.
     */
    private static boolean mLogined = false;

    public static void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    protected static String TAG = "CocoWrapper";

    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    // 初始化sdk，并传入游戏信息
    public static void initSDK(Context context, Hashtable<String, String> cpInfo,
                               boolean isDebug) {
        if (isCalled)
            return;

        isCalled = true;
        CocoWrapper.isDebug = isDebug;

        // The cast throws ClassCastException when the context does not implement CocoInit; the
        // catch then resets both flags so a later call can try again.
        try {
            ((CocoInit)context).CocoInitialize(cpInfo);
            isInited = true;
        } catch (Exception e) {
            LogE("initSDK", e);
            isCalled = false;
            isInited = false;
            return;
        }
    }

    // 获取sdk是否初始化完成
    public static boolean SDKInited() {
        return isInited;
    }

    // 此游戏是否为横屏游戏
    public static boolean isLandscape(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // 既非横屏也非竖屏时按竖屏处理
        int orientation = config.orientation;

        if (orientation != Configuration.ORIENTATION_LANDSCAPE
                && orientation != Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // Only ORIENTATION_LANDSCAPE returns true; for example ORIENTATION_UNDEFINED is replaced
        // by portrait above and gives false.
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // 获取当前sdk的版本号
    public static String getSDKVersion() {
        return "0.0.0";
    }

    // 登陆成功后保存的用户信息
    private static String coco = null;
    /**
     * Session token from the tkn key of the login reply; getSessionID returns it, or an empty
     * string while it is null.
     */
    private static String token = null;
    /**
     * User name from the un key; getUserName falls back to a guest name built from coco when this
     * is null or empty.
     */
    private static String un = null;

    // 用户登陆
    // 在用户点击游戏的登陆按钮时进行调用
    public static void userLogin(final Context context) {
        // Ignores the click while a login or account switch is pending; the flag is cleared in the
        // callback or when the call throws.
        if (isLogining) {
            return;
        }
        try {
            isLogining = true;
            JoyInterface.login(new JoyCallback() {
                @Override
                public void onCallback(String data) {

                    // Cleared before parsing so a new login can start even when the reply turns
                    // out to be unusable.
                    isLogining = false;
                    try {
                        JSONObject json = new JSONObject(data);
                        // Only a reply with a coco key counts as a login; optString gives an empty
                        // string for a missing tkn or un.
                        if (json.has("coco")) {
                            coco = json.optString("coco");
                            token = json.optString("tkn");
                            un = json.optString("un");
                            mLogined = true;
                            UserWrapper.onActionResult(UserCoco.mAdapter,0,"Login Succeed");
                        }else {
                            mLogined = false;
                            UserWrapper.onActionResult(UserCoco.mAdapter,1,"JSONException");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogE("userLogin",e);
                        mLogined = false;
                       UserWrapper.onActionResult(UserCoco.mAdapter,1,"JSONException");
                    }
                }
            }, 1);
        } catch (Exception e) {
            // Reached when JoyInterface.login throws; the pending flag is reset here so later
            // login clicks are not ignored.
            mLogined = false;
            isLogining = false;
            UserWrapper.onActionResult(UserCoco.mAdapter,1,"userLogin Exception");
        }
    }

    // 用户注销
    // 在用户点击注销按钮时进行调用
    public static void userLogout() {
        try {
            JoyInterface.logout(new JoyCallback() {
                @Override
                public void onCallback(String data) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // Only a reply with a coco key marks the user logged out and reports code
                        // 2; any other reply changes nothing and reports nothing.
                        if (json.has("coco")) {
                            mLogined = false;
                            UserWrapper.onActionResult(UserCoco.mAdapter,2,"userLogout");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogE("JSON",e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogE("userLogout",e);
        }
    }

    // 切换账号
    // 在用户点击游戏的切换账号按钮时进行调用
    public static void switchAccount() {
        // Credentials are cleared and a logout with code 2 is reported before the switch starts,
        // so the game sees the logout first and then the outcome of the new login.
        coco = "";
        token = "";
        un = "";
        mLogined = false;
        UserWrapper.onActionResult(UserCoco.mAdapter,2,"User Logout");
        // Blocks userLogin until the switch callback arrives and clears the flag.
        isLogining = true;
        JoyInterface.AccountSwitch(new JoyCallback() {
            @Override
            public void onCallback(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("coco")) {
                        coco = json.optString("coco");
                        token = json.optString("tkn");
                        un = json.optString("un");
                        mLogined = true;
                        isLogining = false;
                        UserWrapper.onActionResult(UserCoco.mAdapter,0,"switchAccount Login Succeed");
                    }else {
                        mLogined = false;
                        isLogining = false;
                        UserWrapper.onActionResult(UserCoco.mAdapter,1,"switchAccount JSONException");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogE("userLogin",e);
                    mLogined = false;
                    isLogining = false;
                    UserWrapper.onActionResult(UserCoco.mAdapter,1,"switchAccount JSONException");
                }
            }
        });
    }

    public static boolean isLogined() {
        return mLogined;
    }

    public static String getSessionID() {
        // Never returns null: before any login this gives an empty string, and after switchAccount
        // it gives the cleared value.
        return (token != null) ? token : "";
    }

    public static String getUserName() {
        // Example: if un is empty and coco is 12345, the result is the guest prefix followed by
        // 12345; if both are null, it is the prefix alone.
        return (un == null || StringUtil.isEmpty(un)) ? "游客"+currentUserName(): un;
    }

    public static String currentUserName() {
        // Returns the raw coco value, or an empty string before any login.
        return (coco != null) ? coco : "";
    }
}
