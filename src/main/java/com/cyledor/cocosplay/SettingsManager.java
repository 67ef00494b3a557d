package com.cyledor.cocosplay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The runtime's settings, kept across runs in the shared preferences "cocosplay_settings":
 * "server_url", the game server's address (e.g. "http://host:port"), and "channel_id", the
 * channel whose games the app offers.
 */
public final class SettingsManager {
    public static final String PREFERENCES = "cocosplay_settings";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String KEY_CHANNEL_ID = "channel_id";

    private static SettingsManager instance;
    private final Context context;
    private volatile String serverUrl;
    private volatile int channelId;

    private SettingsManager(Context context) {
        this.context = context;
        load();
    }

    /**
     * The settings of the given context's app; a null context gives the settings already made.
     */
    public static synchronized SettingsManager getInstance(Context context) {
        if (instance == null || (context != null && instance.context != context.getApplicationContext())) {
            instance = new SettingsManager(context.getApplicationContext());
        }
        return instance;
    }

    public void load() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        serverUrl = preferences.getString(KEY_SERVER_URL, null);
        channelId = preferences.getInt(KEY_CHANNEL_ID, 0);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getChannelId() {
        return channelId;
    }
}
