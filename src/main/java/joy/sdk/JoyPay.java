/*
 * Connects the Iydpay SDK to the native core: set up, fetch the payment list, pay, and report
 * results. SDK calls are posted to the UI thread through JoyPluginManager.m_Instance, and results
 * go back to native code on the GL thread. The state lives in statics. The constructor, called by
 * JoyPluginManager only for an activity context, sets m_activity, and setPayService sets
 * m_service. Both are read only when initPay first creates the SDK object, so they must be set
 * before that first call. getPayList does nothing until initPay has created it.
 */
package joy.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.iydpay.iydpay_lib.Iydpay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import joy.JoyCallback;

public class JoyPay{
	
	static Iydpay m_pay = null;
	private static Activity m_activity = null;
	private static String m_service = "";

	//支付调用的回调函数
	static native void nativePayResoult(final int handle,final String data);
	/**
	 * Only this request code is handled. Result codes 1, 0 and 2 go to native unchanged, and any
	 * other becomes -1; for example, resultCode 5 gives nativePayResoult(-1, receipt). The receipt
	 * is null when no data intent came back.
	 */
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (requestCode == 10664321)
		{
			final String receipt = data == null ? null : data.getStringExtra("receipt"); //交易凭证 [json数据格式]
			if (resultCode == 1)
			{
				JoySystem.runOnGLThread(new Runnable()
				{
					public void run()
					{
						nativePayResoult(1,receipt);
					}
				});
			}
											
			else if (resultCode == 0)
			{
				JoySystem.runOnGLThread(new Runnable()
				{
					public void run()
					{
						nativePayResoult(0,receipt);
					}
				});
			}	
			else if (resultCode == 2)
			{
				JoySystem.runOnGLThread(new Runnable()
				{
					public void run()
					{
						nativePayResoult(2,receipt);
					}
				});
			}		
			else 
			{
				JoySystem.runOnGLThread(new Runnable()
				{
					public void run()
					{
						nativePayResoult(-1,receipt);
					}
				});
			}
		}
	}
	
	JoyPay(Activity context) {
		m_activity=context;
	}
	
	public static void  initPay(final String appId,final String uid){
		JoyPluginManager.m_Instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The first call builds the SDK object with the current activity and service.
				// Later calls only initialise it again with the new appId and uid, so changing
				// m_service afterwards has no effect.
				if(m_pay==null){
		    		m_pay = new Iydpay(m_activity,m_service);
		    		m_pay.iydpayInit(appId,"1",uid);
		    		m_uid=uid;
				}else{
					m_pay.iydpayInit(appId,"1",uid);
		    		m_uid=uid;
				}
			}
		});
	}
	
	public static void getPayList(){
		JoyPluginManager.m_Instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(m_pay!=null){
					m_pay.getPayment(new JoyGetPaymentResult());
				}
			}
		});
	}
	
	private static String m_appId;
	private static String m_ext1=null;
	private static String m_ext2=null;
	private static String m_ext3=null;
	private static String m_ext4=null;
	private static String m_uid = null;
						// id 道具id , cardpass 卡密， cardnum 卡号
	public static void pay(final String id,final String ext,final String ext1,final String ext2,final String ext3,final String ext4){
		// A non-empty ext must be JSON with cardnum and cardpass and is parsed on the UI thread.
		// An empty ext skips parsing and calls pay straight away on the caller's thread.
		if(ext.length()!=0){
			JoyPluginManager.m_Instance.runOnUiThread(new Runnable()
			{
				public void run(){
					try {	
						JSONObject _ext = new JSONObject(ext);
						String cardnum = _ext.getString("cardnum");
						String cardpass = _ext.getString("cardpass");
						Log.d("Pay", id);
						// If either card field is empty, the payment goes ahead without a card
						// map.
						if(cardnum.length()==0||cardpass.length()==0){
							m_pay.pay(id,null,ext1, ext2, ext3, ext4);
							return ;
						}
						Map map = new HashMap();
						map.put("cardnum", cardnum);
						map.put("cardpass", cardpass);
						Log.d("Pay", "id = "+id);
						m_pay.pay(id,map,ext1, ext2, ext3, ext4);
					} catch (JSONException e) {
						JoySystem.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								JoyPay.payCallback("false");
							}
						});
					}
				}
			});
		}else{
			m_pay.pay(id,null,ext1, ext2, ext3, ext4);
		}
	}
	
	private static native void nativeGetPaymentlist(String str);
	private static native void nativeGetPaymentlistFail();

	// Iydpay's answer to getPayment, handed to the core on the GL thread
	static class JoyGetPaymentResult implements Iydpay.PaymentListener {
		public void onPaymentList(final String list) {
			JoySystem.runOnGLThread(new Runnable() {
				public void run() {
					nativeGetPaymentlist(list);
				}
			});
		}

		public void onFail() {
			JoySystem.runOnGLThread(new Runnable() {
				public void run() {
					nativeGetPaymentlistFail();
				}
			});
		}
	}

	/**
	 * Must be called before the first initPay, because the service is only read when the SDK
	 * object is created.
	 */
	public static void setPayService(String _service){
		m_service = _service;
	}

	/**
	 * Does nothing when no callback is set; otherwise the data is passed through as it is.
	 */
	public static void payCallback(final String data){
		if(m_payCallback==null){
			return;
		}
		m_payCallback.onCallback(data);
	}

	private static JoyCallback m_payCallback;
}
