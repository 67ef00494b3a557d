package com.cyledor.cocosplay.callback;

/**
 * Set by the app when it handles the game exit itself on the back key; CocosPlay then tells
 * the game activity so through its intent.
 */
public interface OnPressBackInGameListener {
}
