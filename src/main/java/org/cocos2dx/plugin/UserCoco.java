/*
 * User plugin that exposes the shared CocoWrapper session to the host through InterfaceUser. Calls
 * that reach the SDK are posted to the main thread with PluginWrapper.runOnMainThread. Their
 * outcomes come back later through UserWrapper.onActionResult, which CocoWrapper addresses with
 * the static mAdapter set here. configDeveloperInfo must finish initialization before login is
 * called, or login reports failure at once. The class also offers a user center dialog, a forum
 * link and static lifecycle hooks that forward the host activity's events to JoyInterface.
 */
package org.cocos2dx.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

import joy.JoyInterface;

public class UserCoco implements InterfaceUser {

	// 保存当前Activity引用
	private static Context mContext = null;
	protected static String TAG = "UserCoco";
	// 保存Adapter对象一份静态拷贝
	// 方便在静态方法中调用非静态成员
	public static InterfaceUser mAdapter = null;
	
	// 标识是否处于测试模式
	private static boolean isDebug = false;
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

	/**
	 * 构造函数
	 * @param context 应用程序上下文对象
	 */
	public UserCoco(Context context) {

		// Each new instance overwrites both statics, so the last one constructed receives
		// callbacks and owns the dialogs.
		mContext = context;
        mAdapter = this;
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {

		final Hashtable<String, String> curInfo = cpInfo;
		PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CocoWrapper.initSDK(mContext, curInfo, isDebug);
            }
        });
	}

	@Override
	public void login() {
		// Checked on the calling thread before posting; configDeveloperInfo initializes later on
		// the main thread, so a login right after it can see false and fail with code 1.
		if (!CocoWrapper.SDKInited()) {
			UserWrapper.onActionResult(mAdapter, 1, "SDK init failed");
			return;
		}

        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CocoWrapper.userLogin(mContext);
            }
        });
	}

	@Override
	public void logout() {
		// When no user is logged in, the call returns silently without any action result.
		if (!isLogined()) {
			LogD("User not logined!");
			return;
		}
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CocoWrapper.userLogout();
            }
        });


	}
	
	@Override
	public boolean isLogined() {
		return CocoWrapper.isLogined();
	}

	@Override
	public String getSessionID() {
		LogD("getSessionID invoked!");
		return CocoWrapper.getSessionID();
	}

	@Override
	public void setDebugMode(boolean debug) {
		isDebug = debug;
		// Also switches CocoWrapper's debug logging, which a later initSDK call overwrites with
		// the flag it is given.
		CocoWrapper.setDebugMode(debug);
	}

	@Override
	public String getPluginVersion() {
		return "0.0.0";
	}

	@Override
	public String getSDKVersion() {
		return CocoWrapper.getSDKVersion();
	}

	// 用户中心对话框
	public void showCenter() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Shows the name from getUserName, so a user without a un value sees the guest
                // name.
                new AlertDialog.Builder(mContext)
                        .setTitle("用户中心")
                        .setMessage("用户名：" + CocoWrapper.getUserName())
                        .setNegativeButton("返回游戏",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton("退出登陆",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Logs the user out and starts an account switch through
                                        // CocoWrapper, which reports code 2 and then the result of
                                        // the new login.
                                        CocoWrapper.switchAccount();
                                    }
                                }).create().show();
            }
        });
	}
	
	// 打开论坛，无地址时提示未开放
	public void showFourm(String url) {
		// TextUtils.isEmpty also covers null, so a null or empty url both show the dialog saying
		// the forum is not open.
		if (url == null || TextUtils.isEmpty(url)) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(mContext).setTitle("提示")
                            .setMessage("论坛暂未开放！")
                            .setNegativeButton("返回游戏",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.cancel();
                                        }
                                    }).create().show();
                }
            });
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// Unlike the dialog branch, this runs on the calling thread and not on the main
			// thread.
			mContext.startActivity(intent);
		}
	}

	public String currentUserName() {
		return CocoWrapper.currentUserName();
	}

	public void exitSDK() {
		// Releases the SDK; CocoWrapper's static session fields keep their values.
		JoyInterface.release();
	}

	// 活动生命周期方法
	public static void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
		// Static hooks that the host activity must call from its own lifecycle callbacks, since
		// this plugin does not register for those events itself.
		JoyInterface.onActivityResult(requestCode, resultCode, data);
	}

	public static void onPause() {
        JoyInterface.onPause();
	}

	public static void onStart() {
        JoyInterface.onStart();
	}

	public static void onStop() {
        JoyInterface.onStop();
	}

	public static void onResume() {
        JoyInterface.onResume();
	}

	public static void onDestroy() {
        JoyInterface.onDestroy();
	}
}
