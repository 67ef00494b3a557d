package cc.solrelor.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 for the tests: serves data at /game.apk, honouring "Range: bytes=N-"; 404 elsewhere. */
public class ApkServer {
    public final byte[] data;
    /** The Range header of each request to /game.apk, "" where there was none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** When set, a Content-Length announced with no body. */
    public volatile long announced = -1;
    /** When set, Range is ignored: the whole data comes with 200. */
    public volatile boolean ignoreRange;
    /** When set, the body stops at half of the data until it is counted down. */
    public volatile CountDownLatch gate;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public ApkServer(int size) throws IOException {
        data = new byte[size];
        new Random(size).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            if (!exchange.getRequestURI().getPath().equals("/game.apk")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            range = ignoreRange ? null : range;
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (announced >= 0) {
                exchange.sendResponseHeaders(200, announced);
            } else if (from >= data.length) {
                exchange.sendResponseHeaders(416, -1);
            } else {
                exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                int half = data.length / 2;
                CountDownLatch wait = gate;
                if (wait != null && from < half) {
                    out.write(data, from, half - from);
                    out.flush();
                    wait.await();
                    from = half;
                }
                out.write(data, from, data.length - from);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the body was cut short on purpose
        }
    }
}
