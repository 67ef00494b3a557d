/*
 * Payment plugin that forwards the host's pay requests to JoyInterface.pay and reports progress
 * through IAPWrapper.onPayResult. configDeveloperInfo and payForProduct post their work to the
 * main thread. A payment is attempted only when CocoWrapper reports a logged-in user, which ties
 * payment to the session the user plugin sets up. The constructor stores the context and the
 * instance in static fields, so results are reported for the most recently constructed instance.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

import joy.JoyCallback;
import joy.JoyInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPCoco implements InterfaceIAP {

	// 打印调试使用
	private static final String LOG_TAG = "IAPCoco";

	// 保存当前Activity引用
	private static Activity mContext = null;

	// 保存Adapter对象一份静态拷贝
	// 方便在静态方法中调用非静态成员
	private static IAPCoco mAdapter = null;

	// 标识是否处于测试模式
	private static boolean bDebug = false;

	protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

	protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

	/**
	 * 构造函数
	 * @param context 应用程序上下文对象
	 */
	public IAPCoco(Context context) {
		// The cast requires an Activity; any other Context throws ClassCastException here.
		mContext = (Activity) context;
		mAdapter = this;
	}
	
	/**
	 * 初始化SDK
	 * @param cpInfo 开发者信息
	 */
	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        final Hashtable<String, String> curInfo = cpInfo;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses CocoWrapper's one-time initialization, so whichever plugin is configured
                // first performs it.
                CocoWrapper.initSDK(mContext, curInfo, bDebug);
            }
        });
	}

	// 已登陆时发起支付
	@Override
	public void payForProduct(Hashtable<String, String> info) {
		LogD("payForProduct invoked " +info.toString());
        final Hashtable<String, String> curInfo = info;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // When no user is logged in, the request is dropped and no pay result is reported.
                if (CocoWrapper.isLogined()) {
                    addPayment(curInfo);
                }
            }
        });
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return CocoWrapper.getSDKVersion();
	}

	// 回调支付结果
	private static void payResult(int ret, String msg) {
		// Results go to the adapter of the most recently constructed instance.
		IAPWrapper.onPayResult(mAdapter, ret, msg);
		LogD("IAPCoco result : " + ret + " msg : " + msg);
	}

	// 获取插件版本号
	@Override
	public String getPluginVersion() {
		return "0.0.0";
	}

	// 检查未完成的订单
	public void checkUnfinishedBill() {
	}

	private void addPayment(Hashtable<String, String> curInfo) {

        try {
            String price = curInfo.get("price");
            // The price must be an integer string: 6 becomes 6, while 6.00 or a missing price
            // throws, and the outer catch reports code 1.
            int money  = Integer.parseInt(price);

            String name = curInfo.get("name");
            String order = curInfo.get("billNO");
            // Code 4 is reported before the SDK call, so the game sees the start of a payment even
            // if the call then fails.
            payResult(4, "pay start");
            JoyInterface.pay(money, "", name, 1, order, "" , "", "", new JoyCallback() {
                @Override
                public void onCallback(String data) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // Success depends only on whether a state key is present, not on its
                        // value.
                        if (json.has("state")) {
                            payResult(0, "pay Succeed");
                        }else {
                            payResult(1, "pay failed");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogE("JSONException",e);
                        payResult(1, "JSONException error");
                    }
                }
            });

        } catch (Exception e) {

            LogE("Unknown Error", e);
            payResult(1, "unknow error");
        }
    }

	public void alixPayResult(String param) {
	}
}
