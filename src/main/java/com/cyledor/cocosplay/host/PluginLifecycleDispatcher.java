/*
 * Sends each host callback to the game's activity by reflection, through one shared lookup in
 * invoke. The lookup walks the class chain of the delegate's activity class and calls the first
 * matching declaration. A missing method or a failed call is logged or skipped and never thrown,
 * so the host's own lifecycle always runs on. A delegate that has not been attached has no class,
 * so every dispatch does nothing.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the lifecycle and input methods of the game's activity held by a PluginDelegate. A method is called when the
 * game's class or one of its superclasses below android.app.Activity declares it; otherwise nothing happens and the
 * host keeps its own behaviour.
 */
public class PluginLifecycleDispatcher {

	static void dispatchCreate(PluginDelegate delegate, Bundle savedInstanceState) {
		invoke(delegate, "onCreate", new Class<?>[] { Bundle.class }, savedInstanceState);
	}

	public static void dispatchActivityResult(PluginDelegate delegate, int requestCode, int resultCode, Intent data) {
		invoke(delegate, "onActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode,
				resultCode, data);
	}

	public static void dispatchConfigurationChanged(PluginDelegate delegate, Configuration newConfig) {
		invoke(delegate, "onConfigurationChanged", new Class<?>[] { Configuration.class }, newConfig);
	}

	public static void dispatchDestroy(PluginDelegate delegate) {
		invoke(delegate, "onDestroy", new Class<?>[0]);
	}

	/** True when the game's activity handled the key. */
	public static boolean dispatchKeyDown(PluginDelegate delegate, int keyCode, KeyEvent event) {
		// invoke gives null when the method is missing, when it failed, or when it returns void.
		// Boolean.TRUE.equals turns each of these into false, so the host handles the key itself.
		return Boolean.TRUE.equals(invoke(delegate, "onKeyDown", new Class<?>[] { int.class, KeyEvent.class },
				keyCode, event));
	}

	public static void dispatchNewIntent(PluginDelegate delegate, Intent intent) {
		invoke(delegate, "onNewIntent", new Class<?>[] { Intent.class }, intent);
	}

	public static void dispatchPause(PluginDelegate delegate) {
		invoke(delegate, "onPause", new Class<?>[0]);
	}

	public static void dispatchPostCreate(PluginDelegate delegate, Bundle savedInstanceState) {
		invoke(delegate, "onPostCreate", new Class<?>[] { Bundle.class }, savedInstanceState);
	}

	public static void dispatchRestart(PluginDelegate delegate) {
		invoke(delegate, "onRestart", new Class<?>[0]);
	}

	public static void dispatchRestoreInstanceState(PluginDelegate delegate, Bundle savedInstanceState) {
		invoke(delegate, "onRestoreInstanceState", new Class<?>[] { Bundle.class }, savedInstanceState);
	}

	public static void dispatchResume(PluginDelegate delegate) {
		invoke(delegate, "onResume", new Class<?>[0]);
	}

	public static void dispatchSaveInstanceState(PluginDelegate delegate, Bundle outState) {
		invoke(delegate, "onSaveInstanceState", new Class<?>[] { Bundle.class }, outState);
	}

	public static void dispatchStart(PluginDelegate delegate) {
		invoke(delegate, "onStart", new Class<?>[0]);
	}

	public static void dispatchStop(PluginDelegate delegate) {
		invoke(delegate, "onStop", new Class<?>[0]);
	}

	public static void dispatchWindowFocusChanged(PluginDelegate delegate, boolean hasFocus) {
		invoke(delegate, "onWindowFocusChanged", new Class<?>[] { boolean.class }, hasFocus);
	}

	/** Calls the method on the game's activity; null when there is none, the game lacks the method or it failed. */
	private static Object invoke(PluginDelegate delegate, String name, Class<?>[] types, Object... args) {
		// The walk starts at the game's class and stops before Activity, so the framework's own
		// implementations are never called from here. It also stops at null, which is the case
		// before attach.
		for (Class<?> clazz = delegate.getPluginActivityClass(); clazz != null
				&& clazz != Activity.class; clazz = clazz.getSuperclass()) {
			Method method;
			try {
				// getDeclaredMethod matches the exact parameter types, so an overload with other
				// types is skipped. It only sees methods declared at this level, not inherited
				// ones.
				method = clazz.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				// The method is not declared at this level, so the walk moves on to the
				// superclass.
				continue;
			}
			try {
				// Needed because lifecycle methods such as onCreate are protected and are called
				// here from outside the game's class.
				method.setAccessible(true);
				return method.invoke(delegate.getPluginActivity(), args);
			} catch (InvocationTargetException e) {
				// InvocationTargetException wraps whatever the game's method threw. Its cause is
				// logged and swallowed, so a failing game callback does not break the host.
				CocosPlayHostUtils.log("cocosplay", "game " + name + " failed: " + e.getCause());
			} catch (Exception e) {
				CocosPlayHostUtils.log("cocosplay", "cannot call game " + name + ": " + e);
			}
			// After a failed call the walk stops, and no superclass version is tried.
			return null;
		}
		return null;
	}
}
