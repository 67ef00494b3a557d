/*
 * Runs a foreground Android service that hosts a native push library, turns its messages into
 * system notifications and relays results to bound clients over a binder interface. onCreate loads
 * the library, starts a dedicated HandlerThread and posts a loop that calls nativeUpdatePushInfo
 * every nMessageLoopDelay ms on that thread. Binder calls from clients are posted to the same
 * thread, and requests that expect an answer are handed to nativeExecute with a numeric id.
 * Results come back through the static callBack, which looks the id up in m_callbacks and then
 * broadcasts to every client registered in mCallbacks. Static entry points reach the service
 * through mServiceInstance, so they need the service to have been constructed first.
 */
package joy.sdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import joy.JoyCallback;

import org.json.JSONObject;

public class JoyAuthenticService extends Service{
	/**
	 * Delimiters that convertJniParamType uses to find where an object type ends and where the
	 * parameter list closes.
	 */
	public static final String SEMICOLON = ";";
	public static final String RIGHT_BRACKET = ")";

	
    private JoyPluginManager m_joyManager = null;
    /**
     * Handler bound to m_pushThread's looper; it is created in onCreate and stays null before
     * that, so binder methods and runLoop depend on onCreate having run.
     */
    public static Handler eventHandler = null;
    private boolean isServiceStarted = false;
    private static Timer mTimer;
    /**
     * Poll interval in milliseconds for runLoop; setMessageLoopDelay keeps it at 100 or more.
     */
    private static int nMessageLoopDelay = 100;
    /**
     * Set in the constructor so the static notification and callback entry points can reach the
     * live service.
     */
    private static JoyAuthenticService mServiceInstance = null;

    private HandlerThread m_pushThread;
    /**
     * Set in onDestroy; runLoop checks it before rescheduling itself.
     */
    private boolean mQuit = false;
    /**
     * Static so the static broadcast methods can reach it; RemoteCallbackList drops clients whose
     * process has died.
     */
    private static final RemoteCallbackList<JoyPushClient> mCallbacks =
        new RemoteCallbackList<JoyPushClient>();
    
    NotificationManager m_NotificationManager;
    /**
     * Doubles as the foreground notification id in onCreate and as the next id PushExecute hands
     * out, starting at 101 and rising by one per request.
     */
    private int m_callbackIndex = 101;
    /**
     * Pending callbacks keyed by the id passed to nativeExecute; each entry is removed once
     * coreCallback has run it.
     */
    private HashMap<Integer, JoyCallback> m_callbacks;
    
   //native function
    private static native void nativeSetApkPath(String apkPath);
    private static native void nativeSendMsg(String msg, String jsonArgs);
    private static native void nativeStartPushService();
    private static native void nativeStopPushService();
    private static native void nativeExecute(String func, String json, int callbackId);
    private static native void nativeUpdatePushInfo();
    
    /**
     * Values below 100 are ignored, so the delay never drops under 100 ms; for example 50 leaves
     * it unchanged and 250 sets it.
     */
    public static void setMessageLoopDelay(int value) {
    	if(value >= 100)
    		nMessageLoopDelay = value;
    }
    
    public JoyAuthenticService() {
    	super();
    	mServiceInstance = this;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Service", "onCreate");
        // startForeground runs first so the service is promoted to the foreground before the
        // longer native setup.
        Notification notification = new Notification(0, "", System.currentTimeMillis());
        startForeground(m_callbackIndex, notification);
    	// The library must be loaded before any native method below is called.
    	System.loadLibrary("joygamesdk");
    	
    	m_pushThread = new HandlerThread("JoyAuthenticService");
    	// The thread must be started before getLooper can return its looper for eventHandler.
    	m_pushThread.start();
    	
    	eventHandler = new Handler(m_pushThread.getLooper());
    	ApplicationInfo ai = getApplicationInfo();
    	String apkFilePath = ai.sourceDir;
    	nativeSetApkPath(apkFilePath);
    	
    	m_NotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        m_joyManager = new JoyPluginManager(this, false);    
        JoyNetMessageDistribute.nativeSetJniEnvForPush();
        JoyNetMessageDistribute.setServiceMode();
        nativeStartPushService();
        
        // Created before runLoop is posted, because PushExecute and coreCallback read this map.
        m_callbacks = new HashMap<Integer, JoyCallback>();
        
        eventHandler.post(runLoop);
    }
    
    /**
     * Calls nativeUpdatePushInfo on the push thread and reposts itself after nMessageLoopDelay ms
     * until mQuit is set. If the call throws, the error is logged and the loop is not reposted, so
     * polling stops for the rest of the service's life.
     */
    Runnable runLoop = new Runnable() {

		@Override
		public void run() {
			try {
                nativeUpdatePushInfo();
                if(!mQuit)
                	eventHandler.postDelayed(this, nMessageLoopDelay);
            } catch (Throwable t) {
            	Log.e("JoyService", "Service message looper halted due to an error", t);
            }
		}


    };
    
   
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("Service", "onStart");
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.d("Service", "onBind");
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Service", "onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("Service", "onDestroy");
		
		// Set first so a runLoop pass that is already queued does not reschedule itself after the
		// native service is stopped.
		mQuit = true;
		if( m_joyManager != null ) {
			Log.d("Service", "m_joyManager->onPause");
			m_joyManager.onPause();
		}
		
		nativeStopPushService();
		m_pushThread.quit();
		super.onDestroy();
	}	
	
	/**
	 * Sends jsonString to every registered client's onNewChatMessage. beginBroadcast must be
	 * paired with finishBroadcast, and RemoteCallbackList allows only one broadcast at a time, so
	 * these broadcasts must not overlap.
	 */
	public static void newChatMessage(String jsonString) {
	    // Broadcast to all clients the new value.
	    final int N = mCallbacks.beginBroadcast();
	    for (int i=0; i<N; i++) {
	        try {
	            mCallbacks.getBroadcastItem(i).onNewChatMessage(jsonString);
	        } catch (RemoteException e) {
	            // The RemoteCallbackList will take care of removing
	            // the dead object for us.
	        }
	    }
	    mCallbacks.finishBroadcast();
	}
	
	/**
	 * Same broadcast pattern as newChatMessage, but calls each client's updateSdkMessage.
	 */
	public static void updateSdkMessage(String jsonString) {
	    // Broadcast to all clients the new value.
	    final int N = mCallbacks.beginBroadcast();
	    for (int i=0; i<N; i++) {
	        try {
	            mCallbacks.getBroadcastItem(i).updateSdkMessage(jsonString);
	        } catch (RemoteException e) {
	            // The RemoteCallbackList will take care of removing
	            // the dead object for us.
	        }
	    }
	    mCallbacks.finishBroadcast();
	}
	
	/**
	 * Goes through mServiceInstance, so it needs the service to have been constructed.
	 */
	public static void createNotification(String msg) {
		Log.d("JoyService", "createNotification " + msg);
		mServiceInstance.notification(msg);
	}
	
	/**
	 * Cancels the notification posted under this id through the running instance's
	 * NotificationManager.
	 */
	public static void clearNotification(int id) {
		Log.d("JoyService", "clearNotification " + id);
		
		mServiceInstance.m_NotificationManager.cancel(id);
	}
	
	/**
	 * Parses a JSON object that must contain pkg, msg, id, title, soundName and clear. A missing
	 * key makes getString or getInt throw, and the catch below then drops the notification. An
	 * empty title is replaced by the target app's label.
	 */
	private void notification(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			String packageName = json.getString("pkg");
			String content = json.getString("msg");
			int id = json.getInt("id");
			String tickertext = json.getString("title");
			String soundFile = json.getString("soundName");
			boolean bClear = json.getBoolean("clear");
			if (tickertext.length() == 0)
				tickertext = getAppName(packageName);
			if (checkPackageEnable(packageName)) {
				int rId = getIcon(packageName);
				Log.d("JoyService", "notify resource id" + rId);
				
				// The message text goes in as both the ticker text and the content text, and the
				// title becomes the notification title. With title "" and pkg "com.example.game",
				// the label of that app is shown as the title.
				createNotification(id, rId, content, tickertext, content, soundFile, packageName, getActivity(packageName), bClear);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds an explicit launcher intent for packageName/activityName, so tapping the notification
	 * opens that app's activity. FLAG_AUTO_CANCEL removes it when tapped, and bClear adds
	 * FLAG_NO_CLEAR so it cannot be swiped away. recoverBuilder copies the legacy fields (icon,
	 * ticker, defaults, flags, sound) into a Notification.Builder so title, text and intent can be
	 * set.
	 */
	@SuppressLint("NewApi") 
	private void createNotification(int id, int nIconResId, String tickerText, String title, String contentText, String SoundFile, String packageName, String activityName, boolean bClear) {
		Log.d("JoyService", "notify " + title + " content " + contentText + " tickertext " + tickerText + " icon " + nIconResId + " activityName " + activityName+"soundFile"+SoundFile);
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cmp = new ComponentName(packageName, activityName);
		notificationIntent.setComponent(cmp);

		PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notify = new Notification(nIconResId,tickerText,System.currentTimeMillis());
		notify.defaults = Notification.DEFAULT_ALL;
		notify.flags = Notification.FLAG_AUTO_CANCEL ;
		if (bClear) {
			notify.flags |= Notification.FLAG_NO_CLEAR;
		}
		notify.sound=Uri.parse(SoundFile);
		notify = Notification.Builder.recoverBuilder(this, notify).setContentTitle(title).setContentText(contentText).setContentIntent(pi).build();
		m_NotificationManager.notify(id, notify);
	}
	
	/**
	 * Prefers the integer meta-data "notify_icon" of the target app. Bundle.getInt returns 0 when
	 * the key is absent, which falls back to the app's own icon. Returns 0 when the package is not
	 * installed.
	 */
	private int getIcon(String packageName) {
		PackageManager pm = this.getPackageManager();
		try {
			ApplicationInfo aInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			int resourceID = aInfo.icon;

			// get defined notification icon
			if (aInfo.metaData != null) {
				resourceID = aInfo.metaData.getInt("notify_icon");
				if (resourceID == 0) {
					Log.d("JoyService", "application info get notify_icon failed " + resourceID);
					resourceID = aInfo.icon;
				}
			}
			Log.d("JoyService", "application info getIcon " + resourceID);
			return resourceID;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Scans the installed packages for packageName, but the result is true in every case.
	 */
	private boolean checkPackageEnable(String packageName) {
		Log.d("JoyService", "application info packageName " + packageName);
		PackageManager mPm = this.getPackageManager();
		List<PackageInfo> packages = mPm.getInstalledPackages(0);
		for (PackageInfo pi : packages) {
		    if (packageName.equals(pi.packageName)) {                
		    	break;
		    }
		}
		
		return true;
	}
	
	/**
	 * Returns the class name of the first launcher activity found in the package, or "" when there
	 * is none.
	 */
	private String getActivity(String packageName) {
		PackageManager manager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);

        List<ResolveInfo> apps = manager.queryIntentActivities(resolveIntent, 0);
        
        ResolveInfo ri = apps.isEmpty() ? null : apps.get(0);
        if(ri != null ) {
            String className = ri.activityInfo.name;
            return className;
        }
        
        return "";
	}
	
	/**
	 * Falls back to the package name itself when the package cannot be found. Concatenating with
	 * "" turns the CharSequence label into a String.
	 */
	private String getAppName(String packageName) {
		PackageManager pm = this.getPackageManager();
		String appName = packageName;
		try {
			ApplicationInfo aInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appName = aInfo.loadLabel(pm) + "";
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return appName;
	}
	
    /**
     * Binder interface returned from onBind. Its methods run on binder threads, so any work that
     * touches native code is posted to eventHandler so that it runs on the push thread.
     */
    private JoyPushService.Stub mBinder = new JoyPushService.Stub() {
		@Override
		public void SendMsg(String msg ,String data) {
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					nativeSendMsg(msg,data);
				}
				
			});
		}
		
		@Override
		public void sendChatMessage(final String jsonString,final int callbackId) throws RemoteException {
			eventHandler.post(new Runnable() {

				@Override
				public void run() {
					android.util.Log.d("service", "dev@@@debug service sendChatMessage msg is " + jsonString);
					mServiceInstance.PushExecute("ServiceSendMsg", jsonString, new JoyCallback() {
						
						@Override
						public void onCallback(String content) {
						android.util.Log.d("service", "dev@@@debug service sendChatMessage  callback msg is " + content);

							sendChatMessageCallback(content, callbackId);
						}
					});
				}
				
			});
		}
            
        @Override
        public void registerCallback(JoyPushClient cb) {
            if (cb != null) mCallbacks.register(cb);
        }
 
        @Override
        public void unregisterCallback(JoyPushClient cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
        
        @Override
        public void getServiceVersion() throws RemoteException {
        	eventHandler.post(new Runnable() {
				
				@Override
				public void run() {
					android.util.Log.d("service", "dev@@@debug service getServiceVersion msg is ");
					
					mServiceInstance.PushExecute("getServiceVersion", "", new JoyCallback() {
						
						@Override
						public void onCallback(String content) {
						android.util.Log.d("service", "dev@@@debug service sendChatMessage  callback msg is " + content);
							getServiceVersionCallback(content);
						}
					});
				}
			});
			
		}
    };  
    
	/**
	 * Broadcasts the reply to a sendChatMessage request to every client, together with the
	 * client's callbackId.
	 */
	private void sendChatMessageCallback(String jsonString, int callbackId) {
	    // Broadcast to all clients the new value.
	    final int N = mCallbacks.beginBroadcast();
	    for (int i=0; i<N; i++) {
	        try {
	            mCallbacks.getBroadcastItem(i).sendChatMessageCallback(jsonString, callbackId);
	        } catch (RemoteException e) {
	            // The RemoteCallbackList will take care of removing
	            // the dead object for us.
	        }
	    }
	    mCallbacks.finishBroadcast();
	}
	
	private void getServiceVersionCallback(String jsonString) {
	    // Broadcast to all clients the new value.
	    final int N = mCallbacks.beginBroadcast();
	    android.util.Log.d("service", "dev@@@debug service getServiceVersionCallback msg is " + N);
	    for (int i=0; i<N; i++) {
	        try {
	        	android.util.Log.d("service", "dev@@@debug service getServiceVersionCallback msgmsg is " + jsonString);
	        	mCallbacks.getBroadcastItem(i).getServiceVersionCallback(jsonString);
	        } catch (RemoteException e) {
	            // The RemoteCallbackList will take care of removing
	            // the dead object for us.
	        }
	    }
	    mCallbacks.finishBroadcast();
	}
	
	/**
	 * An id of 0 tells native code that no reply is expected. Otherwise the callback is stored
	 * under the next id, for example 101 for the first request, 102 for the second, and so on.
	 */
	private void PushExecute(String func, String json, JoyCallback callback) {
		int callbackId = 0;
		if( callback != null ) {
			callbackId = m_callbackIndex++;
			m_callbacks.put(callbackId, callback);
		}
		Log.d("JoySDK", "nativeExecute " + func);
		nativeExecute(func, json, callbackId);
	}
	
	// Reduces a JNI method signature to one letter per parameter, object types as "L"
	private static String convertJniParamType(String param) {
    	// The parameter list is read from index 1 up to the last ")". For
    	// "(ILjava/lang/String;Z)V" the list is "ILjava/lang/String;Z" and the result is "ILZ".
    	// Without a ")" the result is "", which jniCallback treats as a no-argument method.
    	int location = param.lastIndexOf(RIGHT_BRACKET);
    	String sub;
    	if (location != -1)
    		sub = param.substring(1, location);
    	else
    		return "";
    	
    	final StringBuilder sBuilder = new StringBuilder();
    	final int length = sub.length();
    	for (int i = 0; i < length; i++) {
    		
    		final String temp = sub.substring(i, i +1);
    		
    		// object type
    		if (temp.equals("L")) {
    			// Jumps i to the ";" that closes the class name, and the loop's i++ then moves
    			// past it.
    			location = sub.indexOf(SEMICOLON, i);
    			sBuilder.append("L");
    			i = location;
    		} else {
    			sBuilder.append(temp);
    		}
    	}

    	return sBuilder.toString();
    }
	
	/**
	 * Calls a public static method by reflection. classArg uses "/" separators and argsType is a
	 * JNI signature. argsValue holds one "&&"-separated string per parameter, and split with -1
	 * keeps trailing empty fields. Z is true only for "1", C takes the first character, and every
	 * object type is looked up as a String parameter. Any failure, including a parse error or a
	 * missing method, is printed and yields null.
	 */
	public static String jniCallback(String classArg, String method, String argsType, String argsValue) {
        try {
            String classPath = classArg.replaceAll("/", ".");
            String argsString = convertJniParamType(argsType.trim());
            Class<?> c = Class.forName(classPath);
            Method m;
            Object[] objs;
            if (argsString == null || argsString.trim().length() == 0) {
                m = c.getMethod(method);
                objs = new Object[] {};
            }
            else {
                String[] args = argsValue.split("&&", -1);
                Class<?>[] temTypes = new Class<?>[argsString.length()];
                objs = new Object[argsString.length()];
                for (int i = 0; i < argsString.length(); i++) {
                    String s = argsString.substring(i, i+1);
                    String arg = args[i];
                    if (s.equals("Z")) {
                        temTypes[i] = boolean.class;
                        objs[i] = arg.equals("1");
                    }
                    else if (s.equals("B")) {
                        temTypes[i] = byte.class;
                        objs[i] = Byte.valueOf(arg);
                    }
                    else if (s.equals("C")) {
                        temTypes[i] = char.class;
                        objs[i] = arg.charAt(0);
                    }
                    else if (s.equals("D")) {
                        temTypes[i] = double.class;
                        objs[i] = Double.valueOf(arg);
                    }
                    else if (s.equals("F")) {
                        temTypes[i] = float.class;
                        objs[i] = Float.valueOf(arg);
                    }
                    else if (s.equals("I")) {
                        temTypes[i] = int.class;
                        objs[i] = Integer.valueOf(arg);
                    }
                    else if (s.equals("J")) {
                        temTypes[i] = long.class;
                        objs[i] = Long.valueOf(arg);
                    }
                    else if (s.equals("S")) {
                        temTypes[i] = short.class;
                        objs[i] = Short.valueOf(arg);
                    }
                    else if (s.equals("L")) {
                        temTypes[i] = String.class;
                        objs[i] = arg;
                    }
                }
                m = c.getMethod(method, temTypes);
            }
            // c is passed as the receiver, and Method.invoke ignores the receiver for static
            // methods.
            Object k = m.invoke(c, objs);
            return StringUtil.object2String(k);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Runs a stored callback once and then removes it. An unknown id, or one that has already been
     * used, is ignored.
     */
    private void coreCallback(int callbackId, final String data){
		JoyCallback joyCallback = m_callbacks.get(callbackId);
		
		if (joyCallback != null) {
			joyCallback.onCallback(data);
			m_callbacks.remove(callbackId);
		}
    }
    /**
     * Static entry that routes a result for callbackId to the running instance's pending
     * callbacks.
     */
    public static void callBack(int callbackId, final String data)
    {
        android.util.Log.d("service", "dev@@@debug service callback msg is " + data);
    	mServiceInstance.coreCallback(callbackId, data);
	}
}
