package com.cyledor.cocosplay.callback;

/**
 * Set by the app for the back key in a game; kept by CocosPlay.
 */
public interface OnPreGameBackListener {
}
