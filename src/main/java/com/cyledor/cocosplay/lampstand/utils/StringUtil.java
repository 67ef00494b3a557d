package com.cyledor.cocosplay.lampstand.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {

	/**
	 * The url with every byte of its UTF-8 form that a URL cannot hold as it is (spaces, controls,
	 * non-ASCII) written as %XX; the rest stays.
	 */
	public static String Utf8URLencode(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			if (b > ' ' && b < 0x7f) {
				sb.append((char) b);
			} else {
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}
