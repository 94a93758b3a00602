// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Small Gson helpers shared by the handlers. */
public final class Json {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** The string value of {@code name}, or null when absent, JSON null or not a primitive. */
    public static String str(JsonObject obj, String name) {
        JsonElement e = obj == null ? null : obj.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** Like {@link #str} but 400 when absent or blank. */
    public static String requireStr(JsonObject obj, String name) throws ApiException {
        String s = str(obj, name);
        if (s == null || s.trim().isEmpty()) {
            throw ApiException.badRequest("'" + name + "' is required");
        }
        return s;
    }

    /** A boolean field; accepts true/false and "true"/"false"; {@code dflt} when absent. */
    public static boolean bool(JsonObject obj, String name, boolean dflt) throws ApiException {
        JsonElement e = obj == null ? null : obj.get(name);
        if (e == null || e.isJsonNull()) {
            return dflt;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isString() && (p.getAsString().equals("true") || p.getAsString().equals("false"))) {
                return Boolean.parseBoolean(p.getAsString());
            }
        }
        throw ApiException.badRequest("'" + name + "' must be a boolean");
    }

    /** An integer field (number or numeric string); 400 when absent or not an integer. */
    public static int requireInt(JsonObject obj, String name) throws ApiException {
        JsonElement e = obj == null ? null : obj.get(name);
        if (e == null || !e.isJsonPrimitive()) {
            throw ApiException.badRequest("'" + name + "' is required");
        }
        try {
            double d = Double.parseDouble(e.getAsString().trim());
            if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) {
                throw new NumberFormatException();
            }
            return (int) d;
        } catch (NumberFormatException ex) {
            throw ApiException.badRequest("'" + name + "' must be an integer");
        }
    }

    /** {@code {"response": text}}: the reply shape the password-reset screens read. */
    public static JsonObject response(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("response", text);
        return o;
    }
}
