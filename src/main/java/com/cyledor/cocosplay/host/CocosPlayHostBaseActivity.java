/*
 * Hosts a plugin activity loaded from a dex file named in the launching intent, and forwards this
 * activity's lifecycle, input and result callbacks to it. onCreate checks that the dex file
 * exists, reads the dex, optimized-dex and library paths plus the target class, builds the
 * plugin's class loader and attaches a PluginDelegate through startPluginActivity. Later callbacks
 * pass that delegate to PluginLifecycleDispatcher. Activity and service starts whose intent
 * carries the plugin-mode extra are routed through a new instance of this host class or through
 * PluginDelegate instead of going to the system.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.io.File;
import java.lang.reflect.Method;

public abstract class CocosPlayHostBaseActivity extends Activity implements PluginHost {

	protected Context hostActivity;

	protected String applicationClassName;

	protected PluginDelegate pluginDelegate;

	/**
	 * True when the requested class matches the plugin's main activity, ignoring case; getIntent
	 * then adds the launcher action and category.
	 */
	protected boolean isMainActivity;

	/**
	 * Class of the plugin activity to host: the extra.class extra, or the package's default
	 * activity when that extra is empty.
	 */
	protected String mPluginActivityClassName;

	/**
	 * Loads the plugin's classes from the three paths below; it is also set as the extras loader
	 * on result intents so that plugin types in their extras can be unparcelled.
	 */
	protected ClassLoader mDexClassLoader;

	protected String dexPath;

	protected String dexOptimizedPath;

	protected String libPath;

	protected String pluginPackageName;

	/**
	 * Fills the path fields and plugin details from the intent extras. When no parsed package is
	 * available for dexPath, the loader, package and application names stay null and the requested
	 * class name is kept as given.
	 */
	private void loadPluginFromIntent(Intent intent) {

		if (intent != null) {

			dexPath = intent.getStringExtra("extra.dex.path");

			dexOptimizedPath = intent.getStringExtra("extra.dex.optpath");

			libPath = intent.getStringExtra("extra.lib.path");

			mPluginActivityClassName = intent.getStringExtra("extra.class");

			PackageParser.Package pkg = CocosPlayPluginContext
					.getPluginPackage(dexPath).getParsedPackage();
			if (pkg != null) {
				pluginPackageName = pkg.packageName;
				mDexClassLoader = CocosPlayPluginContext.getClassLoader(this,
						dexPath, dexOptimizedPath, libPath);
				applicationClassName = pkg.applicationInfo.className;
				// fall back to the package's default activity when none was requested
				if (CocosPlayHostUtils.isEmpty(mPluginActivityClassName))
					mPluginActivityClassName = CocosPlayHostUtils
							.getDefaultActivityName(pkg);
			}

		}

	}

	/**
	 * When the file at extra.dex.path is absent, this passes the game name to the missing-resource
	 * hook, shows a short toast, finishes the activity and returns false, so onCreate skips
	 * loading.
	 */
	private boolean checkGameResourcesExist(Intent intent) {

		String gameName = intent.getStringExtra("extra.game.name");

		dexPath = intent.getStringExtra("extra.dex.path");

		File f = new File(dexPath);

		if (!f.exists()) {

			CocosPlayHostUtils.onGameResourceMissing(this, intent, gameName);

			Toast.makeText(this, "未找到游戏资源", Toast.LENGTH_SHORT).show();

			finish();

			return false;
		}

		return true;
	}

	private void checkLauncherActivity() {
		String pluginMainActivityClassName = CocosPlayPluginContext
				.getPluginPackage(dexPath).getMainActivityClassName();

		isMainActivity = pluginMainActivityClassName
				.equalsIgnoreCase(mPluginActivityClassName);

	}

	/**
	 * Action and category are added in place to the intent the activity was started with. At the
	 * first call, in onCreate, isMainActivity is still false, so that call sees the intent
	 * unchanged.
	 */
	@Override
	public Intent getIntent() {
		Intent intent = super.getIntent();
		if (isMainActivity) {
			if (intent == null)
				intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

		}
		return intent;
	}

	public ClassLoader getPluginClassLoader() {
		return mDexClassLoader;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = data;
		// A null result is replaced by an empty intent, so the plugin always receives one.
		if (intent == null)
			intent = new Intent();
		intent.setExtrasClassLoader(mDexClassLoader);
		PluginLifecycleDispatcher.dispatchActivityResult(pluginDelegate,
				requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {

		try {

			if (getParent() != null) {
				return;
			}

			Class<?> clazz = pluginDelegate.getPluginActivityClass();

			// getDeclaredMethod finds only a method declared on the plugin class itself, not an
			// inherited one. When none exists, NoSuchMethodException falls back to the host's
			// default back handling. Any other failure is logged and the press is dropped.
			Method method = clazz.getDeclaredMethod("onBackPressed");

			method.setAccessible(true);

			method.invoke(pluginDelegate.getPluginActivity());

		} catch (NoSuchMethodException e) {
			super.onBackPressed();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PluginLifecycleDispatcher.dispatchConfigurationChanged(pluginDelegate,
				newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		// The delegate is created before the resource check so that lifecycle callbacks still
		// running after finish() have a delegate to pass on.
		pluginDelegate = new PluginDelegate();
		Intent intent = getIntent();

		if (checkGameResourcesExist(intent)) {
			loadPluginFromIntent(intent);
			checkLauncherActivity();
			CocosPlayHostUtils.log("cocosplay",
					"CocosPlayHostBaseActivity startActivity: "
							+ mPluginActivityClassName);

			startPluginActivity(applicationClassName, mPluginActivityClassName, intent);

		}

	}

	public void startGameActivity(Intent intent) {
	}

	@Override
	public void startPluginActivity(String appClass, String activityClass, Intent intent) {
		try {
			// If attaching throws, the failure is logged and the host finishes without dispatching
			// create; otherwise create is dispatched with a null bundle.
			pluginDelegate.attach(this, mDexClassLoader, appClass, activityClass, intent);
		} catch (Exception e) {
			CocosPlayHostUtils.log("cocosplay", "cannot start " + activityClass + ": " + e);
			finish();
			return;
		}
		PluginLifecycleDispatcher.dispatchCreate(pluginDelegate, null);
	}

	@Override
	public void startPluginActivityForResult(Intent intent, int requestCode, boolean forResult) {
		// Copies the plugin's intent but points it at this same concrete host class, with the
		// target class and current paths, so the new host's onCreate loads the same plugin. The
		// intent must name a component. The game name comes from the intent that started this
		// host.
		Intent hostIntent = new Intent(intent);
		hostIntent.removeExtra("extra.is.plugin.mode");
		hostIntent.setClass(this, getClass());
		hostIntent.putExtra("extra.class", intent.getComponent().getClassName());
		hostIntent.putExtra("extra.dex.path", dexPath);
		hostIntent.putExtra("extra.dex.optpath", dexOptimizedPath);
		hostIntent.putExtra("extra.lib.path", libPath);
		hostIntent.putExtra("extra.game.name", super.getIntent().getStringExtra("extra.game.name"));
		if (forResult)
			super.startActivityForResult(hostIntent, requestCode);
		else
			super.startActivity(hostIntent);
	}

	@Override
	public ComponentName startPluginService(Intent intent) {
		try {
			// A failed start is logged and reported as null.
			return PluginDelegate.startService(this, mDexClassLoader, intent);
		} catch (Exception e) {
			CocosPlayHostUtils.log("cocosplay", "cannot start " + intent.getComponent() + ": " + e);
			return null;
		}
	}

	@Override
	public boolean stopPluginService(Intent intent) {
		return PluginDelegate.stopService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PluginLifecycleDispatcher.dispatchDestroy(pluginDelegate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (getParent() != null) {
			return false;
		}

		// Back and menu, like any other key, go to the plugin first and reach the default handling
		// only when the plugin does not consume them; inside a parent no key is handled.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (PluginLifecycleDispatcher.dispatchKeyDown(pluginDelegate,
					keyCode, event)) {
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		if (PluginLifecycleDispatcher.dispatchKeyDown(pluginDelegate,
				keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PluginLifecycleDispatcher.dispatchNewIntent(pluginDelegate, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginLifecycleDispatcher.dispatchPause(pluginDelegate);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		PluginLifecycleDispatcher.dispatchPostCreate(pluginDelegate,
				savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginLifecycleDispatcher.dispatchRestart(pluginDelegate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		PluginLifecycleDispatcher.dispatchRestoreInstanceState(pluginDelegate,
				savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginLifecycleDispatcher.dispatchResume(pluginDelegate);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PluginLifecycleDispatcher.dispatchSaveInstanceState(pluginDelegate, outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginLifecycleDispatcher.dispatchStart(pluginDelegate);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginLifecycleDispatcher.dispatchStop(pluginDelegate);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouchEvent = false;
		try {
			Class<?> clazz = pluginDelegate.getPluginActivityClass();

			// Same lookup rule as onBackPressed. When the plugin's method returns false, is
			// missing or fails, the host's own onTouchEvent decides.
			Method method = clazz.getDeclaredMethod("onTouchEvent",
					MotionEvent.class);

			method.setAccessible(true);

			isTouchEvent = (Boolean) method.invoke(pluginDelegate.getPluginActivity(), event);

			if (!isTouchEvent)
				isTouchEvent = super.onTouchEvent(event);
		} catch (NoSuchMethodException e) {
			isTouchEvent = super.onTouchEvent(event);
		} catch (Exception e) {

			e.printStackTrace();
			isTouchEvent = super.onTouchEvent(event);
		}

		return isTouchEvent;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		PluginLifecycleDispatcher.dispatchWindowFocusChanged(pluginDelegate, hasFocus);
	}

	@Override
	public void startActivity(Intent intent) {
		// Intents flagged with extra.is.plugin.mode open another plugin activity through a new
		// host instance; unflagged ones go to the system. The same flag decides for
		// startActivityForResult, startService and stopService below.
		if (intent.getBooleanExtra("extra.is.plugin.mode", false))
			startPluginActivityForResult(intent, 0, false);
		else
			super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (intent.getBooleanExtra("extra.is.plugin.mode", false))
			startPluginActivityForResult(intent, requestCode, true);
		else
			super.startActivityForResult(intent, requestCode);
	}

	@Override
	public ComponentName startService(Intent intent) {
		return intent.getBooleanExtra("extra.is.plugin.mode", false) ? startPluginService(intent)
				: super.startService(intent);
	}

	@Override
	public boolean stopService(Intent intent) {
		return intent.getBooleanExtra("extra.is.plugin.mode", false) ? stopPluginService(intent)
				: super.stopService(intent);
	}
}
