package com.cyledor.cocosplay.lampstand.utils;

import java.io.Closeable;

public class TryCloseUtil {

	/** Closes a stream or zip file, if any, ignoring errors. */
	public static void tryClose(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			// nothing left to do
		}
	}
}
