package com.cyledor.cocosplay.host.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class CocosPlayHostUtils {

	private static final String TAG = "cocosplay";

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/** The activity of the package that has the MAIN action and the LAUNCHER category, or null. */
	public static String getDefaultActivityName(PackageParser.Package pkg) {
		for (PackageParser.Activity activity : pkg.activities) {
			for (PackageParser.ActivityIntentInfo info : activity.intents) {
				if (info.hasAction(Intent.ACTION_MAIN) && info.hasCategory(Intent.CATEGORY_LAUNCHER))
					return activity.className;
			}
		}
		return null;
	}

	public static void onGameResourceMissing(Activity activity, Intent intent, String gameName) {
		log(TAG, "game resource missing: " + gameName + " " + intent.getStringExtra("extra.dex.path"));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** True when the host APK carries no separate game assets (assets/cocosplay_game_assets/). */
	public static boolean isAloneAssetsInHost(Activity activity) {
		try {
			String[] files = activity.getAssets().list("cocosplay_game_assets");
			return files == null || files.length == 0;
		} catch (IOException e) {
			return true;
		}
	}
}
