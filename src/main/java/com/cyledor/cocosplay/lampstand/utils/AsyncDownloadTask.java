/*
 * Adapts a FileDownloadListener to AsyncTask: executing the task only calls the listener's onStart
 * on the worker thread and yields null, while both cancellation hooks report false through
 * onResult.
 */
package com.cyledor.cocosplay.lampstand.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.cyledor.cocosplay.lampstand.listener.FileDownloadListener;

public class AsyncDownloadTask extends AsyncTask<String, String, String> {

	private FileDownloadListener<Boolean> callback = null;

	public AsyncDownloadTask(FileDownloadListener<Boolean> callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		// callback is used without a null check, so the constructor must be given a listener.
		callback.onStart();
		return null;
	}

	@Override
	protected void onCancelled() {
		callback.onResult(false);
		super.onCancelled();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCancelled(String result) {
		callback.onResult(false);
		super.onCancelled(result);
	}
}
