// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a handler answers: a status and a JSON body (null means an empty body). */
public final class Reply {
    public final int status;
    public final JsonElement body;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** A non-JSON body (e.g. image bytes) and its Content-Type; null for JSON replies. */
    public byte[] raw;
    public String rawType;

    private Reply(int status, JsonElement body) {
        this.status = status;
        this.body = body;
    }

    public static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** 200 with {@code {}}: for callers whose listener needs a non-null JSON object. */
    public static Reply emptyObject() {
        return new Reply(200, new JsonObject());
    }

    public static Reply of(int status, JsonElement body) {
        return new Reply(status, body);
    }

    /** A reply with no body at all (Content-Length 0 / no entity). */
    public static Reply noBody(int status) {
        return new Reply(status, null);
    }

    /** A reply with a non-JSON body, such as an image. */
    public static Reply bytes(int status, String contentType, byte[] body) {
        Reply r = new Reply(status, null);
        r.raw = body;
        r.rawType = contentType;
        return r;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
