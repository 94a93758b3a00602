// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Method + path-pattern routing for the one root context of the server. Patterns are literal
 * segments and {@code {name}} segments ({@code /notifications/{type}/config}). Every handler runs
 * holding the store's lock, so handlers need no locking of their own.
 *
 * <p>Unknown path: 404; known path, other method: 405 with {@code Allow}; handler
 * {@link ApiException}: its status and a {@code {"ErrorCode","Message"}} body; any other exception:
 * 500.
 */
public final class Router implements HttpHandler {

    /** The handler of one route. */
    public interface Handler {
        Reply handle(Call call) throws ApiException;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Auth auth;
        final Handler handler;

        Route(String method, String pattern, Auth auth, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.auth = auth;
            this.handler = handler;
        }

        /** The path parameters if {@code path} fits this pattern, else null. */
        Map<String, String> match(String[] path) {
            if (path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private volatile PrintStream log;

    Router(Store store) {
        this.store = store;
    }

    /** Adds a route. A more literal pattern registered earlier wins over a later generic one. */
    public Router add(String method, String pattern, Auth auth, Handler handler) {
        synchronized (routes) {
            routes.add(new Route(method.toUpperCase(), pattern, auth, handler));
        }
        return this;
    }

    /** Prints one line per request to {@code out} (null = quiet). */
    void log(PrintStream out) {
        this.log = out;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String[] segs = split(rawPath == null ? "/" : rawPath);
        for (int i = 0; i < segs.length; i++) {
            segs[i] = decodeSegment(segs[i]);
        }
        String path = "/" + String.join("/", segs);
        String method = exchange.getRequestMethod().toUpperCase();
        int status = 500;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Call call = new Call(exchange, path, body);
            Reply reply;
            try {
                reply = dispatch(call, method, segs);
            } catch (ApiException e) {
                JsonObject err = new JsonObject();
                err.addProperty("ErrorCode", e.errorCode);
                err.addProperty("Message", e.getMessage());
                reply = Reply.of(e.status, err);
                e.headers.forEach(reply::header);
            } catch (RuntimeException e) {
                JsonObject err = new JsonObject();
                err.addProperty("ErrorCode", "InternalError");
                err.addProperty("Message", String.valueOf(e));
                reply = Reply.of(500, err);
                PrintStream out = log;
                (out != null ? out : System.err).println("backend stand-in: " + method + " " + path + " failed");
                e.printStackTrace(out != null ? out : System.err);
            }
            status = reply.status;
            send(exchange, reply);
        } finally {
            PrintStream out = log;
            if (out != null) {
                String q = exchange.getRequestURI().getRawQuery();
                out.println(method + " " + path + (q == null ? "" : "?" + q) + " -> " + status);
            }
            exchange.close();
        }
    }

    private Reply dispatch(Call call, String method, String[] segs) throws ApiException {
        List<Route> snapshot;
        synchronized (routes) {
            snapshot = new ArrayList<>(routes);
        }
        Set<String> allowed = new LinkedHashSet<>();
        for (Route r : snapshot) {
            Map<String, String> params = r.match(segs);
            if (params == null) {
                continue;
            }
            if (!r.method.equals(method)) {
                allowed.add(r.method);
                continue;
            }
            call.pathParams(Collections.unmodifiableMap(params));
            synchronized (store) {
                r.auth.check(call, store);
                return r.handler.handle(call);
            }
        }
        if (!allowed.isEmpty()) {
            throw new ApiException(405, "MethodNotAllowed", method + " is not supported on " + call.path())
                    .header("Allow", String.join(", ", allowed));
        }
        throw ApiException.notFound("no endpoint " + method + " " + call.path());
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        if (reply.raw != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.rawType);
            exchange.sendResponseHeaders(reply.status, reply.raw.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply.raw);
            }
            return;
        }
        if (reply.body == null || reply.status == 204 || reply.status == 304) {
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] bytes = Json.GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Percent-decoding for a path segment, where '+' stays a plus. */
    private static String decodeSegment(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
