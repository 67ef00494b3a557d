/*
 * Keeps the context and app ids from init in static fields, then builds one JSON event per call
 * and hands it to CocosProtocolController.reportEvent. init must run first: until then report
 * drops every event, and init itself sends "init".
 */
package com.cyledor.cocosplay;

import android.content.Context;

import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.GameModeEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the runtime's analytics events to the game server: "init", "game_requested" and
 * "game_started", each with the app ids, and the game's package and mode.
 */
final class AnalyticsReporter {
    private static Context context;
    private static String cocosAppId;
    private static String cAppId;

    private AnalyticsReporter() {
    }

    static void init(Context context, String cocosAppId, String cAppId) {
        // The application context is kept so the static field holds no activity.
        AnalyticsReporter.context = context.getApplicationContext();
        AnalyticsReporter.cocosAppId = cocosAppId;
        AnalyticsReporter.cAppId = cAppId;
        report("init", null, null);
    }

    static void reportGameRequested(String pkg, GameModeEnum mode) {
        report("game_requested", pkg, mode);
    }

    static void reportGameStarted(String pkg, GameModeEnum mode) {
        report("game_started", pkg, mode);
    }

    private static void report(String event, String pkg, GameModeEnum mode) {
        if (context == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject().put("event", event).put("cocos_app_id", cocosAppId)
                    .put("capp_id", cAppId).put("time", System.currentTimeMillis());
            // Only game events carry a package; the mode is sent as the value of getMode.
            if (pkg != null) {
                json.put("package", pkg).put("mode", mode.getMode());
            }
            CocosProtocolController.reportEvent(context, json.toString());
        } catch (JSONException e) {
            CocosLog.error("AnalyticsReporter", e.toString());
        }
    }
}
