package com.cyledor.cocosplay.host;

import android.content.ComponentName;
import android.content.Intent;

/**
 * A host activity that runs the activities and services of a game APK inside itself.
 */
public interface PluginHost {

	/** Creates the game activity activityClass (of the game application appClass) inside this host. */
	void startPluginActivity(String appClass, String activityClass, Intent intent);

	/** Starts the game activity named by the intent's component in a new host activity. */
	void startPluginActivityForResult(Intent intent, int requestCode, boolean forResult);

	ComponentName startPluginService(Intent intent);

	boolean stopPluginService(Intent intent);
}
