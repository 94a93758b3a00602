// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One incoming request as a handler sees it. */
public final class Call {
    private final HttpExchange exchange;
    private final String method;
    private final String path;
    private final byte[] body;
    private final Map<String, List<String>> query;
    private Map<String, String> pathParams = Collections.emptyMap();

    private Store.UserAccount user;
    private Store.Token token;
    private String basicEmail;
    private String basicPassword;

    Call(HttpExchange exchange, String path, byte[] body) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = path;
        this.body = body;
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
    }

    public String method() {
        return method;
    }

    /** The decoded request path without a trailing slash. */
    public String path() {
        return path;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A {@code {name}} segment of the route pattern, percent-decoded. */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** The first value of a query parameter (form-decoded, so both %XX and '+' work), or null. */
    public String query(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Map<String, List<String>> queryParams() {
        return query;
    }

    public byte[] rawBody() {
        return body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body parsed as JSON; JSON null for an empty body; 400 when it is not JSON. */
    public JsonElement json() throws ApiException {
        String text = bodyText().trim();
        if (text.isEmpty()) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        try {
            return JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw ApiException.badRequest("body is not valid JSON");
        }
    }

    /** The body as a JSON object; 400 when it is anything else. */
    public JsonObject jsonObject() throws ApiException {
        JsonElement e = json();
        if (!e.isJsonObject()) {
            throw ApiException.badRequest("a JSON object body is required");
        }
        return e.getAsJsonObject();
    }

    /**
     * The value after {@code CB-API } in Authorization: "" when the app sent the scheme with an
     * empty token, null when there is no CB-API header at all.
     */
    public String rawToken() {
        String h = header("Authorization");
        if (h == null) {
            return null;
        }
        h = h.trim();
        if (h.equalsIgnoreCase("CB-API")) {
            return "";
        }
        if (h.regionMatches(true, 0, "CB-API ", 0, 7)) {
            return h.substring(7).trim();
        }
        return null;
    }

    /** The signed-in user (set by {@link Auth#TOKEN} and friends), or null. */
    public Store.UserAccount user() {
        return user;
    }

    /** The token the user is signed in with, or null. */
    public Store.Token token() {
        return token;
    }

    /** The user, or 401 when the route's auth left none (should not happen on TOKEN routes). */
    public Store.UserAccount requireUser() throws ApiException {
        if (user == null) {
            throw ApiException.unauthorized("CB-API", "not signed in");
        }
        return user;
    }

    public String basicEmail() {
        return basicEmail;
    }

    public String basicPassword() {
        return basicPassword;
    }

    void authenticate(Store.UserAccount user, Store.Token token) {
        this.user = user;
        this.token = token;
    }

    void basic(String email, String password) {
        this.basicEmail = email;
        this.basicPassword = password;
    }

    void pathParams(Map<String, String> params) {
        this.pathParams = params;
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // leave a malformed escape as sent
            }
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }
}
