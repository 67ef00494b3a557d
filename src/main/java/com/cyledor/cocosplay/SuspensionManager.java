package com.cyledor.cocosplay;

import joy.sdk.floatutil.JoySdkFloatManager;

/**
 * The floating window over the game, which JoySdkFloatManager shows: closed with the runtime,
 * hidden while the app is paused and shown again on resume.
 */
final class SuspensionManager {
    private static final SuspensionManager instance = new SuspensionManager();

    private SuspensionManager() {
    }

    static SuspensionManager getInstance() {
        return instance;
    }

    void close() {
        JoySdkFloatManager.showSuspension(false, false, JoySdkFloatManager.FROM_INTERFACE);
    }

    void pause() {
        JoySdkFloatManager.showSuspension(false, false, JoySdkFloatManager.FROM_BACK_FORE);
    }

    void resume() {
        JoySdkFloatManager.showSuspension(true, false, JoySdkFloatManager.FROM_BACK_FORE);
    }
}
