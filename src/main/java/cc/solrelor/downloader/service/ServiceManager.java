/*
 * Downloads each url on its own thread and allows only one running task per url, because start
 * skips any url already in mTasks. Callers and download threads share two things: the task map,
 * locked on itself, and each APK's status, locked on the APK. A pause sets status 3, and the copy
 * loop checks that before every write. finish acts only while the status is still 1, so a paused
 * task sends no end broadcast. Each status change is also written through DownloadDao.
 */
package cc.solrelor.downloader.service;

import android.content.Context;
import android.content.Intent;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.utils.APK;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the downloads, one thread per url, into the storage path as md5(url).apk, keeps their status in
 * {@link DownloadDao} and reports them by the broadcast {@link #ACTION}: extras "url" and "type"
 * (5 connecting, 0 progress with "process_progress", 1 done, 6 error with "error_info").
 */
public class ServiceManager {

	public static final String ACTION = "cc.solrelor.downloader.receiver";

	/**
	 * These are the modes of start: NEW stops with error 100 if the file exists, CONTINUE resumes
	 * from the file's length, and AGAIN deletes the file first.
	 */
	private static final int NEW = 0;
	private static final int CONTINUE = 1;
	private static final int AGAIN = 2;

	/**
	 * One shared instance, rebuilt whenever getInstance gets a different application context.
	 */
	private static ServiceManager sInstance;

	private final Context mContext;
	private final DownloadDao mDao;
	/**
	 * Holds the running tasks by url, locked on the map itself. pauseTask or finish removes an
	 * entry.
	 */
	private final Map<String, APK> mTasks = new HashMap<String, APK>();

	private ServiceManager(Context context) {
		mContext = context;
		mDao = new DownloadDao(context);
	}

	public static synchronized ServiceManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new ServiceManager(app);
		}
		return sInstance;
	}

	/** Downloads url into a new file; a file already there is error 100. */
	public void addTask(String url) {
		start(url, NEW);
	}

	/** Downloads url on from what its file holds. */
	public void continueTask(String url) {
		start(url, CONTINUE);
	}

	/** Deletes the file of url and downloads it again from nothing. */
	public void reAddTask(String url) {
		// Pausing first frees the url, so the duplicate check in start lets the new task in. The
		// old thread sees status 3 and stops before its next write.
		pauseTask(url);
		start(url, AGAIN);
	}

	public void pauseTask(String url) {
		APK apk;
		synchronized (mTasks) {
			// Only the caller that removes the APK marks it paused, so a second pause of the same
			// url does nothing.
			apk = mTasks.remove(url);
		}
		if (apk != null) {
			// This is the lock the copy loop takes, so after this no further buffer is written.
			synchronized (apk) {
				apk.setStatus(3);
			}
			mDao.updateStatus(url, 3);
		}
	}

	/** Stops every running download; each can be continued later. */
	public void disConnectService() {
		ArrayList<String> urls;
		synchronized (mTasks) {
			// The keys are copied because pauseTask removes entries while the loop runs.
			urls = new ArrayList<String>(mTasks.keySet());
		}
		for (String url : urls) {
			pauseTask(url);
		}
	}

	private void start(String url, final int mode) {
		final APK apk = new APK();
		apk.setUrl(url);
		apk.setStatus(1);
		// The check and the put share one lock, so two calls for the same url start only one
		// thread.
		synchronized (mTasks) {
			if (mTasks.containsKey(url)) {
				return;
			}
			mTasks.put(url, apk);
		}
		mDao.updateStatus(url, 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(apk, mode);
			}
		}).start();
	}

	private void download(APK apk, int mode) {
		String url = apk.getUrl();
		HttpURLConnection connection = null;
		RandomAccessFile out = null;
		try {
			File file = new File(StorageUtils.getQinsmoonStoragePath(mContext), MD5HashUtil.hashCode(url) + ".apk");
			if (mode == AGAIN) {
				StorageUtils.delete(file);
			} else if (mode == NEW && file.exists()) {
				finish(apk, 6, "100");
				return;
			}
			send(url, 5, null, null);
			// This is the resume point: the bytes already on disk, or 0 when there is no file.
			long offset = file.length();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (offset > 0) {
				// Asks for the rest of the file, which a server answers with 206.
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = connection.getResponseCode();
			if (code == 416 && offset > 0) {
				// the file on disk is already whole
				finish(apk, 1, null);
				return;
			} else if (code == HttpURLConnection.HTTP_OK) {
				// A 200 means the server ignored the range and sends the whole file, so writing
				// restarts at 0.
				offset = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			String header = connection.getHeaderField("Content-Length");
			// For a 206 this is the size of the remaining part. An absent header gives -1, which
			// always passes the space check.
			long length = header == null ? -1 : Long.parseLong(header);
			if (length > file.getParentFile().getUsableSpace()) {
				finish(apk, 6, "102");
				return;
			}
			out = new RandomAccessFile(file, "rw");
			// Truncates to the resume point; after a 200 this empties the old content.
			out.setLength(offset);
			out.seek(offset);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			long done = offset;
			int percent = -1;
			int count;
			while ((count = in.read(buffer)) != -1) {
				synchronized (apk) {
					// A paused task returns without calling finish. The finally block still closes
					// the file and the connection.
					if (apk.getStatus() != 1) {
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					// Progress counts the whole file. For example, offset 1000, length 3000 and
					// done 2500 give 2500*100/4000 = 62. With no length it stays 0.
					int now = length < 0 ? 0 : (int) (done * 100 / (offset + length));
					if (now != percent) {
						percent = now;
						send(url, 0, "process_progress", String.valueOf(now));
					}
				}
			}
			if (file.exists()) {
				finish(apk, 1, null);
			} else {
				finish(apk, 6, "101");
			}
		} catch (Exception e) {
			// Any failure, such as a bad header number or a network error, ends as error 6
			// carrying its message.
			finish(apk, 6, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Ends a task that was not paused meanwhile: type 1 done, 6 error with errorInfo. */
	private void finish(APK apk, int type, String errorInfo) {
		synchronized (apk) {
			// If a pause won the race, it has already set the status and stored it.
			if (apk.getStatus() != 1) {
				return;
			}
			// An error leaves status 3, so the file can later be continued.
			apk.setStatus(type == 1 ? 2 : 3);
		}
		synchronized (mTasks) {
			// Removes the entry only if it is still this APK and not a newer task for the same
			// url.
			if (mTasks.get(apk.getUrl()) == apk) {
				mTasks.remove(apk.getUrl());
			}
		}
		mDao.updateStatus(apk.getUrl(), apk.getStatus());
		send(apk.getUrl(), type, "error_info", errorInfo);
	}

	private void send(String url, int type, String key, String value) {
		Intent intent = new Intent(ACTION);
		// Limits the broadcast to receivers in this app's package.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		if (key != null) {
			intent.putExtra(key, value);
		}
		mContext.sendBroadcast(intent);
	}
}
