/*
 * Tests LampstandProtocol's APK download against an ApkServer. It covers resuming from an existing
 * ".tmp" partial file, reporting progress, leaving only the finished file behind, and returning
 * false for a URL that fails. download turns the listener's asynchronous result into a return
 * value. progress collects every percentage reported across the test.
 */
package com.cyledor.cocosplay.lampstand.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.solrelor.downloader.ApkServer;

import com.cyledor.cocosplay.lampstand.listener.FileDownloadListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LampstandProtocolTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A CopyOnWriteArrayList lets the download thread add values while the test thread reads the
     * list.
     */
    final List<Integer> progress = new CopyOnWriteArrayList<Integer>();

    private Boolean download(String url, File apk) throws Exception {
        final LinkedBlockingQueue<Boolean> result = new LinkedBlockingQueue<Boolean>();
        LampstandProtocol.downloadGameApkByPackageNameAndMode(url, apk.getPath(), new FileDownloadListener<Boolean>() {
            @Override
            public void onResult(Boolean ok) {
                result.add(ok);
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onStart() {
            }
        });
        // Returns null, not false, if no result arrives within 10 s. assertTrue would then fail
        // with a NullPointerException when unboxing the value.
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadResumesThePartialFileWithProgressAndReportsAFailedUrl() throws Exception {
        ApkServer server = new ApkServer(300000);
        File apk = new File(temp.getRoot(), "game.jar");
        // The first 1000 of the 300000 bytes are already in game.jar.tmp, so only the rest should
        // be requested.
        Files.write(new File(apk.getPath() + ".tmp").toPath(), Arrays.copyOf(server.data, 1000));
        assertTrue(download(server.url("/game.apk"), apk));
        server.stop();
        // Exactly one request was made, with its range starting at the partial file's length.
        assertEquals(Arrays.asList("bytes=1000-"), server.ranges);
        assertArrayEquals(server.data, Files.readAllBytes(apk.toPath()));
        assertFalse(new File(apk.getPath() + ".tmp").exists());
        assertFalse(progress.isEmpty());
        assertTrue(progress.get(progress.size() - 1) <= 100);

        // The server is stopped at this point, so a download to a fresh path must report false.
        assertFalse(download(server.url("/game.apk"), new File(temp.getRoot(), "other.jar")));
    }

    @Test
    public void resumeEndsWithTheWholeApkWhenHalfIsLeftOrTheServerIgnoresTheRange() throws Exception {
        ApkServer server = new ApkServer(2000);
        // Two rounds run over the same 2000-byte body, each starting with half of it already on
        // disk. In the second round the server ignores the Range header and sends everything. The
        // result must still equal the body exactly, with the partial bytes not prepended.
        for (boolean ignoreRange : new boolean[]{false, true}) {
            server.ignoreRange = ignoreRange;
            File apk = new File(temp.getRoot(), ignoreRange + ".jar");
            Files.write(new File(apk.getPath() + ".tmp").toPath(), Arrays.copyOf(server.data, 1000));
            assertTrue(download(server.url("/game.apk"), apk));
            assertArrayEquals(server.data, Files.readAllBytes(apk.toPath()));
        }
        server.stop();
    }
}
