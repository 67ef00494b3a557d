/*
 * Shows a loading screen while a standalone game is prepared, then hands it to CocosPlay. onCreate
 * picks the orientation from the background image and calls init, which reads manifest meta-data,
 * builds the storage paths and routes CocosPlay's exit, cancel and failure events to exit(). After
 * 150 ms, loadingGame either runs CopyAsyncTask to unpack engine libraries and game files from the
 * APK, or goes straight to the scene-manifest download. Both routes end in prerunGame, which waits
 * for the manifest callback and defers to onResume while paused. A separate chain, checkNeedUpdate
 * → startDownloadApk → downloadApk → processDownLoadApk, fetches and installs an update package.
 */
package com.cyledor.cocosplay.lampstand.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.callback.OnGameExitListener;
import com.cyledor.cocosplay.callback.OnLoadingGameFailedListener;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;
import com.cyledor.cocosplay.lampstand.Config;
import com.cyledor.cocosplay.lampstand.VersionUpdateInfo;
import com.cyledor.cocosplay.lampstand.listener.FileDownloadListener;
import com.cyledor.cocosplay.lampstand.protocol.LampstandProtocol;
import com.cyledor.cocosplay.lampstand.utils.FileUtil;
import com.cyledor.cocosplay.lampstand.utils.LogUtil;
import com.cyledor.cocosplay.lampstand.utils.NetworkUtil;
import com.cyledor.cocosplay.lampstand.utils.TryCloseUtil;
import com.cyledor.cocosplay.lampstand.utils.Util;
import com.cyledor.cocosplay.lampstand.utils.ZipUtils;
import com.cyledor.cocosplay.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LoadingActivity extends Activity {

	public static final String TAG = "LoadingActivity";

	private Drawable mBgDrawable;
	private ImageView mImgView;
	private ProgressBar mProgressBar;

	private String mAppID = "";
	private String mPkgName;

	private MediaPlayer mMediaPlayer = null;
	private VersionUpdateInfo mVersionInfo;
	private String mGameResPath;
	private Handler mHandler;

	/**
	 * Divisor for the progress percentage. It starts at the full-mode file count and is replaced
	 * by the patch or normal count in doInBackground; mCurCount counts the unpack callbacks.
	 */
	private int mResCount;
	private int mResModeNormalCount;
	private int mResModePatchCount;
	private int mCurCount;
	private CopyAsyncTask mResTask;

	private String mScenePatchPathInAssets = "assets/cocosplay_scene_patch/";
	private String mLibPathInAssets = "assets/cocosplay_libEngine/";
	private String mGameResPathInAssets = "cocosplay_game";
	private String mGameAssetsPathInAssets = "assets/cocosplay_game_assets/";
	private String mLibPath;
	private String mApkPath;
	private String mGameAssetsPath;

	/**
	 * Caps the download attempts in startDownloadApk/downloadApk; mRetryCount is incremented
	 * before each attempt.
	 */
	private final int MAX_RETRY_COUNT = 3;
	private int mRetryCount = 0;
	private boolean mHaveShowMobileDlg = false;
	private boolean mHasDestroyed = false;
	private boolean mHasPaused = false;
	private boolean mReleaseRes = false; // 是否释放游戏本身的资源
	/**
	 * Set when a game start comes due while the activity is paused; onResume consumes it.
	 */
	private boolean mNeedToRunGame = false;
	/**
	 * Set by the scene-manifest callback; prerunGame polls it before starting the game.
	 */
	private boolean mIsResDownloaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.d("test", "loading oncreate");
		InputStream is = null;
		boolean isLandscape = false;
		// The same stream is rewound after decoding so the orientation check reads the image from
		// its start. If the asset cannot be opened, isLandscape stays false and portrait is used.
		try {
			is = getAssets().open(mGameResPathInAssets + "/background.jpg");//$NON-NLS-1$
			this.mBgDrawable = Util.getDrawable(this, is, 1, 4);
			is.reset();
			isLandscape = Util.isLandScape(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			TryCloseUtil.tryClose(is);
		}

		// CocosPlay is given the same orientation so the game matches the loading screen.
		if (isLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			CocosPlay.setGameOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			CocosPlay.setGameOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Layout and view ids are resolved by name in this app's package at run time, so these
		// resource names must exist in its resources.
		int layoutId = getResources().getIdentifier("cocosplay_loading_layout", "layout", getPackageName());
		setContentView(layoutId);
		super.onCreate(savedInstanceState);

		int imgViewId = getResources().getIdentifier("loading_bg", "id", getPackageName());
		mImgView = (ImageView) findViewById(imgViewId);
		mImgView.setBackgroundDrawable(mBgDrawable);

		int progressId = getResources().getIdentifier("loading_progress", "id", getPackageName());
		mProgressBar = (ProgressBar) findViewById(progressId);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHandler = new Handler();
		init();
		// loadingGame runs 150 ms later on the main thread, after onCreate has returned.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingGame();
			}
		}, 150);
	}

	private void init() {
		mApkPath = getPackageResourcePath();
		// Each value falls back to its default when the meta-data key is absent. The counts go
		// through parseInt, so a non-numeric value throws here.
		mPkgName = getMetaDataValue("cocosplay_game_pkg", getPackageName());
		mAppID = getMetaDataValue("cocosplay_appid", "test");
		mResCount = Integer.parseInt(getMetaDataValue("cocosplay_mode_full_file_count", "10"));
		mResModeNormalCount = Integer.parseInt(getMetaDataValue("cocosplay_mode_normal_file_count", "10"));
		mResModePatchCount = Integer.parseInt(getMetaDataValue("cocosplay_mode_patch_file_count", "10"));

		// sdk根目录
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mPkgName;
		// CocosPlay is torn down and re-initialized on every create, with the root under external
		// storage named by the package.
		CocosPlay.destroy();
		CocosPlay.init(this, mAppID, rootPath);
		// 游戏根目录。 <rootPath>appid/games/pkgName/
		mGameResPath = CocosPlay.getRootPath() + mAppID + "/games/" + mPkgName + "/";
		mGameAssetsPath = CocosPlay.getRootPath() + mAppID + "/games/" + mPkgName + "/assets/";
		mLibPath = CocosPlay.getRootPath() + mAppID + "/download/";
		// 监听游戏退出
		CocosPlay.setOnGameExitListener(new OnGameExitListener() {
			@Override
			public void onGameExit() {
				exit();
			}
		});

		// 监听下载取消
		CocosPlay.setOnDownloadCancelListener(new OnDownloadCancelListener() {

			@Override
			public void onCancel() {
				exit();
			}
		});

		// 监听加载游戏失败
		CocosPlay.setOnLoadingGameFailedListener(new OnLoadingGameFailedListener() {
			@Override
			public void onFailed() {
				exit();
			}
		});
	}

	private void loadingGame() {
		mProgressBar.setVisibility(View.VISIBLE);

		// A missing game jar sets both flags, forcing the copy branch below and a full clean
		// inside CopyAsyncTask.
		String localPath = mGameResPath + mPkgName + ".jar";
		File file = new File(localPath);
		if (!file.exists()) {
			Config.getInstance(this).setNeedUnpatch(true);
			Config.getInstance(this).setNeedCleanData(true);
		}
		file = new File(mGameResPath);
		// Resources are unpacked when the game folder is missing or empty, or when an earlier
		// unpack was not completed. Otherwise the manifest download and prerunGame's polling start
		// together.
		if (!file.exists() || file.list().length < 1 || Config.getInstance(this).isNeedUnPatch()) {
			mReleaseRes = true;
			Config.getInstance(this).setNeedUnpatch(true);
			mResTask = new CopyAsyncTask(this, mGameResPath);
			mResTask.execute("");
		} else {
			// 下载场景清单后开始游戏
			downloadSceneManifest();
			prerunGame();
		}
	}

	/**
	 * Copies every top-level entry of the app data directory into data/cocosplay/<pkg>/. The
	 * "cocosplay" entry is skipped so the destination is not copied into itself, and "lib" is
	 * skipped too.
	 */
	private void copyGameData() {
		String curDir = FileUtils.getDataDir(this);
		File file = new File(curDir);

		if (file.exists()) {
			File[] listFiles = file.listFiles();
			for (File f : listFiles) {
				if (!f.getName().equalsIgnoreCase("cocosplay") && !f.getName().equalsIgnoreCase("lib")) {
					String destPath = curDir + "/cocosplay/" + mPkgName + "/" + f.getName();
					String srcPath = curDir + "/" + f.getName();
					if (f.isFile()) {
						FileUtil.copyFile(srcPath, destPath);
					} else {
						FileUtil.copyFolder(srcPath, destPath);
					}
				}
			}
		}
	}

	// 恢复音乐，若有推迟的启动则继续执行
	@Override
	protected void onResume() {
		LogUtil.d("test", "loading onResume");
		super.onResume();
		if (null != mMediaPlayer) {
			mMediaPlayer.start();
		}
		CocosPlay.resume();
		mHasPaused = false;
		// The flag is set by prerunGame or onPostExecute when the start came due while paused.
		if (mNeedToRunGame) {
			mNeedToRunGame = false;
			prerunGame();
		}
	}

	@Override
	protected void onPause() {
		LogUtil.d("test", "loading onPause");
		// Set before super so prerunGame and playMusic see the paused state and hold back the game
		// start and the music.
		mHasPaused = true;
		super.onPause();
		if (null != mMediaPlayer) {
			mMediaPlayer.pause();
		}
		CocosPlay.pause();
	}

	/*
	 * 等待场景清单下载完成后开始游戏，处于后台时推迟到onResume
	 */
	private void prerunGame() {
		if (mHasPaused) {// 回到后台
			mNeedToRunGame = true;// 下次回来时，需要重新执行
		} else {
			// Re-posts itself every 200 ms until the manifest arrives. Each pass re-checks the
			// pause flag, so pausing during the wait moves the start to onResume.
			if (!mIsResDownloaded) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						prerunGame();
					}
				}, 200);
			} else {
				runGame();
			}
		}
	}

	private void downloadSceneManifest() {
		PackageInfo info = null;
		try {
			// The version code read here is sent with the manifest request. Exceptions are
			// swallowed, leaving info null.
			info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
		}
		CocosPlay.setGameOrientation(LoadingActivity.this.getRequestedOrientation());
		CocosPlay.downloadSceneManifest(this, this.getPackageName(), "v3", info.versionCode, 1,
				new OnCallbackListener<Boolean>() {

					@Override
					public void onCallBack(Boolean data) {
						// The flag is set whatever Boolean the callback carries, so a false result
						// still lets prerunGame start the game.
						mIsResDownloaded = true;
					}
				});
	}

	private void runGame() {
		mProgressBar.setProgress(100);
		// After a fresh unpack, the full progress bar stays on screen for 500 ms before the game
		// starts.
		if (mReleaseRes) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startGame();
				}
			}, 500);
		} else {
			startGame();
		}
	}

	private void startGame() {
		// Hands control to CocosPlay with the loading background, then releases the loading music
		// the same way stopMusic does.
		CocosPlay.setLoadingMusicPlayEnabled(true, "");
		CocosPlay.setAutoAddShortcutEnabled(false);
		CocosPlay.runStandAloneGame(this, mPkgName, this.mBgDrawable);
		mProgressBar.setVisibility(View.INVISIBLE);
		if (null != mMediaPlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void exit() {
		// Cancelling the copy task triggers onCancelled, which sets the unpatch flag so the next
		// launch unpacks again.
		if (!mHasDestroyed) {
			LogUtil.d("test", "exit");
			if (mResTask != null) {
				mResTask.cancel(true);
			}
			CocosPlay.closeAllWindows();
			finish();
			System.gc();
			mHasDestroyed = true;
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.d("test", "loadingactivity ondestroy");
		if (Util.isLoadingActivity(this)) {
			CocosPlay.closeAllWindows();
		}
		stopMusic();
		super.onDestroy();
	}

	/**
	 * 获取package下的meta-data值
	 * 
	 * @param name
	 *            meta-data的名称
	 * @param defValue
	 *            未定义时的默认值
	 * @return 返回值，未定义时返回defValue
	 */
	public String getMetaDataValue(String name, String defValue) {
		Object value = null;
		PackageManager packageManager = getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (value == null) {
			LogUtil.d("test", name + "is not defined in AndroidManifest.xml");
			value = defValue;
		}
		// Meta-data values of any type are returned through toString. For example, integer
		// meta-data 10 comes back as "10", ready for parseInt in init.
		return value.toString();
	}

	/**
	 * Runs on the copy task's background thread. The looping track starts only when the activity
	 * is not paused; otherwise onResume starts it.
	 */
	private void playMusic() {
		// assets/cocosplay_game/music.mp3
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = getAssets().openFd(mGameResPathInAssets + "/music.mp3");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
					fileDescriptor.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(true);
			if (!mHasPaused) {
				mMediaPlayer.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			TryCloseUtil.tryClose(fileDescriptor);
		}
	}

	private void stopMusic() {
		if (null != mMediaPlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	// 从apk的assets中解压引擎库和游戏资源到本地目录
	class CopyAsyncTask extends AsyncTask<String, String, String> implements OnCallbackListener<String> {

		private Context context;
		private String path;

		/**
		 * path is the destination for the final game-folder unpack, mGameResPath as passed by
		 * loadingGame.
		 */
		public CopyAsyncTask(Context ctx, String path) {
			context = ctx;
			this.path = path;
		}

		@Override
		protected String doInBackground(String... params) {
			playMusic();
			// The clean path deletes the library folders, CocosPlay's game files, the version
			// folder and the data-dir lib folder, then copies app data. In both branches the
			// manifest download is posted to the main thread so it overlaps the unpacking.
			if (Config.getInstance(LoadingActivity.this).isNeedCleanData()) {
				String destPathLib = mGameResPath + "libs";
				FileUtil.delFolder(destPathLib);
				FileUtil.delFolder(mLibPath);
				CocosPlay.deleteGameFiles(mPkgName);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						downloadSceneManifest();
					}
				});
				String strVersion = mGameResPath + "assets/version";
				FileUtil.delFolder(strVersion);
				String strDataPath = FileUtils.getDataDir(LoadingActivity.this);
				String strDownLoad = strDataPath + "/cocosplay/" + mPkgName + "/lib";
				FileUtil.delFolder(strDownLoad);
				copyGameData();
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						downloadSceneManifest();
					}
				});
			}
			Util.copyFile(context, mGameResPathInAssets + "/music.mp3", CocosPlay.getRootPath() + "music.mp3");
			// Three cases: host-held assets unpack only the libraries and drop the patch markers.
			// When both patch markers exist, diff patches are unpacked and parsed using the patch
			// count. Otherwise the full asset folder is unpacked using the normal count.
			if (CocosPlayHostUtils.isAloneAssetsInHost(LoadingActivity.this)) {
				ZipUtils.unpackZip(mLibPath, mLibPathInAssets, mApkPath, this);
				FileUtil.delFile(mGameResPath + "scene_patch_version.json");
				FileUtil.delFile(mGameResPath + "assets/download_scene_all_completed.txt");
			} else {
				if (new File(mGameResPath + "assets/download_scene_all_completed.txt").exists()
						&& new File(mGameResPath + "scene_patch_version.json").exists()) {
					mResCount = mResModePatchCount;
					ZipUtils.unpackZip(mLibPath, mLibPathInAssets, mApkPath, this);
					LogUtil.d("test", "copy patch cpk from assets start");
					ZipUtils.unpackZip(mGameAssetsPath, mScenePatchPathInAssets, mApkPath,
							new String[] { "CocosplayDiffPatch" }, this);
					LogUtil.d("test", "copy patch cpk from assets end");
					LogUtil.d("test", "parse patch cpk start");
					CocosPlay.parseScenePatch(mPkgName, this);
					LogUtil.d("test", "parse patch cpk end");
				} else {
					mResCount = mResModeNormalCount;
					ZipUtils.unpackZip(mLibPath, mLibPathInAssets, mApkPath, this);
					LogUtil.d("test", "copy game assets dir from assets start");
					FileUtil.delFile(mGameResPath + "scene_patch_version.json");
					FileUtil.delFile(mGameResPath + "assets/download_scene_all_completed.txt");
					// The existing assets folder is renamed before the fresh unpack, e.g.
					// ".../games/P/assets/" becomes ".../games/P/assets_temp/".
					FileUtil.renameFile(mGameAssetsPath, mGameAssetsPath.replace("assets", "assets_temp"));
					ZipUtils.unpackZip(mGameAssetsPath, mGameAssetsPathInAssets, mApkPath, this);
					LogUtil.d("test", "copy game assets dir from assets end");
				}
			}
			LogUtil.d("test", "copy game dir from assets start");
			// The game folder is unpacked last; only after it does updateCurVerInfo clear the
			// unpatch flag.
			ZipUtils.unpackZip(path, "assets/" + mGameResPathInAssets + "/", mApkPath, this);
			LogUtil.d("test", "copy game dir from assets end");
			updateCurVerInfo();
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Both overloads are kept: the parameterless one for older platforms and
			// onCancelled(Result) from API 11 on, which is why NewApi is suppressed. Either way an
			// interrupted unpack is redone next launch.
			Config.getInstance(LoadingActivity.this).setNeedUnpatch(true);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			Config.getInstance(LoadingActivity.this).setNeedUnpatch(true);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground. While paused, the start is handed to
			// onResume instead of the polling loop.
			Config.getInstance(LoadingActivity.this).setNeedUnpatch(false);
			stopMusic();
			if (mHasPaused) {
				mNeedToRunGame = true;
			} else {
				prerunGame();
			}

		}

		@Override
		protected void onProgressUpdate(String... values) {
			// For example, 3 callbacks with mResCount 10 gives 3*100/10 = 30 percent.
			int val = mCurCount * 100 / mResCount;
			mProgressBar.setProgress(val);
		}

		@Override
		public void onCallBack(String data) {
			mCurCount++;
			publishProgress(data);
		}
	}

	private void startDownloadApk(final String url, final String apkPath) {
		mRetryCount++;
		// A network type of 0, when not yet confirmed, asks the user first. -1 shows an error
		// toast and starts no download. Any other value downloads at once.
		if ((0 == NetworkUtil.getAPNType(this) && !mHaveShowMobileDlg)) {
			showConfirmDownloadInMobileNet(url, apkPath);
		} else if (-1 == NetworkUtil.getAPNType(this)) {
			int id = getResources().getIdentifier("cocosplay_network_err", "string", getPackageName());
			Toast.makeText(this, id, 2000).show();
		} else {
			downloadApk(url, apkPath);
		}
	}

	private void downloadApk(final String strAPKUrl, final String strAPKName) {
		FileDownloadListener<Boolean> listener = new FileDownloadListener<Boolean>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(final Boolean data) {
				if (!data) {
					// Attempts are counted before each download, so failures at counts 1 and 2
					// retry, and the third failure (3 < 3 is false) deletes the file and its
					// resume record.
					if (mRetryCount < MAX_RETRY_COUNT) {
						startDownloadApk(strAPKUrl, strAPKName);
						return;
					} else {
						// 失败删除 已下载完成的文件，以及 断点续传记录文件（后缀为.tmp）
						FileUtil.delFile(strAPKName);
						FileUtil.delFile(strAPKName + ".tmp");
					}
				}
				// Reached on success or on the final failure: the game and library folders are
				// wiped before the result is handled on the main thread.
				FileUtil.delFolder(mGameResPath);
				String strDownLoad = mLibPath + mPkgName;
				FileUtil.delFolder(strDownLoad);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						processDownLoadApk(strAPKName, data);
					}

				});

			}

			@Override
			public void onProgress(final int progress) {
				// 下载更新文件百分比,回到主线程中执行
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressBar.setProgress(progress);
					}
				});

			}

		};
		LampstandProtocol.downloadGameApkByPackageNameAndMode(strAPKUrl, strAPKName, listener);
	}

	private void checkNeedUpdate() {
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		final int versionCode = packageInfo.versionCode;

		// The version query runs on a new thread. When no download is needed, loadingGame is
		// posted back to the main thread; otherwise the download starts from this thread.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				mVersionInfo = LampstandProtocol.isNeedUpdate(mPkgName, versionCode);
				String apkDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/cocosplay/apk/" + mPkgName + ".jar";
				if (VersionUpdateInfo.TYPE_NONE == mVersionInfo.getDownloadType()) {
					if (VersionUpdateInfo.TYPE_APK == mVersionInfo.getDownloadType()) {
						FileUtil.delFile(apkDownloadPath);
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loadingGame();
						}
					});
				} else {
					startDownloadApk(mVersionInfo.getDownloadurl(), apkDownloadPath);
				}

			}
		});
		th.start();
	}

	private void processDownLoadApk(final String strAPKName, final boolean downloadSucceeded) {
		if (!downloadSucceeded) {
			int id = getResources().getIdentifier("cocosplay_ok", "string", getPackageName());
			Toast.makeText(this, id, 2000).show();
		} else {
			// On success the package installer is opened on the downloaded file, in a new task
			// since it is started outside this activity's flow.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(strAPKName)), "application/vnd.android.package-archive");
			startActivity(intent);
			// A patch-type update only forces a re-unpack next launch. Other types delete the
			// parent of the files directory, e.g. "/data/data/P/files" becomes "/data/data/P".
			if (VersionUpdateInfo.TYPE_PATCH == mVersionInfo.getDownloadType()) {
				Config.getInstance(this).setNeedUnpatch(true);
			} else {
				String strDataPath = getFilesDir().getAbsolutePath();
				int nPos = strDataPath.lastIndexOf("/");
				strDataPath = strDataPath.substring(0, nPos);
				FileUtil.delFolder(strDataPath);
			}
			finish();
		}
	}

	// 返回键弹出对话框，任一按钮只关闭对话框
	@Override
	public void onBackPressed() {
		// Both buttons only dismiss the dialog, so Back never leaves the loading screen.
		int id = getResources().getIdentifier("cocosplay_dialog", "style", getPackageName());
		final Dialog dlg = new Dialog(LoadingActivity.this, id);
		final DialogView dialogView;
		dialogView = new DialogView(LoadingActivity.this);
		dialogView.update(0);
		dialogView.setOnButtonClickListener(new DialogView.OnButtonClickListener() {

			@Override
			public void onBtnRightClick(View v) {
				dlg.dismiss();
			}

			@Override
			public void onBtnLeftClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setContentView(dialogView);
		dlg.show();
	}

	// 非wifi状态下切换，提示是否需要继续更新
	private void showConfirmDownloadInMobileNet(final String strAPKUrl, final String strAPKName) {
		int message = getResources().getIdentifier("cocosplay_download_in_mobile_state_tip", "string",
				getPackageName());
		int cancel = getResources().getIdentifier("cocosplay_cancel", "string", getPackageName());
		int ok = getResources().getIdentifier("cocosplay_ok", "string", getPackageName());
		// Cancel closes the activity. OK records the confirmation so later retries in
		// startDownloadApk skip this dialog.
		Dialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
				.setCancelable(true).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mHaveShowMobileDlg = true;
						downloadApk(strAPKUrl, strAPKName);
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * Called at the end of doInBackground, on the worker thread. It marks the unpack complete and
	 * records the installed version code and name in Config.
	 */
	private void updateCurVerInfo() {
		Config.getInstance(this).setNeedUnpatch(false);
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Config.getInstance(this).setCurVerCode(packageInfo.versionCode);
			Config.getInstance(this).setCurVerName(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
