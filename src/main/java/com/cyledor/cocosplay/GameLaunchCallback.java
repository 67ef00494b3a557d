package com.cyledor.cocosplay;

/**
 * The end of GameResourceManager.loadGame: the game's APK is on disk, so the game is launched.
 */
final class GameLaunchCallback {
    void onGameLoaded() {
        CocosPlay.launchGameInstance();
    }
}
