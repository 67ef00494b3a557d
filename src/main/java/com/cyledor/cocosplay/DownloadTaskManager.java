/*
 * Runs each download as a task on a cached thread pool behind one shared instance. A task streams
 * into a uniquely named temp file, then renames it onto the target, posting progress and the
 * result to CocosPlay's handler. Futures are kept until clear cancels them; a running task sees
 * the interrupt between reads and ends with false.
 */
package com.cyledor.cocosplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The running downloads of game files. Each copies a URL into the temp folder on a worker
 * thread, then moves it to its place; progress and the end come on the main thread.
 */
final class DownloadTaskManager {
    private static final DownloadTaskManager instance = new DownloadTaskManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Locked on this object. Finished futures stay in the list until clear.
     */
    private final List<Future<?>> tasks = new ArrayList<Future<?>>();

    interface Listener {
        void onProgress(int percent);

        /**
         * Called once, also when the download failed or was cancelled.
         */
        void onFinished(boolean success);
    }

    private DownloadTaskManager() {
    }

    static DownloadTaskManager getInstance() {
        return instance;
    }

    synchronized void download(final String url, final String file, final Listener listener) {
        tasks.add(executor.submit(new Runnable() {
            @Override
            public void run() {
                // The copy runs on the pool thread; only the listener calls are posted to the
                // handler's thread.
                final boolean success = copy(url, file, listener);
                CocosPlay.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(success);
                    }
                });
            }
        }));
    }

    /**
     * Cancels the downloads that still run and forgets them all.
     */
    synchronized void clear() {
        for (Future<?> task : tasks) {
            // true interrupts a task already running, which the read loop checks.
            task.cancel(true);
        }
        tasks.clear();
    }

    private static boolean copy(String url, String file, final Listener listener) {
        // The suffix keeps downloads of the same target apart; for example "scene_manifest.json"
        // becomes "scene_manifest.json.<nanoTime>".
        File temp = new File(PathConfig.getTempDir(), new File(file).getName() + "." + System.nanoTime());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only 200 counts as success. The second getResponseCode call returns the code already
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CocosLog.error(CocosPlay.TAG, "download " + url + ": HTTP " + connection.getResponseCode());
                return false;
            }
            // -1 when the server sends no length, which keeps the percent at 0.
            long length = connection.getContentLength();
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        // The finally blocks close both streams and delete the partial temp file.
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, length 20000 and done 8192 give 40; each change of percent is
                    // posted once.
                    final int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        CocosPlay.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent);
                            }
                        });
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            new File(file).getParentFile().mkdirs();
            // Any old target is removed first, because File.renameTo onto an existing file depends
            // on the platform.
            new File(file).delete();
            // The rename result is the task's result; it fails, for instance, across file systems.
            return temp.renameTo(new File(file));
        } catch (Exception e) {
            CocosLog.error(CocosPlay.TAG, "download " + url + " failed: " + e);
            return false;
        } finally {
            // After a successful rename the temp file no longer exists, so this removes only
            // leftovers.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
