package com.cyledor.cocosplay;

import android.app.Activity;
import android.content.Context;

/**
 * Closes the running game: its activities finish (the app then hears of the exit through its
 * OnGameExitListener) and the runtime's windows close.
 */
final class GameCloser {
    private GameCloser() {
    }

    static void closeGame(Context context) {
        for (Activity activity : GameService.getGameActivities()) {
            activity.finish();
        }
        DialogManager.closeAll();
    }
}
