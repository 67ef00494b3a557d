package com.cyledor.cocosplay.callback;

/**
 * Called when a game could not be loaded.
 */
public interface OnLoadingGameFailedListener {
    void onFailed();
}
