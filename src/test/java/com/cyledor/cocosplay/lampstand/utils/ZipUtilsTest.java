/*
 * Builds a small zip in which each entry's content is its own name, then checks ZipUtils.
 * unpackZip must extract the entries under a prefix into a folder and report each path it writes.
 * It must skip excluded subfolders, entries outside the prefix and names that climb out with "..".
 * unZipLibrary must gather the files under lib/ into one folder.
 */
package com.cyledor.cocosplay.lampstand.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each entry holds its name in UTF-8, so an extracted file shows which entry it came from.
     * newFile throws if the file already exists, so zip can be called only once per test.
     */
    private String zip(String... names) throws Exception {
        File file = temp.newFile("app.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
        }
        out.close();
        return file.getPath();
    }

    @Test
    public void unpacksTheEntriesUnderTheFolderSkippingExceptedAndEscapingOnes() throws Exception {
        String zip = zip("assets/game/a.txt", "assets/game/sub/b.txt", "assets/game/CocosplayDiffPatch/c.txt",
                "assets/other/d.txt", "assets/game/../../e.txt", "assets/game/../outside/f.txt", "lib/armeabi/libgame.so",
                "lib/x86/libgame.patch.txt");
        String dir = temp.newFolder("out").getPath() + "/";
        List<String> reported = new ArrayList<String>();
        // The prefix is stripped from each name. Entries under CocosplayDiffPatch are skipped, and
        // other/d.txt lies outside the prefix.
        assertTrue(ZipUtils.unpackZip(dir, "assets/game/", zip, new String[]{"CocosplayDiffPatch"}, reported::add));
        assertEquals(Arrays.asList(dir + "a.txt", dir + "sub/b.txt"), reported);
        assertEquals("assets/game/sub/b.txt", new String(java.nio.file.Files.readAllBytes(new File(dir + "sub/b.txt").toPath()), "UTF-8"));
        // The target holds only a.txt and sub, so nothing from the skipped or escaping entries
        // landed there.
        assertArrayEquals(new String[]{"a.txt", "sub"}, sorted(new File(dir).list()));
        // After the prefix is stripped, the two ".." entries would resolve from out/ to the
        // temporary root's e.txt and outside/f.txt; neither may exist.
        assertFalse(new File(temp.getRoot(), "e.txt").exists());
        assertFalse(new File(temp.getRoot(), "outside/f.txt").exists());
        // A missing zip gives false rather than an exception; this call passes no listener.
        assertFalse(ZipUtils.unpackZip(dir, "", dir + "missing.zip", null));

        String libs = temp.newFolder("libs").getPath() + "/";
        assertTrue(ZipUtils.unZipLibrary(zip, libs));
        // Files from both ABI folders land flat in one folder, keyed by file name, whatever their
        // suffix.
        assertArrayEquals(new String[]{"libgame.patch.txt", "libgame.so"}, sorted(new File(libs).list()));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
