/*
 * Checks CocosPlayPluginContext against the APK that GameApk unpacks. It covers reading the
 * launcher activity and package from that APK, throwing on a broken APK, and reusing one class
 * loader per APK until the file's modification time changes. Each test fetches its own APK file,
 * so the tests share only what CocosPlayPluginContext itself keeps between calls.
 */
package com.cyledor.cocosplay.host.plugin.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.cyledor.cocosplay.host.GameApk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CocosPlayPluginContextTest {

	@Test
	public void mainActivityIsTheLauncherActivityOfTheApk() throws Exception {
		String apk = GameApk.unpack().getPath();
		assertEquals("cc.solrelor.qinsmoon.game.GameMainActivity", CocosPlayPluginContext.getMainActivityName(apk));
		assertEquals("cc.solrelor.qinsmoon.coco",
				CocosPlayPluginContext.getPluginPackage(apk).getParsedPackage().packageName);
	}

	@Test(expected = Exception.class)
	public void badApkThrowsForTheMainActivityName() throws Exception {
		CocosPlayPluginContext.getMainActivityName(GameApk.broken().getPath());
	}

	@Test
	public void classLoaderIsSharedUntilTheApkChanges() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File apk = GameApk.unpack();
		// The first loader is kept so later calls can be compared with it by identity; the same
		// path with an unchanged file must give back this very object.
		ClassLoader first = CocosPlayPluginContext.getClassLoader(context, apk.getPath(), null, null);
		assertSame(first, CocosPlayPluginContext.getClassLoader(context, apk.getPath(), null, null));
		// Moving the modification time back by 60000 ms (one minute) is the only change, and the
		// path stays the same. A different loader therefore shows that a changed timestamp alone
		// makes the context build a new one.
		apk.setLastModified(apk.lastModified() - 60000);
		assertNotSame(first, CocosPlayPluginContext.getClassLoader(context, apk.getPath(), null, null));
	}
}
