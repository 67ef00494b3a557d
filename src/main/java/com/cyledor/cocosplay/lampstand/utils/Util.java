/*
 * Static helpers for images, asset copying and the foreground activity. The image methods set
 * BitmapFactory.Options either to read only the bounds, giving orientation, or to decode pixels at
 * a sample size, and turn failures into false or null. The asset methods stream bytes in 1024-byte
 * chunks from the APK's assets to disk, with copyAssets recursing through folders and using isFile
 * to tell files from folders. I/O errors are caught and printed or dropped rather than thrown.
 */
package com.cyledor.cocosplay.lampstand.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.lampstand.activity.LoadingActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Util {

	/**
	 * Only the header is read, so no pixel memory is allocated and the reported sizes are the
	 * sampled ones. A strictly wider image counts as landscape, e.g. 1280x720 gives true while a
	 * square gives false, and an undecodable resource reports -1 for both sizes and gives false.
	 */
	public static boolean isLandScape(Context ctx, int resID) {
		boolean bRet = false;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 10;
			BitmapFactory.decodeResource(ctx.getResources(), resID, options);

			int width = options.outWidth;
			int height = options.outHeight;
			if (width > height) {
				bRet = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}
	
	/**
	 * Same bounds-only check on a stream; OutOfMemoryError is caught as well, and any failure
	 * gives false.
	 */
	public static boolean isLandScape(InputStream is) {
		boolean bRet = false;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 10;
			BitmapFactory.decodeStream(is, null, options);
			

			int width = options.outWidth;
			int height = options.outHeight;
			if (width > height) {
				bRet = true;
			}

		} catch(Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * On OutOfMemoryError, retries with a sample size one larger, up to maxRetry attempts in all.
	 * For example, nSampleSize 1 and maxRetry 3 tries sizes 1, 2 and 3, then returns null.
	 * Each retry reads the stream again from its reset; a stream that cannot reset gives null.
	 */
	public static Drawable getDrawable(Context ctx, InputStream is, int nSampleSize, int maxRetry) {

		Drawable drawable = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = nSampleSize;
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			// decodeStream returns null for data it cannot decode and the BitmapDrawable is still
			// built around it, so a non-null result does not guarantee a bitmap.
			drawable = new BitmapDrawable(ctx.getResources(), bm);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Asks the VM to collect garbage before any retry so the coarser decode has more
			// memory to work with.
			System.gc();
			if (maxRetry <= 1) {
				return null;
			}
			try {
				is.reset();
			} catch (IOException ie) {
				return null;
			}

			drawable = getDrawable(ctx, is, nSampleSize + 1, maxRetry - 1);
		}

		return drawable;
	}

	/**
	 * A sample size of zero or below becomes 1, full size, while 2 halves each side. Any exception
	 * or OutOfMemoryError is dropped and gives null, as does an undecodable resource.
	 */
	public static Bitmap getImageResource(Context ctx, int nResID, int nSampleSize) {
		Bitmap bm = null;
		if (nSampleSize <= 0) {
			nSampleSize = 1;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = nSampleSize;
			bm = BitmapFactory.decodeResource(ctx.getResources(), nResID, options);
		} catch (OutOfMemoryError | Exception e) {
		}

		return bm;
	}
	
	/**
	 * Replaces destPath with the asset's bytes. If either stream cannot be opened the method
	 * returns quietly with no file at destPath, since it was deleted first; errors during the copy
	 * are dropped too.
	 */
	public static void copyFile(Context ctx, String assetFile, String destPath) {
		File outFile = new File(destPath);
		if(outFile.exists()) {
			outFile.delete();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = ctx.getAssets().open(assetFile);
			out = new FileOutputStream(outFile);
		} catch (Exception e) {
			TryCloseUtil.tryClose(in);
			return;
		}

		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {

		} finally {
			TryCloseUtil.tryClose(in);
			TryCloseUtil.tryClose(out);
		}
	}
	
	/**
	 * AssetManager.open throws for a folder, so a successful open marks the path as a file; the
	 * stream is closed at once because only the outcome matters.
	 */
	private static boolean isFile(Context ctx, String path) {
		InputStream is = null;
		try {
			is = ctx.getAssets().open(path);
		} catch(Exception e) {
			return false;
		} finally {
			TryCloseUtil.tryClose(is);
		}
		if (is != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same copy without collecting the destination paths.
	 */
	public static void copyAssets(Context ctx, String assetDir, String dir, OnCallbackListener<String> listener) {
		copyAssets(ctx, assetDir, dir, listener, null);
	}
	

	/**
	 * Copies the asset folder assetDir into dir, recursing into subfolders; an empty assetDir
	 * means the asset root. When allFiles is given, each destination file path is added to it
	 * before the file is written.
	 */
	public static void copyAssets(Context ctx, String assetDir, String dir, OnCallbackListener<String> listener, ArrayList<String> allFiles) {
		String[] files;
		try {
			// Loop all files and folders from assetDir.
			files = ctx.getResources().getAssets().list(assetDir);
			// A top-level name with an empty listing is looked up case-insensitively in the root
			// listing, e.g. "Res" matches the folder "res", which then replaces assetDir.
			if (files.length < 1 && !assetDir.contains("/")) {
				files = ctx.getResources().getAssets().list("");
				for (int i = 0; i < files.length; i++) {
					if (files[i].equalsIgnoreCase(assetDir)) {
						assetDir = files[i];
						files = ctx.getResources().getAssets().list(assetDir);
						break;
					}
				}
			}
		} catch (IOException e) {
			return;
		}

		File workingDir = new File(dir);
		// A failed mkdirs is only logged; each FileOutputStream into the folder then throws
		// FileNotFoundException, which the loop catches per entry.
		if (!workingDir.exists() && !workingDir.mkdirs()) {
			Log.e("--CopyAssets--", "cannot create directory.");
		}

		boolean isFile = false;
		String fileName = "";
		// Traversal all files and folders.
		for (int i = 0; i < files.length; i++) {
			InputStream in = null;
			OutputStream out = null;
			try {
				fileName = files[i];
				// isFile probes the entry's path relative to the asset root; below, a name with a
				// dot counts as a file even when the probe fails, and every other entry is treated
				// as a folder.
				isFile = isFile(ctx, 0 != assetDir.length() ? assetDir + "/" + fileName : fileName);
				// if is a file.
				if (fileName.contains(".") || isFile) {
					File outFile = new File(workingDir, fileName);
					if(null != allFiles) {
						allFiles.add(outFile.getAbsolutePath());
					}
					if (outFile.exists()) {
						outFile.delete();
					}

					// open relative to assetDir unless it is the asset root dir.
					if (0 != assetDir.length()) {
						in = ctx.getAssets().open(assetDir + "/" + fileName);
					} else {
						in = ctx.getAssets().open(fileName);
					}
					out = new FileOutputStream(outFile);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}

					// The listener gets the bare entry name after its bytes are written and is
					// called without a null check, so it must be non-null whenever a file is
					// copied.
					listener.onCallBack(fileName);
					in.close();
					out.close();
				} else {
					// if is in asset root dir.
					if (0 == assetDir.length()) {
						// Child destinations are built by string concatenation, so dir should end
						// with a separator: "/data/game/" and folder "fonts" give
						// "/data/game/fonts/", while "/data/game" would give "/data/gamefonts/".
						copyAssets(ctx, fileName, dir + fileName + "/", listener, allFiles);
					} else {
						copyAssets(ctx, assetDir + "/" + fileName, dir + fileName + "/", listener, allFiles);
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				TryCloseUtil.tryClose(in);
				TryCloseUtil.tryClose(out);
			}
		}
	}
	
	
	/**
	 * Reads the top activity of the most recent task and matches when its class name contains
	 * LoadingActivity's simple name; get(0) throws if no task is returned.
	 */
	public static boolean isLoadingActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String className = cn.getClassName();
		return className.contains(LoadingActivity.class.getSimpleName());
	}
}
