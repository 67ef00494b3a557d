package com.cyledor.cocosplay;

import android.content.Context;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.callback.OnLoadingGameFailedListener;
import com.cyledor.cocosplay.utils.Utils;

/**
 * The game load that is running: the download of the game's APK, with its progress on the
 * loading window, then the launch; and the ends of a load, cancelled or failed.
 */
final class LoadingManager implements DownloadTaskManager.Listener {
    private static LoadingManager instance;
    private final GameLaunchCallback callback;

    private LoadingManager(GameLaunchCallback callback) {
        this.callback = callback;
    }

    /**
     * The running load, or null.
     */
    static LoadingManager getInstance() {
        return instance;
    }

    static void load(String url, String apkPath, GameLaunchCallback callback) {
        instance = new LoadingManager(callback);
        DownloadTaskManager.getInstance().download(url, apkPath, instance);
    }

    void cancel(boolean mayInterruptIfRunning) {
        instance = null;
        if (mayInterruptIfRunning) {
            DownloadTaskManager.getInstance().clear();
        }
    }

    @Override
    public void onProgress(int percent) {
        if (instance == this) {
            DialogManager.setProgress(percent);
        }
    }

    @Override
    public void onFinished(boolean success) {
        if (instance != this) {
            return;
        }
        instance = null;
        OnCallbackListener<Boolean> listener = CocosPlay.getOnGameDownloadedListener();
        if (listener != null) {
            listener.onCallBack(success);
        }
        if (success) {
            callback.onGameLoaded();
        } else {
            onLoadingFailed("cocosplay_load_failed");
        }
    }

    /**
     * The user cancelled the loading (back key on the loading window, or cancel in a dialog).
     */
    static void cancelLoading() {
        CocosPlay.setLoadingCancelled(true);
        if (instance != null) {
            instance.cancel(true);
        }
        CocosPlay.resetDownloadingGamePackageName();
        CocosPlay.removeHandlerMsg();
        DialogManager.closeAll();
        OnDownloadCancelListener listener = CocosPlay.getOnDownloadCancelListener();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Closes the windows, shows the string resource named, and tells the app.
     */
    static void onLoadingFailed(String message) {
        DialogManager.closeAll();
        CocosPlay.resetDownloadingGamePackageName();
        Context context = CocosPlay.getContext();
        if (context != null) {
            Utils.showToast(context, Utils.getString(context, message));
        }
        OnLoadingGameFailedListener listener = CocosPlay.getOnLoadingGameFailedListener();
        if (listener != null) {
            listener.onFailed();
        }
    }
}
