/*
 * Runs ServiceManager against a local ApkServer under Robolectric, checking how a paused download
 * resumes, which Range headers reach the server, the status DownloadDao reads back and the error
 * codes that broadcasts carry. setUp registers a receiver that collects every
 * ServiceManager.ACTION intent, and await idles the main looper so queued broadcasts reach it
 * before draining them. ApkServer's gate holds its body at half the data, which lets a test act
 * while a download is mid-body.
 */
package cc.solrelor.downloader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import cc.solrelor.downloader.ApkServer;
import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private final List<Intent> received = new ArrayList<>();
    private Context app;
    private ApkServer server;
    private ServiceManager manager;
    private DownloadDao dao;
    private String url;
    private File file;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // 200000 random bytes, so the gate holds the body at 100000.
        server = new ApkServer(200000);
        manager = ServiceManager.getInstance(app);
        dao = new DownloadDao(app);
        url = server.url("/game.apk");
        // The path the download is expected at: the storage folder plus the URL's hash and ".apk".
        file = new File(StorageUtils.getQinsmoonStoragePath(app), MD5HashUtil.hashCode(url) + ".apk");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ServiceManager.ACTION));
    }

    @After
    public void tearDown() {
        manager.disConnectService();
        server.stop();
    }

    @Test
    public void pausedDownloadContinuesFromItsFileAndEndsDone() throws Exception {
        assertEquals(0, dao.initStatusByUrl(url));
        server.gate = new CountDownLatch(1);
        manager.addTask(url);
        awaitHalf();
        manager.pauseTask(url);
        assertEquals(3, dao.initStatusByUrl(url));
        long kept = file.length();
        // Releasing the held body after the pause, then waiting 200 ms, checks that the file stops
        // growing.
        server.gate.countDown();
        Thread.sleep(200);
        assertEquals(kept, file.length());

        manager.continueTask(url);
        await(1);
        // The second request asks to resume from the bytes the file kept.
        assertEquals("bytes=" + kept + "-", server.ranges.get(1));
        assertArrayEquals(server.data, Files.readAllBytes(file.toPath()));
        assertEquals(5, dao.initStatusByUrl(url));

        // a whole file is done at once; reAddTask fetches it again from nothing
        manager.continueTask(url);
        // The file is whole, so the server gets a Range from its full length and answers 416.
        await(1);
        assertEquals("bytes=" + server.data.length + "-", server.ranges.get(2));
        manager.reAddTask(url);
        await(1);
        // Recorded as "": reAddTask sends no Range header, so the data comes from offset zero.
        assertEquals("", server.ranges.get(3));
        assertArrayEquals(server.data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        // A 10-byte file already at the path yields error "100" with no request reaching the
        // server.
        Files.write(file.toPath(), new byte[10]);
        manager.addTask(url);
        assertEquals("100", await(6).getStringExtra("error_info"));
        assertTrue(server.ranges.isEmpty());
        assertEquals(3, dao.initStatusByUrl(url));

        file.delete();
        server.gate = new CountDownLatch(1);
        manager.continueTask(url);
        awaitHalf();
        // Deleting the file while the body is held, then releasing it, yields "101".
        file.delete();
        server.gate.countDown();
        assertEquals("101", await(6).getStringExtra("error_info"));

        // A 2^50-byte Content-Length with no body yields "102".
        server.announced = 1L << 50;
        manager.continueTask(url);
        assertEquals("102", await(6).getStringExtra("error_info"));

        manager.addTask(server.url("/none.apk"));
        assertEquals("HTTP 404", await(6).getStringExtra("error_info"));
    }

    private void awaitHalf() throws InterruptedException {
        // Polls every 10 ms for up to about 5 s and returns even if the file never reaches half.
        for (int i = 0; i < 500 && file.length() < server.data.length / 2; i++) {
            Thread.sleep(10);
        }
    }

    /** The next broadcast of the type; those before it are dropped. */
    private Intent await(int type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Broadcasts are queued on the main looper; idling it delivers them to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            while (!received.isEmpty()) {
                Intent intent = received.remove(0);
                if (intent.getIntExtra("type", -1) == type) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        fail("no broadcast of type " + type);
        return null;
    }
}
