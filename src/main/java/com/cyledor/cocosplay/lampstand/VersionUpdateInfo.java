/*
 * Holds the update server's answer as a download type and URL; the defaults, TYPE_NONE and an
 * empty URL, stand for no update.
 */
package com.cyledor.cocosplay.lampstand;

public class VersionUpdateInfo {
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PATCH = 1;
	public static final int TYPE_APK = 2;
	
	private int downType = TYPE_NONE;
	
	
	private String downloadUrl = "";
	
	public void setDownloadType(int status) {
		downType = status;
	}
	
	public int getDownloadType() {
		return downType;
	}
	
	public void setDownloadUrl(String url) {
		downloadUrl = url;
	}
	
	public String getDownloadurl() {
		return downloadUrl;
	}
}
