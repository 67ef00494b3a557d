package com.cyledor.cocosplay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.cyledor.cocosplay.utils.Utils;

/**
 * The loading window: a full-screen dialog over the calling activity whose content view
 * (layout cocosplay_loading_layout) carries the game's background and the download progress.
 * The back key cancels the loading.
 */
class GameWindow extends Dialog {
    private final View contentView;
    private final ProgressBar progressBar;

    GameWindow(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        contentView = LayoutInflater.from(context).inflate(
                Utils.getResourceId(context, "cocosplay_loading_layout", "layout"), null);
        progressBar = (ProgressBar) contentView.findViewById(Utils.getResourceId(context, "loading_progress", "id"));
        progressBar.setVisibility(View.INVISIBLE);
        setContentView(contentView);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoadingManager.cancelLoading();
            }
        });
    }

    View getContentView() {
        return contentView;
    }

    void setProgress(int percent) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(percent);
    }
}
