/*
 * Checks that Util.copyAssets copies each file of the cocosplay_game asset folder into a
 * directory. Each file's name must go to the callback and its full path to the list, in the order
 * asserted. A file already present must be overwritten.
 */
package com.cyledor.cocosplay.lampstand.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void copyAssetsReplacesTheFilesOfTheFolderAndReportsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = temp.getRoot().getPath() + "/";
        // A 5000-byte zero-filled music.mp3 already exists. Its length must end up equal to the
        // asset's, which shows existing files are replaced rather than skipped.
        Files.write(new File(dir + "music.mp3").toPath(), new byte[5000]);
        List<String> names = new ArrayList<String>();
        ArrayList<String> files = new ArrayList<String>();
        Util.copyAssets(app, "cocosplay_game", dir, names::add, files);
        assertEquals(Arrays.asList("background.jpg", "cc.solrelor.qinsmoon.coco.jar", "music.mp3"), names);
        assertEquals(Arrays.asList(dir + "background.jpg", dir + "cc.solrelor.qinsmoon.coco.jar", dir + "music.mp3"), files);
        assertEquals(app.getAssets().openFd("cocosplay_game/music.mp3").getLength(), new File(dir + "music.mp3").length());
    }
}
