package com.cyledor.cocosplay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * CocosPlay's messages, on the main thread: 1 finishes the stand-alone activity given as obj,
 * 2 is the error of a launch with no network.
 */
final class GameMessageHandler extends Handler {
    GameMessageHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CocosPlay.MSG_FINISH_STANDALONE:
                CocosPlay.finishStandAloneActivity(msg.obj);
                break;
            case CocosPlay.MSG_NETWORK_ERROR:
                LoadingManager.onLoadingFailed("cocosplay_network_err");
                break;
            default:
                break;
        }
    }
}
