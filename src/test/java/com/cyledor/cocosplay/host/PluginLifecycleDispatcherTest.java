/*
 * Checks how PluginLifecycleDispatcher forwards host calls to the game activity. The "extra.class"
 * extra picks which activity class the host loads, so each test can use a game that handles a
 * call, lacks it or inherits it. The results show that the dispatcher returns the game's own
 * result. It returns false when no class between the game and Activity declares the method, and
 * also when the game's method throws.
 */
package com.cyledor.cocosplay.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyledor.cocosplay.LoadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLifecycleDispatcherTest {

	/**
	 * Declares no overrides, so every call reaches only Activity's own methods.
	 */
	public static class BareGameActivity extends Activity {
	}

	/**
	 * Counts onResume calls; declaring the method here lets a subclass inherit it.
	 */
	public static class BaseGameActivity extends Activity {
		int resumed;

		@Override
		protected void onResume() {
			super.onResume();
			resumed++;
		}
	}

	/**
	 * Throws from onKeyDown to check how the dispatcher handles an exception from the game.
	 */
	public static class BrokenGameActivity extends BaseGameActivity {
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			throw new IllegalStateException("broken");
		}
	}

	private static final KeyEvent KEY_A = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);

	/**
	 * Loads the unpacked APK but names the game class through "extra.class".
	 */
	private static LoadActivity host(Class<?> game) throws Exception {
		return Robolectric.buildActivity(LoadActivity.class,
				GameApk.launchIntent(GameApk.unpack().getPath()).putExtra("extra.class", game.getName())).setup()
				.get();
	}

	@Test
	public void keyDispatchReturnsWhatTheGameReturns() throws Exception {
		// The game returns true for A and false for BACK, and the dispatcher passes both through.
		LoadActivity host = host(cc.solrelor.qinsmoon.game.GameMainActivity.class);
		assertTrue(PluginLifecycleDispatcher.dispatchKeyDown(host.pluginDelegate, KeyEvent.KEYCODE_A, KEY_A));
		assertFalse(PluginLifecycleDispatcher.dispatchKeyDown(host.pluginDelegate, KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void gameLackingAMethodLeavesTheHostItsOwnBehaviour() throws Exception {
		LoadActivity host = host(BareGameActivity.class);
		// The bare game declares no onKeyDown, so dispatch returns false, and back press falls to
		// the host's default behaviour, finishing it.
		assertFalse(PluginLifecycleDispatcher.dispatchKeyDown(host.pluginDelegate, KeyEvent.KEYCODE_A, KEY_A));
		host.onBackPressed();
		assertTrue(host.isFinishing());
	}

	@Test
	public void superclassesOfTheGameAreSearchedButNotActivityItself() throws Exception {
		LoadActivity host = host(BrokenGameActivity.class);
		// onResume, declared only on BaseGameActivity, is found and runs once during setup.
		assertEquals(1, ((BaseGameActivity) host.pluginDelegate.getPluginActivity()).resumed);
		Bundle state = new Bundle();
		// onSaveInstanceState is declared only on Activity, so it is not called and the bundle
		// stays empty.
		PluginLifecycleDispatcher.dispatchSaveInstanceState(host.pluginDelegate, state);
		assertTrue(state.isEmpty());
		// The throwing onKeyDown results in false rather than an exception.
		assertFalse(PluginLifecycleDispatcher.dispatchKeyDown(host.pluginDelegate, KeyEvent.KEYCODE_A, KEY_A));
	}
}
