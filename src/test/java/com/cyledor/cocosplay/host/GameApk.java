/*
 * Prepares the game APK for host tests. unpack copies the bundled asset into the app's files
 * directory, and broken writes a temporary file that is not an APK. launchIntent builds the
 * LoadActivity intent carrying the dex path, dex-opt and lib directories, game name and package.
 */
package com.cyledor.cocosplay.host;

import android.content.Context;
import android.content.Intent;

import com.cyledor.cocosplay.LoadActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The stand-in game APK that the app carries, unpacked as the shell does, and the intent that launches it. */
public class GameApk {

	/**
	 * Copies the asset to the files directory, overwriting any earlier copy; try-with-resources
	 * closes both streams.
	 */
	public static File unpack() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File apk = new File(app.getFilesDir(), "cc.solrelor.qinsmoon.coco.jar");
		try (InputStream in = app.getAssets().open("cocosplay_game/cc.solrelor.qinsmoon.coco.jar");
				OutputStream out = new FileOutputStream(apk)) {
			in.transferTo(out);
		}
		return apk;
	}

	/** A file that exists but is no APK. */
	public static File broken() throws IOException {
		File apk = File.createTempFile("broken", ".jar");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write("not an apk".getBytes());
		}
		return apk;
	}

	/**
	 * The dex path comes from the caller, the opt and lib directories sit under the cache and
	 * files directories, and the "start from" flag marks the launch as coming from the runtime.
	 */
	public static Intent launchIntent(String dexPath) {
		Context app = RuntimeEnvironment.getApplication();
		return new Intent(app, LoadActivity.class).putExtra("extra.start.form.cocosplay", true)
				.putExtra("extra.dex.path", dexPath).putExtra("extra.dex.optpath", app.getCacheDir() + "/dexopt/")
				.putExtra("extra.lib.path", app.getFilesDir() + "/lib/").putExtra("extra.game.name", "Qinsmoon")
				.putExtra("extra.package", "cc.solrelor.qinsmoon.coco");
	}
}
