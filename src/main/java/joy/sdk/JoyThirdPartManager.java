/*
 * Routes requests from native code to third-party integrations registered under string handles,
 * and passes Activity lifecycle events to all of them. Each static request method looks up the
 * integration on the calling thread and runs its call on the UI thread. The native methods at the
 * end carry results back. The registry map is static and shared by every instance, while Singleton
 * returns the manager constructed most recently. An integration must be added with addThirdPart
 * before any request names its handle.
 */
package joy.sdk;

import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JoyThirdPartManager {
	/**
	 * Set by each constructor call. It is null until the first manager is built.
	 */
	private static JoyThirdPartManager gThirdPartManager; 
	/**
	 * Keyed by a handle the caller chooses; adding under an existing handle replaces the earlier
	 * integration. This is a plain HashMap, so it does not synchronize calls.
	 */
	private static HashMap<String, JoyThirdPartInstance> thirdpartList = new HashMap<String, JoyThirdPartInstance>();


	/**
	 * Building a manager makes it the one Singleton returns and replaces any earlier one. The
	 * shared registry is not cleared.
	 */
	public JoyThirdPartManager(){
		 gThirdPartManager = this;
	}
	public static JoyThirdPartManager Singleton()
	{
		return gThirdPartManager;
	}	
	
	/**
	 * Although this is an instance method, it writes the static map, so an integration added
	 * through any manager is visible to all of them.
	 */
	public void addThirdPart(String handle, JoyThirdPartInstance instance){
		thirdpartList.put(handle, instance);
	}
	
	/**
	 * The lookup happens now, but the teardown call runs later on the UI thread. The entry stays
	 * in the registry afterwards.
	 */
	public void onDestroy(String handle)
	{
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);
		
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{			
				mJoyThirdPartInstance.JTP_ThirdPartOnDestory();
			}
			
		});
	}
	
	/**
	 * Each request method captures the integration at call time, so an integration registered
	 * later under the same handle does not receive this request. The handle must already be
	 * registered.
	 */
	public static void ThirdPartAckTokenSuccess(String handle, final String strToken){
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);	
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{		
				mJoyThirdPartInstance.JTP_ThirdPartAckTokenSuccess(strToken);
			}
			
		});
	}
	
	public static void ThirdPartLogin(String handle)
	{ 
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);	
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{		
				mJoyThirdPartInstance.JTP_ThirdPartLogin();
			}
			
		});	
	}
	
	public static void ThirdPartGetFriends(String handle , final int nCount ,final int nPage){
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);	
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{		
				mJoyThirdPartInstance.JTP_ThirdPartGetFriends(nCount, nPage);
			}
			
		});
	}
	
	public static void ThirdPartInviteFriend(String handle, final String strPhoneNumber, final String strInSms, final String strThirdPartId) {	
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);	
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{		
				mJoyThirdPartInstance.JTP_ThirdPartInviteFriend(strPhoneNumber, strInSms, strThirdPartId);
			}
			
		});		
	}
	
	public static void ThirdPartShare2Weibo(String handle, final String strContent) {
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);	
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{		
				mJoyThirdPartInstance.JTP_ThirdPartShare2Weibo(strContent);
			}
			
		});			
	}
	
	public static void ThirdPartSend2Weibo(String handle, final String strContent, final String strNick){
		final JoyThirdPartInstance mJoyThirdPartInstance = thirdpartList.get(handle);	
		
		JoyPluginManager.Singleton().runOnUIThread(new Runnable()
		{
			public void run()
			{	
				// Prints the content and nickname to standard output before the call. It also
				// prints the looked-up reference when no integration matched the handle.
				System.out.println("tracer @@@ weibo1 =" + strContent);
				System.out.println("tracer @@@ weibo2 =" + strNick);
				if (mJoyThirdPartInstance == null) {
					System.out.println("tracer @@@ weibo3 =" + String.valueOf(mJoyThirdPartInstance));
				}			
				mJoyThirdPartInstance.JTP_ThirdPartSend2Weibo(strContent, strNick);
			}
			
		});		
	}
	
	/**
	 * Passes the result on the calling thread to every non-null registered integration, in the
	 * HashMap's iteration order, which is unspecified. onStart and onStop below pass their events
	 * on the same way.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
	    if (!thirdpartList.isEmpty())
		{			
	    	 Iterator<?> iter = thirdpartList.entrySet().iterator();
	         while (iter.hasNext()) 
	         {
	             // The cast is unchecked because the iterator was declared with a wildcard type.
	             Map.Entry<String, JoyThirdPartInstance> entry = (Map.Entry<String, JoyThirdPartInstance>) iter.next();
	             JoyThirdPartInstance mJoyThirdPartInstance = entry.getValue();
	             if (mJoyThirdPartInstance != null) {
	            	 mJoyThirdPartInstance.onActivityResult(requestCode, resultCode, data);
	             }	 
	        }			
		}	
	}
	public void onStart()
	{	
	    if (!thirdpartList.isEmpty())
		{			
	    	 Iterator<?> iter = thirdpartList.entrySet().iterator();
	         while (iter.hasNext()) 
	         {
	             Map.Entry<String, JoyThirdPartInstance> entry = (Map.Entry<String, JoyThirdPartInstance>) iter.next();
	             JoyThirdPartInstance mJoyThirdPartInstance = entry.getValue();
	             if (mJoyThirdPartInstance != null) {
	            	 mJoyThirdPartInstance.onStart();
	             }	 
	        }			
		}	
	}
	public void onStop()
	{	
	    if (!thirdpartList.isEmpty())
		{			
	    	 Iterator<?> iter = thirdpartList.entrySet().iterator();
	         while (iter.hasNext()) 
	         {
	             Map.Entry<String, JoyThirdPartInstance> entry = (Map.Entry<String, JoyThirdPartInstance>) iter.next();
	             JoyThirdPartInstance mJoyThirdPartInstance = entry.getValue();
	             if (mJoyThirdPartInstance != null) {
	            	 mJoyThirdPartInstance.onStop();
	             }	 
	        }			
		}	
	}	
	//JNI C++	
	public static native void ThirdPartSendWeiboSucc(String strMsg);
	public static native void ThirdPartSendWeiboFail(String strMsg);
	
	public static native void ThirdPartInviteFriendSucc(String strMsg);
	public static native void ThirdPartInviteFriendFail(String strMsg);
	
	public static native void ThirdPartGetContactSucc(String strMsg);
	public static native void ThirdPartGetContactFail(String strMsg);

	public static native void ThirdPartGetFriendsSucc(String strMsg);
	public static native void ThirdPartGetFriendsFail(String strMsg);

	
	/**
	 * These native methods have no Java body, so the library that implements them must be loaded
	 * before any of them is called. Each success and failure pair carries a message string.
	 */
	public static native void ThirdPartAutoLoginSucc(String strMsg);
	public static native void ThirdPartAutoLoginFail(String strMsg);
	
	/**
	 * On success the argument is named capability, while the other callbacks take a message.
	 */
	public static native void ThirdPartLoginSucc(String capability);
	public static native void ThirdPartLoginFail(String strMsg);
	public static native void ThirdPartQuit(String strMsg);
	
	public static native void ThirdPartRetToken(String strToken);


}
