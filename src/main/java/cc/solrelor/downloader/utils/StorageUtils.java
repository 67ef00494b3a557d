package cc.solrelor.downloader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.security.NoSuchAlgorithmException;

public class StorageUtils {

	/** The folder downloads go to: qinsmoon/downloads on the external storage, else in the app's files. */
	public static String getQinsmoonStoragePath(Context context) {
		File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : context.getFilesDir();
		File dir = new File(root, "qinsmoon/downloads");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Opens the package installer on the file downloaded from url. */
	public static void installAPK(Context context, String url) throws NoSuchAlgorithmException {
		File file = new File(getQinsmoonStoragePath(context), MD5HashUtil.hashCode(url) + ".apk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void delete(File file) {
		file.delete();
	}
}
