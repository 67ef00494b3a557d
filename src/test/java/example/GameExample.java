/*
 * Runs a game activity in Robolectric through the plug-in flow. Game creates the user and IAP
 * plug-ins in onCreate and forwards its lifecycle calls to UserCoco's static hooks. run then logs
 * in, buys, logs out through the user centre dialog, opens the update dialog against an ApkServer,
 * pays through Iydpay's screen and closes the activity. Steps are synchronised with JoyTestGame's
 * await and awaitCall, mostly by waiting for the plug-ins' result lists to grow.
 */
package example;

import static joy.JoyTestGame.await;
import static joy.JoyTestGame.awaitCall;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import cc.solrelor.downloader.ApkServer;
import cc.solrelor.qinsmoon.coco.R;

import com.iydpay.iydpay_lib.Iydpay;

import java.util.Hashtable;

import joy.JoyCallback;
import joy.JoyInterface;
import joy.sdk.JoyPay;
import joy.sdk.ShadowJoySystem;

import org.cocos2dx.lib.UpadateGame;
import org.cocos2dx.plugin.CocoInit;
import org.cocos2dx.plugin.IAPCoco;
import org.cocos2dx.plugin.IAPWrapper;
import org.cocos2dx.plugin.UserCoco;
import org.cocos2dx.plugin.UserWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game's part, run in Robolectric: {@link Game} is a game activity that hosts the Joy SDK and
 * the user and IAP plug-ins; {@link #run} plays a player tapping through it and prints what the
 * plug-ins report (the plug-in framework's stand-ins print each result).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Implementing CocoInit gives the plug-ins an object to call CocoInitialize on.
     */
    public static class Game extends Activity implements CocoInit {
        public UserCoco user;
        public IAPCoco iap;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both plug-ins get this activity, and both are configured with the same empty cpInfo
            // table.
            user = new UserCoco(this);
            iap = new IAPCoco(this);
            user.setDebugMode(true);
            Hashtable<String, String> cpInfo = new Hashtable<String, String>();
            user.configDeveloperInfo(cpInfo);
            iap.configDeveloperInfo(cpInfo);
        }

        // Called once by the plug-ins' configDeveloperInfo: the game initializes the Joy SDK here.
        @Override
        public void CocoInitialize(Hashtable<String, String> cpInfo) {
            JoyInterface.initialize(this, new JoyCallback() {
                public void onCallback(String json) {
                    System.out.println("Joy SDK initialized " + json);
                }
            });
        }

        /**
         * The product goes to payForProduct as a Hashtable keyed billNO, name and price.
         */
        public void buy(String billNO, String name, String price) {
            Hashtable<String, String> product = new Hashtable<String, String>();
            product.put("billNO", billNO);
            product.put("name", name);
            product.put("price", price);
            iap.payForProduct(product);
        }

        public void offerUpdate(String apkUrl) {
            // Shows UpadateGame with the UpadateDialog style, a Chinese prompt asking whether to
            // update to the new version, and the given APK URL.
            new UpadateGame(this, R.style.UpadateDialog, "发现新版本，是否更新？", apkUrl).show();
        }

        @Override
        protected void onStart() {
            super.onStart();
            UserCoco.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            UserCoco.onResume();
        }

        @Override
        protected void onPause() {
            // In onPause, onStop and onDestroy the plug-in hook runs before the superclass call,
            // the reverse of the order in onStart and onResume.
            UserCoco.onPause();
            super.onPause();
        }

        @Override
        protected void onStop() {
            UserCoco.onStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            UserCoco.onDestroy();
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The Iydpay screen's result, fed back near the end of run, reaches UserCoco through
            // this forward.
            UserCoco.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        // The device ID is set before setup, so code that reads it while the activity is created
        // finds a value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        // setup runs onCreate, whose plug-in configuration leads to the Joy SDK being initialised;
        // awaitCall waits for the initJoy call.
        awaitCall("initJoy");

        // The user and IAP plug-ins
        System.out.println("-- login");
        game.user.login();
        // The counts are cumulative per list: UserWrapper holds 1 result after login and 3 after
        // logout, and IAPWrapper holds 2 after the single purchase.
        await(() -> UserWrapper.results.size() == 1);
        System.out.println("session " + game.user.getSessionID() + ", user " + game.user.currentUserName());

        System.out.println("-- buy 600");
        game.buy("order-1", "金币", "600");
        await(() -> IAPWrapper.results.size() == 2);

        System.out.println("-- user centre, 退出登陆");
        game.user.showCenter();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog centre = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(centre).getTitle() + " / " + shadowOf(centre).getMessage());
        // The centre dialog's positive button is the logout step printed above.
        centre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> UserWrapper.results.size() == 3);

        System.out.println("-- update dialog");
        ApkServer server = new ApkServer(1000);
        game.offerUpdate(server.url("/game.apk"));
        await(() -> true);
        TextView text = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.upadategame_content_text);
        System.out.println("dialog: " + text.getText());
        ShadowAlertDialog.getLatestDialog().dismiss();
        server.stop();

        System.out.println("-- the native core pays through Iydpay");
        // The user name from login is passed to initPay. pay then starts Iydpay's PayActivity for
        // a result, and the test builds that screen from the same intent.
        JoyPay.initPay("app1", game.user.currentUserName());
        await(() -> true);
        JoyPay.getPayList();
        await(() -> true);
        JoyPay.pay("gold", "", "", "", "", "");
        ShadowActivity.IntentForResult pay = shadowOf(game).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(Iydpay.PayActivity.class, pay.intent).setup().get();
        System.out.println("Iydpay's pay screen answers " + shadowOf(screen).getResultCode() + " "
                + shadowOf(screen).getResultIntent().getStringExtra("receipt"));
        // Handing the pay screen's result code and intent back to the game triggers its
        // onActivityResult.
        shadowOf(game).receiveResult(pay.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        System.out.println("-- pause, resume, close");
        // The activity is paused, resumed, paused, stopped and destroyed through the forwarded
        // hooks. The native pay result call is awaited afterwards, then every call the native side
        // recorded is printed.
        controller.pause().resume().pause().stop().destroy();
        awaitCall("nativePayResoult");
        System.out.println("the native core got:");
        for (String call : ShadowJoySystem.calls) {
            System.out.println("  " + call);
        }
    }
}
