package com.cyledor.cocosplay.callback;

/**
 * Called when the user cancels the loading of a game.
 */
public interface OnDownloadCancelListener {
    void onCancel();
}
