/*
 * Central static hub for the platform layer. It creates the shared JoyInstance, registers the
 * plugins, forwards lifecycle and activity results to them, and offers static UI helpers for
 * dialogs, toasts, calls, SMS and verification-code capture. The constructor fills the static
 * fields GPluginManager and m_Instance that every static helper reads, so it must run first. UI
 * work is posted through m_uiHandler. A no-argument Handler binds to the looper of the
 * constructing thread, so that thread is where dialogs and toasts run. Results for native code go
 * out on the GL thread or through JoySystem.execute.
 */
package joy.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyPluginManager {

    // The JoyPlugins.
    private ArrayList m_Plugins;

    // The Global Plugin Manager Instance.
    private static JoyPluginManager GPluginManager;

    /**
     * Holds the single plugin waiting for an activity result. A newer startActivityForResult
     * replaces it, and it is cleared after one delivery.
     */
    private JoyPlugin m_ActivityResult;
    
    private Handler m_uiHandler;

    // The Context.
    public static JoyInstance m_Instance;
    
    private static final String ACTION_SENT = "joy.sms.SENT"; 
    
    // Pay Function
    private static JoyPay m_pay = null;

    /**
     * registAll must run before initialize so that the list is full when each plugin is
     * initialised. JoyPay is created only for an activity, because its constructor needs the
     * context cast to Activity.
     */
    public JoyPluginManager(Context context, boolean isActivity) {
        GPluginManager = this;
        m_Instance = new JoyInstance(context, isActivity);
        m_Plugins = new ArrayList();
        m_ActivityResult = null;
        m_uiHandler = new Handler();

        // Initialize.
        registAll();
        initialize();
        
        if(isActivity){
        	m_pay = new JoyPay((Activity) context);
        }

    }

    public static JoyPluginManager Singleton() {
        return GPluginManager;
    }

    public static Activity getActivity() {
        return m_Instance.getActivity();
    }

    public void initialize() {
        for (int tmp = 0; tmp < m_Plugins.size(); tmp++) {
            JoyPlugin Plugin = (JoyPlugin)m_Plugins.get(tmp);
            Plugin.initialize();
        }
    }

    /**
     * The list keeps insertion order, and initialize, onPause and onResume walk it in that order.
     */
    private void registPlugin(JoyPlugin Plugin) {
        m_Plugins.add(Plugin);
    }

    private void registAll() {
        registPlugin(new JoyDevice(m_Instance));
        registPlugin(new JoyNetworkManager(m_Instance));
        registPlugin(new JoyAccelerometer(m_Instance));
        registPlugin(new JoyGlobalization(m_Instance));
        registPlugin(new JoyCamera(m_Instance));
        registPlugin(new JoyCompass(m_Instance));
        registPlugin(new JoyNotification(m_Instance));
        registPlugin(new JoyGeolocation(m_Instance));
        registPlugin(new JoyNotification(m_Instance));
        registPlugin(new JoyCapture(m_Instance));
        registPlugin(new JoyMedia(m_Instance));
        registPlugin(new JoyContacts(m_Instance));
        registPlugin(new JoyFileUtils(m_Instance));
        registPlugin(new JoyEvents(m_Instance));
        registPlugin(new JoyClient(m_Instance));
    }

    /**
     * Pausing also drops the SMS receiver, so after resuming, getVerifySuccess must be called
     * again to keep listening for the code.
     */
    public void onPause() {
        for (int tmp = 0; tmp < m_Plugins.size(); tmp++) {
            JoyPlugin Plugin = (JoyPlugin)m_Plugins.get(tmp);
            Plugin.onPause();
        }
        
        if( m_smsReceiver != null ){
   		 	m_Instance.getContext().unregisterReceiver(m_smsReceiver);
   		 	m_smsReceiver = null;
        }
    }

    public void onResume() {
        for (int tmp = 0; tmp < m_Plugins.size(); tmp++) {
            JoyPlugin Plugin = (JoyPlugin)m_Plugins.get(tmp);
            Plugin.onResume();
        }
        // Text input resumes after all plugins.
        JoyTextInputManager.onResume();
    }
    
    //used for activity to run UI code
    public void runOnUIThread(Runnable r)
    {
        m_uiHandler.post(r);
    }

    /**
     * The waiting plugin gets the result first and is then forgotten. JoyPay sees every result too
     * and filters on its own request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_ActivityResult != null) {
            m_ActivityResult.onActivityResult(requestCode, resultCode, data);
            m_ActivityResult = null;
        }
        Log.d("Test", "支付回调111111111116");
        if(m_pay!=null){
        	m_pay.onActivityResult(requestCode, resultCode, data);
        }
    }
    

    /**
     * Without an activity, the intent is not started and no plugin is recorded.
     */
    public static void startActivityForResult(JoyPlugin Plugin,final Intent intent, final int requestCode) {
        if (m_Instance.getActivity() != null) {
            m_Instance.getActivity().startActivityForResult(intent, requestCode);
            JoyPluginManager.Singleton().m_ActivityResult = Plugin;
        }
    }
    
    private static JoySmsReceiver m_smsReceiver;

	// 自动设置验证码
	public static void autoSetVerifyCode(String verifyCode) {
		LayoutInflater inflater = LayoutInflater.from(JoyPluginManager
				.Singleton().m_Instance.getContext());

		EditText password;
		/** 控件初始化 */
		int passwordID = JoyPluginManager.Singleton().m_Instance.getContext()
				.getResources()
				.getIdentifier(
						"password",
						"id",
						JoyPluginManager.Singleton().m_Instance.getContext()
								.getPackageName());
		password = (EditText) m_registDialog.findViewById(passwordID);
		password.setText(verifyCode);

		if (m_smsReceiver != null) {
			m_Instance.getContext().unregisterReceiver(m_smsReceiver);
			m_smsReceiver = null;
		}
	}

	// 启动SMS的广播接收器
	public static void getVerifySuccess() {
		if (m_smsReceiver != null) {
			return;
		}
		m_smsReceiver = new JoySmsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		JoyPluginManager.Singleton().m_Instance.getContext()
				.registerReceiver(m_smsReceiver, intentFilter);
	}

    private static Dialog m_registDialog;


    /**
     * The button has no listener, so pressing it only closes the dialog. Being non-cancelable, it
     * cannot be dismissed with back.
     */
    public static void aleartDialog(final String title, final String msg, final String buttonName)
    {
        JoyPluginManager m = JoyPluginManager.Singleton();
        m.m_uiHandler.post(new Runnable()
        {
            public void run()
            {          
            	AlertDialog.Builder builder = new AlertDialog.Builder(m_Instance.getContext());
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(buttonName, null);
                AlertDialog dialog = builder.show();
                dialog.setCancelable(false);
            } 
        });      
    }
    
    public static void showScreenTip(final String msg)
    {
        JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{
				Toast toast = Toast.makeText(m_Instance.getContext(), msg, Toast.LENGTH_SHORT);
				toast.show();   
			}
		});
    }
  
    
    
    public static void showSuspension(int direction, boolean showBottomText){
    	
    }
    
    //send or call function
    public static void dial(final String ph, int handle)
    {
    	JoyPluginManager  JM = JoyPluginManager.Singleton();
		JM.runOnUIThread(new Runnable(){    
		    public void run() {
		    	Log.d("lys", "dial: " + ph);
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ph));
                m_Instance.getContext().startActivity(callIntent);
		    }   
		});
    }
    
    /**
     * Every part of the message shares one PendingIntent for its sent status. Each call registers
     * its own ACTION_SENT receiver, which unregisters itself after its first broadcast.
     */
    public static void sendSms(final String ph, final String msg, final int handle)
    {
    	JoyPluginManager JM = JoyPluginManager.Singleton();
		JM.runOnUIThread(new Runnable(){      
		    public void run() {
		   
		        SmsManager sms = SmsManager.getDefault();
		        Intent sendIntent = new Intent(ACTION_SENT);
		        sendIntent.putExtra("handle", handle);
		        PendingIntent sIntent = PendingIntent.getBroadcast(m_Instance.getContext(), 0, sendIntent, 0);
		        m_Instance.getContext().registerReceiver(new BroadcastReceiver() {
		    		public void onReceive(Context context, Intent intent) {
		    			JSONObject json = new JSONObject();
		    			int result = getResultCode();
		    			Log.d("JOYSDK", "Send sms callback " + result);
		    			try {
		    				// Maps the send result to a state: OK 1, generic failure 2, no service
		    				// 3, null PDU 4, radio off 5, anything else 0. For example, success
		    				// with handle 7 gives {"state":1,"handle":7}.
		    				switch (getResultCode()) {
		    				case Activity.RESULT_OK:// 成功
		    					json.put("state", 1);
		    					break;
		    				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:// 失败
		    					json.put("state", 2);
		    					break;
		    				case SmsManager.RESULT_ERROR_RADIO_OFF:// 无线广播被明确关闭
		    					json.put("state", 5);
		    					break;
		    				case SmsManager.RESULT_ERROR_NULL_PDU:// 没有提供协议数据单元
		    					json.put("state", 4);
		    					break;
		    				case SmsManager.RESULT_ERROR_NO_SERVICE:// 服务当前不可用
		    					json.put("state", 3);
		    					break;
		    				default:
		    					json.put("state", 0);// 不发送
		    					break;
		    				}
		    				int _handle = intent.getExtras().getInt("handle");
			    			json.put("handle", handle);
		    			} catch (JSONException e) { 
		    				e.printStackTrace();
		    			}

		    			// The JSON is built before unregistering, and it is sent even if a put
		    			// failed.
		    			JoySystem.execute("sendSmsCallback", json.toString(), null);
		    			m_Instance.getContext().unregisterReceiver(this);
		    		}
		    	}, new IntentFilter(ACTION_SENT));
		        	
		    	Log.d("JOYSDK", "Send sms data " + ph);
		        // Text longer than one SMS is split, and each part is sent as its own message.
		        List<String> divideContents =sms.divideMessage(msg);
		        for (String text : divideContents) {
		            sms.sendTextMessage(ph, null, text, sIntent, null);
		        }
		    }   
		});
    }
   
    /**
     * Confirm runs nativeMsgboxYes and cancel runs nativeMsgboxNo, both on the GL thread. The
     * dialog is not cancelable, so one of the two buttons must be chosen.
     */
    public static void msgBox(final String title, final String tip, final String confirmTip, final String cancelTip)
	{
		JoyPluginManager m = JoyPluginManager.Singleton();
	    m.m_uiHandler.post(new Runnable()
	    {
	      public void run()
	      {          
	      	AlertDialog alertDialog = new AlertDialog.Builder(m_Instance.getContext())    
	          	.setTitle(title)    
	          	.setMessage(tip)    
	          	.setPositiveButton(confirmTip, new DialogInterface.OnClickListener() {      
	          	public void onClick(DialogInterface dialog, int which) {  
	          		JoySystem.runOnGLThread(new Runnable() {
	          			@Override
	          			public void run() {
	          				nativeMsgboxYes();
	          			} 
	          		});
	          		
	          	}    
	          	})
	          	.setNegativeButton(cancelTip, new DialogInterface.OnClickListener() {    
	              public void onClick(DialogInterface dialog, int id) {    
	                  dialog.cancel();
	                  JoySystem.runOnGLThread(new Runnable() {
	          			@Override
	          			public void run() {
	          				nativeMsgboxNo();
	          			} 
	                  });
	              }      
	          	})
	          	.create();
	          alertDialog.setCancelable(false);
	          alertDialog.show();
	      } 
	    });      
	}

	static native void nativeMsgboxNo();
	static native void nativeMsgboxYes();
}
