package com.cyledor.cocosplay.lampstand.utils;

import com.cyledor.cocosplay.utils.FileUtils;

import java.io.File;

/**
 * File helpers of the stand-alone loader, on top of the runtime's FileUtils.
 */
public class FileUtil {

	/** Copies a file, making the target's folders first. */
	public static boolean copyFile(String srcPath, String destPath) {
		new File(destPath).getParentFile().mkdirs();
		return FileUtils.copyFile(srcPath, destPath);
	}

	/** Copies a folder with all it holds into destPath. */
	public static void copyFolder(String srcPath, String destPath) {
		File[] files = new File(srcPath).listFiles();
		new File(destPath).mkdirs();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String dest = destPath + "/" + f.getName();
			if (f.isFile()) {
				copyFile(f.getPath(), dest);
			} else {
				copyFolder(f.getPath(), dest);
			}
		}
	}

	public static void delFile(String path) {
		FileUtils.delete(path);
	}

	public static void delFolder(String path) {
		FileUtils.delete(path);
	}

	public static void renameFile(String from, String to) {
		FileUtils.renameFile(from, to);
	}

	public static void renameFile(File from, String to) {
		renameFile(from.getPath(), to);
	}

	/** The last part of a path ("lib/armeabi/libgame.so" gives "libgame.so"). */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
