package com.cyledor.cocosplay.callback;

/**
 * Called when the game that CocosPlay runs has exited.
 */
public interface OnGameExitListener {
    void onGameExit();
}
