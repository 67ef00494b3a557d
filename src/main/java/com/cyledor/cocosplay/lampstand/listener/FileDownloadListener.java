/*
 * Callback for a download: its start, percent progress and a final result of type T.
 */
package com.cyledor.cocosplay.lampstand.listener;

public interface FileDownloadListener<T> {
	public void onResult(T result);
	public void onProgress(int progress);
	public void onStart();	
}
