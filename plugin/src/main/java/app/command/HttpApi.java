/*
 * Runs a JDK HttpServer on a four-thread pool and routes each registered path to a Handler that
 * turns a Request into a Response. serve reads the whole body as UTF-8, calls the handler and
 * writes its reply. Any exception from reading or handling is logged and answered with a 500 and a
 * JSON failure body. register binds paths, start begins accepting, and stop ends both the server
 * and its pool.
 */
package app.command;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 支付回调的 HTTP 服务（JDK 自带 HttpServer）
 */
public final class HttpApi {

    /**
     * Called on a pool thread, so a handler that changes game state has to pass that work to the
     * main thread itself.
     */
    public interface Handler {
        Response handle(Request request);
    }

    public static final class Request {
        public final String method;
        public final String body;
        private final Map<String, List<String>> headers;

        public Request(String method, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.body = body;
            this.headers = headers;
        }

        /**
         * 请求头（不区分大小写），不存在时为 null
         */
        public String header(String name) {
            // Scans every entry so the name matches regardless of case; a null key is skipped, and
            // only the first value of a repeated header is returned.
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    public static final class Response {
        public final int code;
        public final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Four threads cap how many callbacks run at once; further requests wait in the executor's
     * queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Logger logger;

    public HttpApi(String host, int port, Logger logger) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        this.server.setExecutor(executor);
        this.logger = logger;
    }

    public void register(String path, Handler handler) {
        // Each path gets its own context, and HttpServer sends a request to the context with the
        // longest matching path prefix.
        server.createContext(path, exchange -> serve(exchange, handler));
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        // Closing the exchange in every outcome releases the connection even when writing the
        // reply fails.
        try (exchange) {
            Response response;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                response = handler.handle(new Request(exchange.getRequestMethod(), body, exchange.getRequestHeaders()));
            } catch (Exception e) {
                logger.log(Level.WARNING, "[YuPay] 回调处理异常", e);
                response = new Response(500, "{\"code\":\"FAIL\",\"message\":\"Internal Error\"}");
            }
            // A null body is sent as no body at all.
            byte[] bytes = (response.body == null ? "" : response.body).getBytes(StandardCharsets.UTF_8);
            // The type is chosen from the first character: a body starting with { is labelled
            // JSON, anything else plain text.
            String type = response.body != null && response.body.startsWith("{") ? "application/json" : "text/plain";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            // A length of -1 tells HttpServer that no body follows, whereas 0 would announce a
            // chunked body.
            exchange.sendResponseHeaders(response.code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // A zero delay stops without waiting for running exchanges; shutdownNow then interrupts
        // pool threads still handling callbacks.
        server.stop(0);
        executor.shutdownNow();
    }
}
