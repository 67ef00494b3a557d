// Stand-in for the game server that com.cyledor.cocosplay.protocol.CocosProtocolController talks to. The server
// itself is not rebuilt: this is a small HTTP server on the loopback address (a free port) that answers the
// protocol's requests from a catalogue file, serves the files the catalogue names (from the catalogue's folder,
// under /files/) and keeps the analytics events it receives. The catalogue:
//   {"channel": 0, "games": [{"package": "...", "name": "...", "versionCode": 1, "orientation": 0, "mode": 1,
//     "icon": "icon.png", "url": "game.jar", "scenes": {"v3": "scenes.json"}}]}
// GameServer.start(catalogue).url() is the address to put into the setting "server_url" (SettingsManager).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches each request by its path against the parsed catalogue. Game entries go out as copies
 * with "scenes" removed, and with "icon" and "url" turned into this server's /files/ links. A
 * failure while dispatching, such as a missing or non-numeric query parameter, gives a 400 reply.
 * The events list is read and written only under the instance lock.
 */
public final class GameServer implements HttpHandler {
    private final File folder;
    private final JSONObject catalogue;
    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    private GameServer(File catalogueFile) throws Exception {
        folder = catalogueFile.getAbsoluteFile().getParentFile();
        catalogue = new JSONObject(new String(Files.readAllBytes(catalogueFile.toPath()), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static GameServer start(File catalogue) throws Exception {
        return new GameServer(catalogue);
    }

    /** The address for the setting, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The analytics events received so far. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/game/info")) {
                JSONObject game = findGame(query.get("package"));
                if (game == null) {
                    send(exchange, 404, "text/plain", "no game " + query.get("package"));
                } else {
                    send(exchange, 200, "application/json", answer(game).put("mode", Integer.parseInt(query.get("mode"))).toString());
                }
            } else if (path.equals("/game/list")) {
                JSONArray games = channelGames(query.get("channel"));
                int offset = Integer.parseInt(query.get("offset"));
                long end = Math.min(games.length(), (long) offset + Long.parseLong(query.get("count")));
                JSONArray page = new JSONArray();
                for (int i = offset; i < end; i++) {
                    page.put(answer(games.getJSONObject(i)));
                }
                send(exchange, 200, "application/json", new JSONObject().put("games", page).toString());
            } else if (path.equals("/scene/manifest")) {
                JSONObject game = findGame(query.get("package"));
                JSONObject scenes = game == null ? null : game.optJSONObject("scenes");
                String name = scenes == null ? null : scenes.optString(query.get("version"), null);
                sendFile(exchange, name);
            } else if (path.equals("/channel")) {
                StringBuilder html = new StringBuilder("<html><body><h1>Games</h1><ul>");
                JSONArray games = channelGames(query.get("channel"));
                for (int i = 0; i < games.length(); i++) {
                    JSONObject game = answer(games.getJSONObject(i));
                    html.append("<li><a href=\"").append(game.optString("url")).append("\">")
                            .append(game.optString("name")).append("</a></li>");
                }
                send(exchange, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
            } else if (path.equals("/analytics") && exchange.getRequestMethod().equals("POST")) {
                synchronized (this) {
                    events.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
                }
                send(exchange, 200, "application/json", "{}");
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else {
                send(exchange, 404, "text/plain", "unknown request " + path);
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", "bad request: " + e);
        }
    }

    private JSONObject findGame(String pkg) throws Exception {
        JSONArray games = catalogue.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getString("package").equals(pkg)) {
                return games.getJSONObject(i);
            }
        }
        return null;
    }

    /** The catalogue's games when the channel is the catalogue's, else none. */
    private JSONArray channelGames(String channel) throws Exception {
        return String.valueOf(catalogue.optInt("channel")).equals(channel) ? catalogue.getJSONArray("games") : new JSONArray();
    }

    /** A game as the server sends it: file names become links to /files/. */
    private JSONObject answer(JSONObject game) throws Exception {
        JSONObject copy = new JSONObject(game.toString());
        copy.remove("scenes");
        for (String key : new String[]{"icon", "url"}) {
            if (copy.has(key)) {
                copy.put(key, url() + "/files/" + copy.getString(key));
            }
        }
        return copy;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = name == null ? null : new File(folder, URLDecoder.decode(name, "UTF-8"));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "no file " + name);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
