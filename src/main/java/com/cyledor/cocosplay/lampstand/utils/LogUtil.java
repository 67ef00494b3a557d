package com.cyledor.cocosplay.lampstand.utils;

import com.cyledor.cocosplay.CocosLog;

/**
 * The stand-alone loader's log: the runtime's CocosLog.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		CocosLog.debug(tag, msg);
	}

	public static void e(String tag, String msg) {
		CocosLog.error(tag, msg);
	}
}
