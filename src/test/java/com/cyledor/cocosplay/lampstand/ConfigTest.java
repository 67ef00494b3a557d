/*
 * Tests how Config decides whether to unpatch and whether to clean game data by comparing the
 * version kept in shared preferences with the app's own version. init and destroy wrap each test
 * in a CocosPlay setup rooted at a temporary folder. Every config() call first clears Config's
 * static instance by reflection, so each read starts from the preferences as a new process would.
 */
package com.cyledor.cocosplay.lampstand;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.lampstand.activity.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The version rules, with the app at versionCode 1, versionName "1.0" and patches supported from version 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        CocosPlay.init(app, "appid", temp.getRoot().getPath());
    }

    @After
    public void destroy() {
        CocosPlay.destroy();
    }

    /** The Config that a new process of the app reads from the kept version. */
    private Config config() throws Exception {
        // Nulling the private static field config by reflection makes the next getInstance build
        // its Config from the preferences again, instead of reusing the one from the previous
        // step.
        Field config = Config.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        return Config.getInstance(Robolectric.buildActivity(LoadingActivity.class).get());
    }

    private void keep(int code, String name) {
        // Writes the version code and name and resets the unpatch flag to false; commit writes
        // synchronously, so the next config() already sees the values.
        app.getSharedPreferences(Config.SETTING_NAME, 0).edit().putInt(Config.KEY_CURRENT_VERSION_CODE, code)
                .putString(Config.KEY_CURRENT_VERSION_NAME, name).putBoolean(Config.KEY_NEED_TO_UNPATCH, false).commit();
    }

    @Test
    public void versionRules() throws Exception {
        // With nothing kept yet, a first run needs both an unpatch and a data clean.
        Config first = config();
        assertTrue(first.isNeedUnPatch());
        assertTrue(first.isNeedCleanData());

        // Keeping exactly the app's own versionCode 1 and versionName "1.0" leaves nothing to do.
        keep(1, "1.0");
        Config same = config();
        assertFalse(same.isNeedUnPatch());
        assertFalse(same.isNeedCleanData());

        // Version code 3 is not listed as patchable (only 1 is), so an unpatch is needed. The
        // versionName still equals "1.0", so the data is kept. No scene patch version file is
        // written under the root's appid/games/<package>/ folder.
        keep(3, "1.0");
        Config unlisted = config();
        assertTrue(unlisted.isNeedUnPatch());
        assertFalse(unlisted.isNeedCleanData());
        assertFalse(new File(temp.getRoot(), "appid/games/" + app.getPackageName() + "/scene_patch_version.json").exists());
    }
}
