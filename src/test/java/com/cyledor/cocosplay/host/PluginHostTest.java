/*
 * Drives LoadActivity as host of the game APK. The game activity inside the APK writes each call
 * it receives onto its screen, so comparing that text shows which key, touch, lifecycle, result
 * and back calls the host forwarded. Other tests cover a missing or unreadable APK, and the
 * plugin-mode extra that reroutes activity and service starts made through the host.
 */
package com.cyledor.cocosplay.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyledor.cocosplay.LoadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {

	/**
	 * Target class for the plugin-mode start test; it has no behaviour of its own.
	 */
	public static class OtherGameActivity extends Activity {
	}

	/**
	 * Appends each lifecycle call to a static string so the test can check their order and count.
	 */
	public static class GameService extends Service {
		static String calls = "";

		@Override
		public void onCreate() {
			calls += "create ";
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			calls += "start ";
			return START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			calls += "destroy ";
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void hostRunsTheGameAndForwardsItsCalls() throws Exception {
		ActivityController<LoadActivity> controller = Robolectric
				.buildActivity(LoadActivity.class, GameApk.launchIntent(GameApk.unpack().getPath())).setup();
		LoadActivity host = controller.get();
		// The host exposes the loaded game activity through its plugin delegate.
		Activity game = (Activity) host.pluginDelegate.getPluginActivity();
		assertEquals("cc.solrelor.qinsmoon.game.GameMainActivity", game.getClass().getName());

		// Both the key and the touch report handled, because the game handles them.
		assertTrue(host.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(host.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		controller.pause().resume();
		// The game's request is recorded on the host, and the result delivered to the host reaches
		// the game as code 7 with RESULT_OK (-1).
		game.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null);
		host.onBackPressed();

		// The screen shows the game name twice and then each forwarded call in order; 29 is
		// KEYCODE_A.
		TextView screen = (TextView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Qinsmoon\nQinsmoon\nonResume\nonKeyDown 29\nonTouchEvent\nonPause\nonResume\n"
				+ "onActivityResult 7 -1\nonBackPressed", screen.getText().toString());
		// Back press inside the game finishes the game activity.
		assertTrue(game.isFinishing());
	}

	@Test
	public void missingApkToastsAndFinishes() {
		// A path that does not exist gives a toast, finishes the host and leaves no game activity.
		LoadActivity host = Robolectric.buildActivity(LoadActivity.class, GameApk.launchIntent("/no/such.jar"))
				.setup().get();
		assertEquals("未找到游戏资源", ShadowToast.getTextOfLatestToast());
		assertTrue(host.isFinishing());
		assertNull(host.pluginDelegate.getPluginActivity());
	}

	@Test
	public void unreadableApkFinishesTheHost() throws Exception {
		// A file that cannot be read as an APK also finishes the host with no game activity.
		LoadActivity host = Robolectric.buildActivity(LoadActivity.class, GameApk.launchIntent(GameApk.broken().getPath()))
				.setup().get();
		assertTrue(host.isFinishing());
		assertNull(host.pluginDelegate.getPluginActivity());
	}

	@Test
	public void pluginModeStartsTheGameActivityInANewHost() throws Exception {
		String dexPath = GameApk.unpack().getPath();
		LoadActivity host = Robolectric.buildActivity(LoadActivity.class, GameApk.launchIntent(dexPath)).setup().get();
		// With the plugin-mode extra, the start becomes a new LoadActivity launch with the same
		// request code and dex path, and the extra is removed. A second host built from that
		// intent loads OtherGameActivity as its game.
		host.startActivityForResult(
				new Intent(host, OtherGameActivity.class).putExtra("extra.is.plugin.mode", true), 5);

		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(5, started.requestCode);
		assertEquals(LoadActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(dexPath, started.intent.getStringExtra("extra.dex.path"));
		assertFalse(started.intent.hasExtra("extra.is.plugin.mode"));
		LoadActivity second = Robolectric.buildActivity(LoadActivity.class, started.intent).setup().get();
		assertTrue(second.pluginDelegate.getPluginActivity() instanceof OtherGameActivity);
		assertFalse(second.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void pluginServiceIsCreatedOnceAndStoppedOnce() throws Exception {
		LoadActivity host = Robolectric
				.buildActivity(LoadActivity.class, GameApk.launchIntent(GameApk.unpack().getPath())).setup().get();
		Intent intent = new Intent(host, GameService.class).putExtra("extra.is.plugin.mode", true);

		// Two starts create the service once and start it twice. The first stop returns true and
		// destroys it, and the second returns false because nothing is running.
		ComponentName name = host.startService(intent);
		host.startService(intent);
		assertEquals(GameService.class.getName(), name.getClassName());
		assertTrue(host.stopService(intent));
		assertFalse(host.stopService(intent));
		assertEquals("create start start destroy ", GameService.calls);
	}
}
