/*
 * Downloads a URL's text with HttpURLConnection and returns it as one string, or null when the URL
 * is malformed or connecting or reading fails; the stream is closed in finally either way.
 */
package com.cyledor.cocosplay.lampstand.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Webutil {

	private static  final int CONNECTION_TIMEOUT = 10000;

	public static String getURLContent(String surl) {
		InputStream is = null;
		try {
			URL url = new URL(StringUtil.Utf8URLencode(surl));
			HttpURLConnection httpUrl = (HttpURLConnection)url.openConnection();
			// Connecting and each read are limited to 10 seconds.
			httpUrl.setConnectTimeout(CONNECTION_TIMEOUT);
			httpUrl.setReadTimeout(CONNECTION_TIMEOUT);
			is = httpUrl.getInputStream();
			String tmp = null;
			// Decoded with the platform default charset; readLine drops line breaks, so "a\nb"
			// comes back as "ab".
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			while ((tmp = br.readLine()) != null) {
				sb.append(tmp);
			}
			br.close();
			
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
