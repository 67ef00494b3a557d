package com.cyledor.cocosplay.callback;

/**
 * Set by the app to follow downloads over the mobile network; kept by CocosPlay.
 */
public interface OnDownloadInMobileNetworkListener {
}
