/*
 * Turns caller arguments, plus the server address and channel id read from SettingsManager at call
 * time, into request paths, sends them through fetch and maps the JSON answers onto GameInfo. init
 * must run first: it creates the one worker thread that request and reportEvent queue onto, so all
 * network calls run in submission order. request catches any Exception from fetch or parsing, logs
 * it and still posts the callback, with null. getSceneManifestUrl and getChannelUrl only build
 * addresses and send nothing.
 */
package com.cyledor.cocosplay.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyledor.cocosplay.CocosLog;
import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.GameInfoCallback;
import com.cyledor.cocosplay.GameListCallback;
import com.cyledor.cocosplay.SettingsManager;
import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.utils.GameInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP client of the game server, whose address is the setting kept by SettingsManager.
 * Requests run one after another on a worker thread; answers come back on the main thread.
 * <ul>
 * <li>GET /game/info?package=&amp;mode=&amp;channel= answers one game as JSON;</li>
 * <li>GET /game/list?channel=&amp;offset=&amp;count= answers {"games":[...]};</li>
 * <li>GET /scene/manifest?package=&amp;version=&amp;code=&amp;mode= answers the scene manifest;</li>
 * <li>GET /channel?channel= is the channel's page;</li>
 * <li>POST /analytics takes one analytics event as JSON.</li>
 * </ul>
 * A game is {"package","name","versionCode","orientation","mode","icon","url"}.
 */
public final class CocosProtocolController {
    private static final String TAG = "CocosProtocolController";
    /**
     * Posting through this runs each callback on the main thread, whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until init runs, and request and reportEvent both need it set.
     */
    private static ExecutorService executor;

    private CocosProtocolController() {
    }

    public static void init() {
        // A second init keeps the existing executor, so the one-worker ordering holds.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public static void requestGameInfoByChannelPackage(String pkg, int mode, int channelId, GameInfoCallback callback) {
        // E.g. ("com.a", 1, 7) gives /game/info?package=com.a&mode=1&channel=7.
        request("/game/info?package=" + encode(pkg) + "&mode=" + mode + "&channel=" + channelId, new Parser<GameInfo>() {
            @Override
            public GameInfo parse(String answer) throws Exception {
                return parseGameInfo(new JSONObject(answer));
            }
        }, callback);
    }

    public static void requestChannelGameList(int offset, int count, GameListCallback callback) {
        request("/game/list?channel=" + getChannelId(CocosPlay.getContext()) + "&offset=" + offset + "&count=" + count,
                new Parser<List<GameInfo>>() {
                    @Override
                    public List<GameInfo> parse(String answer) throws Exception {
                        // A missing "games" key throws, so the callback gets null; an empty array
                        // gives an empty list.
                        JSONArray games = new JSONObject(answer).getJSONArray("games");
                        List<GameInfo> list = new ArrayList<GameInfo>();
                        for (int i = 0; i < games.length(); i++) {
                            // One entry that fails parseGameInfo fails the whole list.
                            list.add(parseGameInfo(games.getJSONObject(i)));
                        }
                        return list;
                    }
                }, callback);
    }

    private interface Parser<T> {
        T parse(String answer) throws Exception;
    }

    /**
     * GETs the path on the worker thread; the callback gets the parsed answer on the main
     * thread, or null when the request or the parsing failed.
     */
    private static <T> void request(final String path, final Parser<T> parser, final OnCallbackListener<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when fetch or the parser throws; the final copy below lets the posted
                // Runnable capture it.
                T result = null;
                try {
                    // A null body makes fetch send a GET.
                    result = parser.parse(fetch(CocosPlay.getContext(), path, null));
                } catch (Exception e) {
                    CocosLog.error(TAG, path + " failed: " + e);
                }
                final T answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallBack(answer);
                    }
                });
            }
        });
    }

    /**
     * Sends one analytics event; failures are only logged.
     */
    public static void reportEvent(final Context context, final String event) {
        // Shares the single worker, so an event waits behind requests queued earlier.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The answer body is discarded; only a non-200 status or an I/O error gets
                    // logged.
                    fetch(context, "/analytics", event);
                } catch (Exception e) {
                    CocosLog.error(TAG, "analytics event failed: " + e);
                }
            }
        });
    }

    public static String getSceneManifestUrl(Context context, String pkg, String version, int versionCode, int mode) {
        // E.g. ("my game", "1.0", 3, 0) ends in
        // /scene/manifest?package=my+game&version=1.0&code=3&mode=0.
        return getServerUrl(context) + "/scene/manifest?package=" + encode(pkg) + "&version=" + encode(version)
                + "&code=" + versionCode + "&mode=" + mode;
    }

    public static String getChannelUrl(Context context) {
        return getServerUrl(context) + "/channel?channel=" + getChannelId(context);
    }

    private static String getServerUrl(Context context) {
        return SettingsManager.getInstance(context).getServerUrl();
    }

    private static int getChannelId(Context context) {
        return SettingsManager.getInstance(context).getChannelId();
    }

    private static String encode(String value) {
        try {
            // Form encoding: a space becomes "+", so "a b" yields "a+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    /**
     * GET, or POST when a body is given; the answer's body, or an IOException unless it is 200.
     */
    private static String fetch(Context context, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl(context) + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The body is written before getResponseCode, which is the call that sends the request
            // and reads the status.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Every status but 200, other 2xx codes included, becomes an IOException that the
            // caller logs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on any throw.
            connection.disconnect();
        }
    }

    private static GameInfo parseGameInfo(JSONObject json) throws Exception {
        GameInfo info = new GameInfo();
        // getString throws when "package" is missing; the opt fields fall back to "" or 0.
        info.mPackageName = json.getString("package");
        info.mGameName = json.optString("name");
        info.mGameVersionCode = json.optInt("versionCode");
        info.mOrientation = json.optInt("orientation");
        info.mIconLink = json.optString("icon");
        info.mFullGameDownloadUrl = json.optString("url");
        // A missing "mode" means FULL_FOR_2X, code 1; {"mode":0} maps to TRY_FOR_2X.
        int mode = json.optInt("mode", GameModeEnum.FULL_FOR_2X.getMode());
        // No break: the codes are distinct, so at most one constant matches.
        for (GameModeEnum value : GameModeEnum.values()) {
            if (value.getMode() == mode) {
                info.mGameMode = value;
            }
        }
        // E.g. {"mode":2} matches nothing and throws, so the callback gets null.
        if (info.mGameMode == null) {
            throw new IOException("unknown game mode " + mode);
        }
        return info;
    }
}
