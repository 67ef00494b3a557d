/*
 * Turns text into the lowercase hex MD5 of its UTF-8 bytes, which names downloaded files.
 */
package cc.solrelor.downloader.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5HashUtil {

	/** The MD5 of text as 32 hex digits. */
	public static String hashCode(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking makes the byte unsigned, so -1 prints as "ff" and every byte gives two
			// digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
