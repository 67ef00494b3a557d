package com.cyledor.cocosplay;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.utils.GameInfo;

/**
 * The game server's answer to a game info request of a launch: runs the game, or (null) ends
 * the load as failed. A load that was cancelled or failed meanwhile is left alone.
 */
public final class GameInfoCallback implements OnCallbackListener<GameInfo> {
    private final CocosPlay.DemoGameEndedListener demoGameEndedListener;

    GameInfoCallback(CocosPlay.DemoGameEndedListener demoGameEndedListener) {
        this.demoGameEndedListener = demoGameEndedListener;
    }

    @Override
    public void onCallBack(GameInfo gameInfo) {
        if (CocosPlay.downloadingGamePackageName == null) {
            return;
        }
        if (gameInfo != null) {
            CocosPlay.runGame(gameInfo, demoGameEndedListener);
        } else {
            LoadingManager.onLoadingFailed("cocosplay_load_failed");
        }
    }
}
