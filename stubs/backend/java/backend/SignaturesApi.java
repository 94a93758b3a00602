// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers (request/CBSigCapRequests.java, core/CBSigCapManager.java);
// see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Email signature capture: the state of each mail scan ({@code GET /emailscan/operations}),
 * the captured signatures waiting for review ({@code GET /signatures}), and their review:
 * save ({@code POST /saveSignatures}) or ignore ({@code POST /ignoreSignatures}).
 *
 * <p>Seeding (the real service scans the user's mail itself): {@code emailScans}
 * ({@code {email, contextType, mode}}, e.g. EmailScanGmail / Completed or Running) and
 * {@code signatures} ({@code {email, signatures:[{externalPrincipalId, contextType, firstName,
 * lastName, emails, phones, jobs, ...}]}}, answers them with their signatureId).
 */
public final class SignaturesApi implements ApiModule {

    /** One user's mail scans (mode by contextType) and captured signatures. */
    public static final class State {
        public final Map<String, String> scans = new LinkedHashMap<>();
        public final List<JsonObject> signatures = new ArrayList<>();
        /** The ids of each save and ignore call, in order. */
        public final List<String> saved = new ArrayList<>();
        public final List<String> ignored = new ArrayList<>();
    }

    @Override
    public void register(Router routes, SeedApi seeds, Store store) {
        routes.add("GET", "/emailscan/operations", Auth.TOKEN, call -> {
            JsonArray details = new JsonArray();
            for (Map.Entry<String, String> scan : state(store, call).scans.entrySet()) {
                JsonObject mode = new JsonObject();
                mode.addProperty("mode", scan.getValue());
                JsonObject o = new JsonObject();
                o.addProperty("contextType", scan.getKey());
                o.add("operationMode", mode);
                details.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("operationsDetails", details);
            return Reply.ok(o);
        });
        routes.add("GET", "/signatures", Auth.TOKEN, call -> {
            JsonArray out = new JsonArray();
            state(store, call).signatures.forEach(s -> out.add(s.deepCopy()));
            JsonObject o = new JsonObject();
            o.add("signatures", out);
            return Reply.ok(o);
        });
        routes.add("POST", "/saveSignatures", Auth.TOKEN, call -> review(store, call, true));
        routes.add("POST", "/ignoreSignatures", Auth.TOKEN, call -> review(store, call, false));

        seeds.seeder("emailScans", (body, s) -> {
            JsonObject o = ContactsApi.seedBody(body);
            s.area(ContactsApi.seedUser(s, o), State.class, State::new).scans
                    .put(Json.requireStr(o, "contextType"), Json.requireStr(o, "mode"));
            return new JsonObject();
        });
        seeds.seeder("signatures", (body, s) -> {
            JsonObject o = ContactsApi.seedBody(body);
            State st = s.area(ContactsApi.seedUser(s, o), State.class, State::new);
            JsonElement list = o.get("signatures");
            if (list == null || !list.isJsonArray()) {
                throw ApiException.badRequest("'signatures' must be a list");
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject signature = e.getAsJsonObject().deepCopy();
                String now = Store.DATE.format(s.now());
                signature.addProperty("signatureId", s.newId());
                for (String date : new String[]{"createdOn", "updatedOn", "receivedDate"}) {
                    if (!signature.has(date)) {
                        signature.addProperty(date, now);
                    }
                }
                st.signatures.add(signature);
                out.add(signature);
            }
            JsonObject reply = new JsonObject();
            reply.add("signatures", out);
            return reply;
        });
    }

    /**
     * POST /saveSignatures and POST /ignoreSignatures {signatureIds:[...]}: the named signatures of
     * the caller leave the list, kept as saved or ignored (each call's ids appended). No reply body
     * (the app's request class takes an empty body as no value).
     */
    private static Reply review(Store store, Call call, boolean save) throws ApiException {
        JsonElement ids = call.jsonObject().get("signatureIds");
        if (ids == null || !ids.isJsonArray()) {
            throw ApiException.badRequest("'signatureIds' must be a list");
        }
        State st = state(store, call);
        for (JsonElement id : ids.getAsJsonArray()) {
            String signatureId = id.getAsString();
            st.signatures.removeIf(s -> signatureId.equals(Json.str(s, "signatureId")));
            (save ? st.saved : st.ignored).add(signatureId);
        }
        return Reply.noBody(200);
    }

    private static State state(Store store, Call call) throws ApiException {
        return store.area(call.requireUser(), State.class, State::new);
    }
}
