package com.cyledor.cocosplay.host;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentController;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the game's activity that runs inside a host activity. The game's activity is created through the game's class
 * loader and attached to the host: it draws into the host's window, and its finish and activity starts go through the
 * host, as for an activity embedded in a parent.
 */
public class PluginDelegate {

	/** Fields of the host that the game's activity shares. */
	private static final String[] HOST_FIELDS = { "mApplication", "mWindow", "mWindowManager", "mActivityInfo",
			"mComponent", "mUiThread" };

	/** The game's own Application objects, one per class name. */
	private static final Map<String, Application> pluginApplications = new HashMap<String, Application>();

	/** The game's services running in the host's process, by class name. */
	private static final Map<String, Service> pluginServices = new HashMap<String, Service>();

	private static int lastStartId;

	private Object pluginActivity;

	private Class<?> pluginActivityClass;

	public Object getPluginActivity() {
		return pluginActivity;
	}

	public Class<?> getPluginActivityClass() {
		return pluginActivityClass;
	}

	void attach(Activity host, ClassLoader loader, String appClass, String activityClass, Intent intent)
			throws Exception {
		Class<?> clazz = loader.loadClass(activityClass);
		Activity activity = (Activity) clazz.newInstance();
		attachBaseContext(activity, host);
		for (String name : HOST_FIELDS)
			setField(activity, name, getField(host, name));
		setField(activity, "mParent", host);
		((FragmentController) getField(activity, "mFragments")).attachHost(null);
		if (!CocosPlayHostUtils.isEmpty(appClass))
			setField(activity, "mApplication", getPluginApplication(host, loader, appClass));
		activity.setIntent(intent);
		pluginActivityClass = clazz;
		pluginActivity = activity;
	}

	/** Runs the game's service named by the intent: created on the first start, then started for each intent. */
	static ComponentName startService(Context host, ClassLoader loader, Intent intent) throws Exception {
		String className = intent.getComponent().getClassName();
		Service service = pluginServices.get(className);
		if (service == null) {
			service = (Service) loader.loadClass(className).newInstance();
			attachBaseContext(service, host.getApplicationContext());
			service.onCreate();
			pluginServices.put(className, service);
		}
		service.onStartCommand(intent, 0, ++lastStartId);
		return intent.getComponent();
	}

	/** Destroys the game's service named by the intent; false when it was not running. */
	static boolean stopService(Intent intent) {
		Service service = pluginServices.remove(intent.getComponent().getClassName());
		if (service == null)
			return false;
		service.onDestroy();
		return true;
	}

	private static Application getPluginApplication(Activity host, ClassLoader loader, String appClass)
			throws Exception {
		Application application = pluginApplications.get(appClass);
		if (application == null) {
			application = (Application) loader.loadClass(appClass).newInstance();
			attachBaseContext(application, host.getApplicationContext());
			application.onCreate();
			pluginApplications.put(appClass, application);
		}
		return application;
	}

	private static void attachBaseContext(ContextWrapper wrapper, Context base) throws Exception {
		Method method = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		method.setAccessible(true);
		method.invoke(wrapper, base);
	}

	private static Object getField(Activity activity, String name) throws Exception {
		Field field = Activity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private static void setField(Activity activity, String name, Object value) throws Exception {
		Field field = Activity.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(activity, value);
	}
}
