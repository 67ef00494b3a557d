/*
 * Queries the update server for a package's version status and downloads an APK with resume
 * support. isNeedUpdate turns the server's JSON into a VersionUpdateInfo.
 * downloadGameApkByPackageNameAndMode starts the transfer from an AsyncDownloadTask's onStart
 * callback. requestDownloadApk writes to a .tmp file beside the target and renames it once
 * complete.
 */
package com.cyledor.cocosplay.lampstand.protocol;

import com.cyledor.cocosplay.lampstand.VersionUpdateInfo;
import com.cyledor.cocosplay.lampstand.listener.FileDownloadListener;
import com.cyledor.cocosplay.lampstand.utils.AsyncDownloadTask;
import com.cyledor.cocosplay.lampstand.utils.FileUtil;
import com.cyledor.cocosplay.lampstand.utils.JsonUtil;
import com.cyledor.cocosplay.lampstand.utils.StringUtil;
import com.cyledor.cocosplay.lampstand.utils.TryCloseUtil;
import com.cyledor.cocosplay.lampstand.utils.Webutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访问lampstand服务器
 * 
 */
public class LampstandProtocol {

	private static final String SERVER_ADDR = "http://update-server.example";

	private static final String SERVER_URL = SERVER_ADDR + "/capi/api/";

	private static String CHECK_NEED_TO_UPDATE = SERVER_URL + "versiondiff";

	private static int BUFFER_SIZE = 2 * 1024;

	/**
	 * With a value of 1 the download makes one attempt; a failure waits RETRY_SLEEP_TIME
	 * milliseconds and then reports false.
	 */
	private static int MAX_REQUEST_RETRY_COUNTS = 1;

	private static int RETRY_SLEEP_TIME = 2000;

	/**
	 * 向服务器查询当前版本的更新信息
	 */
	public static VersionUpdateInfo isNeedUpdate(String packageName, int curVer) {


		String url = CHECK_NEED_TO_UPDATE + "?pkg=" + packageName + "&ver="
				+ curVer + "&mode=1";

		String strResponse = Webutil.getURLContent(url);
		VersionUpdateInfo info = new VersionUpdateInfo();
		JSONObject jsonData;
		try {
			// Status and URL come from the nested data object; any exception while building or
			// reading the JSON leaves the defaults, so the caller sees TYPE_NONE.
			jsonData = new JSONObject(strResponse).getJSONObject("data");
			info.setDownloadType(JsonUtil.checkGetInt(jsonData, "status"));
			info.setDownloadUrl(JsonUtil.checkGetString(jsonData, "download_url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}

		return info;
	
	}

	private static HttpURLConnection getConnection(String strURL)
			throws Exception {

		URL urlEntity = null;
		HttpURLConnection httpConn = null;

		// The URL is encoded by StringUtil before opening; connecting times out after 15 s and
		// reading after 30 s.
		urlEntity = new URL(StringUtil.Utf8URLencode(strURL));
		httpConn = (HttpURLConnection) urlEntity.openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.setDoInput(true);
		httpConn.setConnectTimeout(15000);
		httpConn.setReadTimeout(30000);

		httpConn
				.setRequestProperty(
						"Accept",
						"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		httpConn.setRequestProperty("Charset", "UTF-8");
		httpConn.setRequestProperty("Connection", "Keep-Alive");

		return httpConn;
	}

	public static void downloadGameApkByPackageNameAndMode(final String url,
			final String apkPath, final FileDownloadListener<Boolean> callback) {
		AsyncDownloadTask task = new AsyncDownloadTask(
				new FileDownloadListener<Boolean>() {

					@Override
					public void onResult(Boolean result) {
						callback.onResult(result);
					}

					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onStart() {
						// The download reports progress and its result straight to the caller's
						// callback, so this wrapper's empty onProgress is bypassed for it.
						requestDownloadApk(url, apkPath, callback);
					}
				});
		task.execute("");
	}

	private static void requestDownloadApk(String urlPath, String apkPath,
			FileDownloadListener<Boolean> callback) {
		int requestCounts = 0;
		/**
		 * 用来判断什么时候可以发起请求
		 */
		boolean isReady = true;
		byte[] buf = new byte[BUFFER_SIZE];
		int size = 0;
		RandomAccessFile accessFile = null;

		InputStream in = null;
		HttpURLConnection httpConn = null;

		// A null apkPath is reported as failure at once.
		if (null != apkPath) {
			String tempPath = apkPath + ".tmp";
			try {
				File orgFile = new File(apkPath);
				/* 若原文件已存在，则不再下载 */
				if (orgFile.exists()) {
					callback.onResult(true);
					return;
				}

				File file = new File(tempPath);
				if (!file.exists()) {
					try {
						file.getParentFile().mkdirs();
						file.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Mode "rw" keeps existing content, so a partial .tmp file is resumed rather than
				// replaced.
				accessFile = new RandomAccessFile(tempPath, "rw");
			} catch (Exception e) {
				e.printStackTrace();
				callback.onResult(false);
				return;
			}

			/** 在请求次数内，并且最后一次请求被异常打断，则继续发请求 */
			while (isReady && (requestCounts < MAX_REQUEST_RETRY_COUNTS)) {

				isReady = true;

				try {

					File file = new File(tempPath);

					long current = file.length();

					/** 获得URL的http链接 */
					httpConn = getConnection(urlPath);

					String sProperty = "bytes=" + current + "-";

					// Asks only for bytes not yet stored, e.g. bytes=4000- when the temp file
					// holds 4000.
					httpConn.setRequestProperty("Range", sProperty);

					httpConn.connect();
					long totalSize = httpConn.getContentLength();
					/** 服务器忽略Range时返回整个文件 */
					boolean whole = httpConn.getResponseCode() == HttpURLConnection.HTTP_OK;

					/** 文件已下载完毕 */
					if (whole && totalSize == current) {
						accessFile.close();
						FileUtil.renameFile(file, apkPath);
						callback.onResult(true);
						break;
					}

					// On a full-body answer the temp file is cut to zero and written from the
					// start.
					if (whole) {
						current = 0;
						accessFile.setLength(0);
					}
					// A 206 answer's length counts only the remaining bytes, so the stored length
					// is added: 4000 stored plus 6000 sent gives a total of 10000.
					totalSize += current;

					int circle = 0;

					accessFile.seek(current);
					/** 建立输入流 */
					in = httpConn.getInputStream();
					int percent;
					while ((size = in.read(buf)) != -1) {

						accessFile.write(buf, 0, size);
						current += size;

						// Progress is reported on the first read and every 50th after it. In the
						// example above, a first 2048-byte read makes current 6048 and the percent
						// 60.
						if (circle % 50 == 0) {
							percent = (int) ((100 * current) / totalSize);
							callback.onProgress(percent);
						}

						circle++;
					}

					// The temp file is closed before it is renamed to apkPath and before success
					// is reported.
					accessFile.close();
					FileUtil.renameFile(file, apkPath);
					
					callback.onResult(true);

					isReady = false;

				} catch (Exception e) {
					requestCounts++;
					isReady = true;

					try {
						Thread.sleep(RETRY_SLEEP_TIME);

					} catch (Exception le) {
					}

					// Failure is reported only once the attempt count reaches the limit.
					if (requestCounts == MAX_REQUEST_RETRY_COUNTS) {
						callback.onResult(false);
					}
					e.printStackTrace();
				} finally {
					// 无论如何此时应该把输入流关闭
					try {
						if (in != null) {
							in.close();
						}
						if (httpConn != null) {
							httpConn.disconnect();
						}
					} catch (IOException ie) {
						// 关闭的时候发生异常，无法处置。
					}
				}
			}
			// Releases the file when the loop left it open, as after a failed attempt.
			TryCloseUtil.tryClose(accessFile);
		} else {
			callback.onResult(false);
		}
	}
}
