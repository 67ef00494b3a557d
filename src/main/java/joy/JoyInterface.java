/*
 * Static entry point through which a host activity reaches the SDK; each call forwards to
 * JoySystem. Lifecycle calls such as onStart, onPause and onActivityResult pass straight through.
 * Account and payment requests go through execute. It shows the floating ball on the UI thread,
 * then runs the named function with a JSON string argument. The caller's callback is wrapped so
 * the ball is hidden again once a result arrives. onDestroy ends in release, so nothing may be
 * called after it until initialize runs again.
 */
package joy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import joy.sdk.JoyPluginManager;
import joy.sdk.JoySystem;
import joy.sdk.floatutil.JoySdkFloatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyInterface {
    private static final String  TAG          = "JoyInterface";
    /**
     * String message codes exchanged with the app; Joy_Game_App_Initialized is the state the
     * renderer reports once its surface is first created.
     */
    public static final String   Joy_App_Game_KickOff			= "10001";
    public static final String   Joy_App_Game_RequsetGameInfo 	= "10002";
    public static final String   Joy_Game_App_ApplyGameInfo 	= "10003";
    public static final String   Joy_Game_App_Initialized 	= "10004";

	public static void initialize(Activity activity, JoyCallback initCallback)
	{
        JoySystem.initFloatJoySystem( activity, initCallback );

	}

	/**
	 * Identical to initialize; both start the floating-ball system.
	 */
	public static void initializeSupportFloat(Activity activity, JoyCallback initCallback)
	{
        JoySystem.initFloatJoySystem( activity, initCallback );

	}

    public static void release() {
        JoySystem.release();
    }


    public static void onStart()
    {
        JoySystem.onStart();
    }

    public static void onStop()
    {
        JoySystem.onStop();
    }

    public static void onPause()
    {
        JoySystem.onPause();
    }

    public static void onResume()
    {
        JoySystem.onResume();
    }

    public static void onDestroy()
    {
    	release();
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        JoySystem.onActivityResult(requestCode, resultCode, data);
    }

    public static void sendMessageToApp( String jsonStr )
    {
        JoySystem.sendMessageToJoyApp( jsonStr );
    }

    /**
     * All SDK functions share this path: the show, the wrapping and the call all run inside one
     * UI-thread Runnable, so the ball is visible before JoySystem.execute starts. funcName picks
     * the operation ("login", "pay" and so on) and jsonArg is its argument, or "" when there is
     * none.
     */
    private static void execute( final JoyCallback callback, final String funcName, final String jsonArg )
    {
        // 桌面浮球 ...
        JoyPluginManager.Singleton().runOnUIThread( new Runnable() {
            @Override
            public void run() {
                JoySdkFloatManager.showSuspension( true, false, JoySdkFloatManager.FROM_INTERFACE );

               JoyCallback cb = new CloseSuspensionCallback( callback );

               JoySystem.execute( funcName, jsonArg, cb );
            }
        } );
    }

    /**
     * Decorator that forwards a result to the caller's callback and then hides the floating ball
     * shown by execute.
     */
    public static class CloseSuspensionCallback implements JoyCallback {
        private JoyCallback mRealCallback ;

        public CloseSuspensionCallback( JoyCallback callback )
        {
            super();
            this.mRealCallback = callback;
        }

        @Override
        public void onCallback( String jsonStr ) {
            // 收起浮球 ...
            mRealCallback.onCallback( jsonStr );
            // The hide is posted to the UI thread because onCallback may arrive on another thread.
            JoyPluginManager.Singleton().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    JoySdkFloatManager.showSuspension( false, false, JoySdkFloatManager.FROM_INTERFACE );
                }
            } );
        }
    }

    public static void login( final JoyCallback callback, int flag ) {

        JSONObject json = new JSONObject();
        try {
            // The flag travels as a string, so flag 2 becomes {"flag":"2"}.
            json.put("flag", ""+flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "login param json:" + json);
        execute(callback, "login", json.toString());
    }


    public static void bind( final JoyCallback callback) {
        execute(callback, "bind", "");
    }

    public static void logout( final JoyCallback callback) {
        execute(callback, "logout", "");
    }

    public static void AccountSwitch( final JoyCallback callback) {
        execute(callback, "accountSwitch", "");
    }

	/**
	 * Builds the billing JSON: money is stored as a number, every other field as a string. The +""
	 * turns a null argument into the text "null" rather than dropping the key.
	 */
	public static void pay(int money, String type, String name, int count, String ext1,
			String ext2, String ext3, String ext4, final JoyCallback callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("money", money );
            json.put("type", type+"type" );
            json.put("name", name+"" );
            json.put("count", count+"" );
            json.put("ext1", ext1+"" );
            json.put("ext2", ext2+"" );
            json.put("ext3", ext3+"" );
            json.put("ext4", ext4+"" );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "pay ... billingInfoJson:" + json.toString());

		execute(callback, "pay", json.toString());
	}


}
