package com.cyledor.cocosplay;

import android.view.View;

import com.cyledor.cocosplay.floatwindow.DialogView;

/**
 * The answer to the dialog "download over the mobile network?": OK goes on with the launch,
 * cancel cancels it.
 */
final class GameDownloadCallback implements DialogView.OnButtonClickListener {
    private final String pkg;
    private final CocosPlay.DemoGameEndedListener demoGameEndedListener;

    GameDownloadCallback(String pkg, CocosPlay.DemoGameEndedListener demoGameEndedListener) {
        this.pkg = pkg;
        this.demoGameEndedListener = demoGameEndedListener;
    }

    @Override
    public void onBtnRightClick(View v) {
        CocosPlay.downloadingInMobileNetworkEnabled = true;
        CocosPlay.requestGameInfo(pkg, demoGameEndedListener);
    }

    @Override
    public void onBtnLeftClick(View v) {
        LoadingManager.cancelLoading();
    }
}
