/*
 * Keeps all state in static fields, so there is at most one loading window, one two-button dialog
 * and one back dialog at a time. Each show closes that kind's previous window first, and closeAll
 * closes all three. showLoadingWindow needs createLoadingWindow before it, since it uses
 * gameWindow without a check; setBackground and setProgress do nothing when there is no window.
 * The loading music is tied to the loading window: it starts with show and is released by hide.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.utils.Utils;

import java.io.File;

/**
 * The runtime's windows, over CocosPlay's current activity: the loading window (with the
 * loading music while it shows), the two-button dialogs and the dialog shown on the back key in
 * a game.
 */
final class DialogManager {
    private static GameWindow gameWindow;
    private static Dialog dialog;
    private static Dialog dialogOnGameBack;
    private static MediaPlayer music;

    private DialogManager() {
    }

    static GameWindow getGameWindow() {
        return gameWindow;
    }

    static void createLoadingWindow() {
        // Dismisses any earlier window and releases its music, so neither outlives its
        // replacement.
        hideLoadingWindow();
        gameWindow = new GameWindow(CocosPlay.getActivity());
    }

    /**
     * Puts the background on the loading window, unless the app switched it off.
     */
    static void setBackground(Drawable background, int orientation) {
        if (gameWindow != null && GameResourceManager.getInstance().isLoadingBgShowEnabled()) {
            gameWindow.getContentView().setBackgroundDrawable(background);
        }
    }

    static void showLoadingWindow() {
        gameWindow.show();
        String musicPath = GameResourceManager.getInstance().getLoadingMusicPath();
        // The null check stops a second show from starting a second player. A missing file just
        // means no music.
        if (music == null && musicPath != null && new File(musicPath).exists()) {
            try {
                music = new MediaPlayer();
                music.setDataSource(musicPath);
                music.setLooping(true);
                music.prepare();
                music.start();
            } catch (Exception e) {
                // A player that failed stays in music until hideLoadingWindow releases it.
                CocosLog.error(CocosPlay.TAG, "loading music " + musicPath + " cannot play: " + e);
            }
        }
    }

    static void setProgress(int percent) {
        if (gameWindow != null) {
            gameWindow.setProgress(percent);
        }
    }

    static void hideLoadingWindow() {
        if (gameWindow != null) {
            gameWindow.dismiss();
            // Clearing the field makes setProgress and setBackground ignore the closed window.
            gameWindow = null;
        }
        if (music != null) {
            music.release();
            music = null;
        }
    }

    /**
     * Shows the two-button dialog of the given DialogView type; either button closes it, then
     * goes to the listener.
     */
    static void showDialog(int type, final DialogView.OnButtonClickListener listener) {
        closeDialog();
        DialogView view = new DialogView(CocosPlay.getActivity());
        view.update(type);
        view.setOnButtonClickListener(new DialogView.OnButtonClickListener() {
            @Override
            public void onBtnRightClick(View v) {
                // Closing before calling the listener lets the listener open a new dialog without
                // it being dismissed right away.
                closeDialog();
                listener.onBtnRightClick(v);
            }

            @Override
            public void onBtnLeftClick(View v) {
                closeDialog();
                listener.onBtnLeftClick(v);
            }
        });
        dialog = new Dialog(CocosPlay.getActivity(), Utils.getResourceId(CocosPlay.getActivity(), "cocosplay_dialog", "style"));
        // The back key and outside touches do nothing; only the buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Shows the app's view of CocosPlay.setDialogViewOnGameBack over the game's activity; false
     * when the app gave none.
     */
    static boolean showDialogOnGameBack(Activity gameActivity) {
        View view = CocosPlay.getDialogViewOnGameBack();
        if (view == null) {
            return false;
        }
        closeDialogOnGameBack();
        // The same app view is reused on every call. Android refuses a content view that still has
        // a parent, so it is detached from the old dialog first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Unlike the other windows, this one belongs to the given game activity and stays
        // cancelable.
        dialogOnGameBack = new Dialog(gameActivity, Utils.getResourceId(gameActivity, "cocosplay_dialog", "style"));
        dialogOnGameBack.setContentView(view);
        dialogOnGameBack.show();
        return true;
    }

    static void closeDialogOnGameBack() {
        if (dialogOnGameBack != null) {
            dialogOnGameBack.dismiss();
            dialogOnGameBack = null;
        }
    }

    private static void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    static void closeAll() {
        hideLoadingWindow();
        closeDialog();
        closeDialogOnGameBack();
    }
}
