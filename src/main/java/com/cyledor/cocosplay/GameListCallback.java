package com.cyledor.cocosplay;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.utils.GameInfo;

import java.util.List;

/**
 * The game server's answer to a game list request: CocosPlay keeps the list, and the app's
 * listener gets it, or (null) hears of the failure.
 */
public final class GameListCallback implements OnCallbackListener<List<GameInfo>> {
    private final CocosPlay.RequestGameInfoListListener listener;

    GameListCallback(CocosPlay.RequestGameInfoListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallBack(List<GameInfo> list) {
        if (list != null) {
            CocosPlay.gameInfoList = list;
            listener.onSuccessOfRequestGameInfoList(list);
        } else {
            listener.onFailureOfRequestGameInfoList();
        }
    }
}
