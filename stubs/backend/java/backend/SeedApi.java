// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Test-only endpoints, outside the app's API (all under {@code /__}; the server binds loopback only):
 * <ul>
 *   <li>{@code POST /__seed/{area}} with a JSON body: puts in data the real service gathers
 *       outside the app (legacy accounts, mail-domain facts, and later suggested updates,
 *       captured signatures, invitations from other users, ...). Each area registers its seeder
 *       through {@link #seeder}; the reply is what the seeder returns.</li>
 *   <li>{@code GET /__seed}: the seedable areas.</li>
 *   <li>{@code GET /__outbox?email=}: what the real service would have mailed to that address
 *       (verification codes), as {@code {"messages":[...], "lastVerificationCode": ...}}.</li>
 * </ul>
 */
public final class SeedApi implements ApiModule {

    /** Takes the body of {@code POST /__seed/{area}}; runs under the store lock. */
    public interface Seeder {
        JsonElement seed(JsonElement body, Store store) throws ApiException;
    }

    private final Map<String, Seeder> seeders = new TreeMap<>();

    /** Registers the seeder of one area (name = the {@code {area}} path segment). */
    public synchronized void seeder(String area, Seeder seeder) {
        if (seeders.putIfAbsent(area, seeder) != null) {
            throw new IllegalStateException("seed area registered twice: " + area);
        }
    }

    private synchronized Seeder find(String area) {
        return seeders.get(area);
    }

    private synchronized JsonArray areas() {
        JsonArray a = new JsonArray();
        seeders.keySet().forEach(a::add);
        return a;
    }

    @Override
    public void register(Router routes, SeedApi seeds, Store store) {
        routes.add("GET", "/__seed", Auth.NONE, call -> {
            JsonObject o = new JsonObject();
            o.add("areas", areas());
            return Reply.ok(o);
        });
        routes.add("POST", "/__seed/{area}", Auth.NONE, call -> {
            Seeder s = find(call.pathParam("area"));
            if (s == null) {
                throw ApiException.notFound("no seed area '" + call.pathParam("area") + "'; known: " + areas());
            }
            JsonElement out = s.seed(call.json(), store);
            return Reply.ok(out == null ? new JsonObject() : out);
        });
        routes.add("GET", "/__outbox", Auth.NONE, call -> {
            String email = call.query("email");
            if (email == null || email.isEmpty()) {
                throw ApiException.badRequest("'email' query parameter is required");
            }
            JsonArray messages = new JsonArray();
            store.outbox(email).forEach(m -> messages.add(m.toJson()));
            JsonObject o = new JsonObject();
            o.addProperty("email", email);
            o.add("messages", messages);
            o.addProperty("lastVerificationCode", store.lastVerificationCode(email));
            return Reply.ok(o);
        });
    }
}
