/*
 * Keeps a static list of the CocosPlayHostBaseActivity instances, such as LoadActivity, that the
 * Application creates and later destroys, from start until stop. start registers the service with
 * the Application, and stop must be called to unregister it and empty the list. Each host creation
 * adds an entry and each destruction removes one. The exit listener fires only when a removal
 * leaves the list empty.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.cyledor.cocosplay.callback.OnGameExitListener;
import com.cyledor.cocosplay.host.CocosPlayHostBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the app's activities while CocosPlay is initialised: keeps the host activities that
 * run the game, and tells the app through its OnGameExitListener when the last of them has
 * finished.
 */
final class GameService implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so the list is shared by every GameService and outlives any one of them, and only
     * stop empties it.
     */
    private static final List<Activity> gameActivities = new ArrayList<Activity>();
    private final Application application;

    private GameService(Application application) {
        this.application = application;
    }

    static GameService start(Context context) {
        GameService service = new GameService((Application) context.getApplicationContext());
        service.application.registerActivityLifecycleCallbacks(service);
        return service;
    }

    void stop() {
        application.unregisterActivityLifecycleCallbacks(this);
        gameActivities.clear();
    }

    static List<Activity> getGameActivities() {
        // Returns a copy, so a caller can iterate over it while activities are still being added
        // or removed.
        return new ArrayList<Activity>(gameActivities);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof CocosPlayHostBaseActivity) {
            gameActivities.add(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove returns false for an activity that was never added, so activities other than
        // hosts stop here. The isFinishing check keeps a destroy that is not a finish, such as a
        // recreation, from counting as the game's exit.
        if (gameActivities.remove(activity) && gameActivities.isEmpty() && activity.isFinishing()) {
            OnGameExitListener listener = CocosPlay.getOnGameExitListener();
            if (listener != null) {
                listener.onGameExit();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
