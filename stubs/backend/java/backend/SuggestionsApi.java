// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers (request/CBContactsRequests.java, request/CBNabuRequests.java,
// core/CBContactsManager.java, fragment/AnalyzeContactsFragment.java); see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggested updates ("SIQ"): the list of a user's suggestions, accepting or ignoring one, and the
 * address-book report of the analyze screen. An answered suggestion is no longer listed; an
 * accepted one changes the stored contact.
 *
 * <p>The report shares its path with accepting ({@code POST /suggestions/save}): a body with
 * {@code items} is the unauthenticated report; any other body accepts the suggestion
 * {@code suggestionId}. The report lists each hashed device contact (md5 of the given name,
 * family name, each email and each phone, as the app sends them) that matches a person the service
 * knows newer details of: an equal email or phone hash.
 *
 * <p>Seeding (the real service finds both itself): {@code suggestions}
 * ({@code {email, suggestions:[{contactId, emails, phones, jobInfos, rank?}]}}, answers them with
 * their suggestionId) and {@code knownUpdates} (people with newer details:
 * {@code [{entityId?, emails:[...], phones:[...]}]}).
 */
public final class SuggestionsApi implements ApiModule {

    /** One user's pending suggestions, oldest first. */
    public static final class State {
        public final List<JsonObject> suggestions = new ArrayList<>();
    }

    /** People the service holds newer details of (shared by all users). */
    public static final class KnownUpdates {
        public final List<JsonObject> people = new ArrayList<>();
    }

    @Override
    public void register(Router routes, SeedApi seeds, Store store) {
        routes.add("GET", "/suggestions", Auth.TOKEN, call -> {
            String take = call.query("take");
            int max;
            try {
                max = take == null ? Integer.MAX_VALUE : Integer.parseInt(take.trim());
            } catch (NumberFormatException e) {
                throw ApiException.badRequest("'take' must be a number");
            }
            Store.UserAccount user = call.requireUser();
            ContactsApi.State contacts = store.area(user, ContactsApi.State.class, ContactsApi.State::new);
            JsonArray out = new JsonArray();
            for (JsonObject s : store.area(user, State.class, State::new).suggestions) {
                // A suggestion whose contact was deleted is no longer offered.
                if (out.size() < max && contacts.contacts.containsKey(Json.str(s, "contactId"))) {
                    out.add(s.deepCopy());
                }
            }
            JsonObject o = new JsonObject();
            o.add("suggestions", out);
            return Reply.ok(o);
        });
        routes.add("POST", "/suggestions/save", Auth.TOKEN_OPTIONAL, call -> {
            JsonObject body = call.jsonObject();
            JsonElement items = body.get("items");
            if (items == null || !items.isJsonArray()) {
                return Reply.ok(accept(store, call.requireUser(), Json.requireStr(body, "suggestionId")));
            }
            return Reply.ok(report(items.getAsJsonArray(), store.global(KnownUpdates.class, KnownUpdates::new)));
        });

        routes.add("POST", "/suggestions/ignore", Auth.TOKEN, call -> {
            take(store.area(call.requireUser(), State.class, State::new),
                    Json.requireStr(call.jsonObject(), "suggestionId"));
            return Reply.ok(new JsonObject());
        });

        seeds.seeder("suggestions", (body, s) -> {
            JsonObject o = ContactsApi.seedBody(body);
            State st = s.area(ContactsApi.seedUser(s, o), State.class, State::new);
            JsonElement list = o.get("suggestions");
            if (list == null || !list.isJsonArray()) {
                throw ApiException.badRequest("'suggestions' must be a list");
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject suggestion = e.getAsJsonObject().deepCopy();
                Json.requireStr(suggestion, "contactId");
                suggestion.addProperty("suggestionId", s.newId());
                if (!suggestion.has("entityId")) {
                    suggestion.addProperty("entityId", s.newId());
                }
                if (!suggestion.has("rank")) {
                    suggestion.addProperty("rank", 1.0f);
                }
                suggestion.addProperty("createdOn", Store.DATE.format(s.now()));
                for (String kind : new String[]{"emails", "phones", "jobInfos"}) {
                    if (!suggestion.has(kind)) {
                        suggestion.add(kind, new JsonArray());
                    }
                }
                st.suggestions.add(suggestion);
                out.add(suggestion);
            }
            JsonObject reply = new JsonObject();
            reply.add("suggestions", out);
            return reply;
        });
        seeds.seeder("knownUpdates", (body, s) -> {
            KnownUpdates known = s.global(KnownUpdates.class, KnownUpdates::new);
            for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray() : single(body)) {
                JsonObject person = e.getAsJsonObject().deepCopy();
                if (!person.has("entityId")) {
                    person.addProperty("entityId", s.newId());
                }
                known.people.add(person);
            }
            return new JsonObject();
        });
    }

    /**
     * Applies the suggestion to the stored contact as the app applies it to its own copy (an
     * "Add" entry appends the suggested value; any other removes the entries equal to the current
     * value), marks the contact changed and drops the suggestion. Answers the updated contact.
     */
    private static JsonObject accept(Store store, Store.UserAccount user, String suggestionId) throws ApiException {
        JsonObject s = take(store.area(user, State.class, State::new), suggestionId);
        ContactsApi.State contacts = store.area(user, ContactsApi.State.class, ContactsApi.State::new);
        String contactId = Json.str(s, "contactId");
        JsonObject contact = contacts.contacts.get(contactId);
        if (contact == null) {
            throw ApiException.notFound("no contact " + contactId);
        }
        apply(contact, "emails", s.get("emails"), "value", "suggestedValue", "currentValue", "type", "suggestedType");
        apply(contact, "phones", s.get("phones"), "value", "suggestedValue", "currentValue", "type", "suggestedType");
        apply(contact, "jobs", s.get("jobInfos"), "organization", "companySuggestedValue", "companyCurrentValue",
                "title", "titleSuggestedValue");
        contacts.changedOn.put(contactId, store.now().toEpochMilli());
        return contact.deepCopy();
    }

    private static void apply(JsonObject contact, String list, JsonElement changes, String key, String suggested,
                              String current, String key2, String suggested2) {
        if (changes == null || !changes.isJsonArray()) {
            return;
        }
        if (contact.get(list) == null || !contact.get(list).isJsonArray()) {
            contact.add(list, new JsonArray());
        }
        JsonArray entries = contact.getAsJsonArray(list);
        for (JsonElement e : changes.getAsJsonArray()) {
            JsonObject change = e.getAsJsonObject();
            if ("Add".equalsIgnoreCase(Json.str(change, "suggestionOperation"))) {
                JsonObject entry = new JsonObject();
                entry.addProperty(key, Json.str(change, suggested));
                entry.addProperty(key2, Json.str(change, suggested2));
                entries.add(entry);
            } else {
                String value = Json.str(change, current);
                for (int i = entries.size() - 1; i >= 0; i--) {
                    if (value != null && value.equals(Json.str(entries.get(i).getAsJsonObject(), key))) {
                        entries.remove(i);
                    }
                }
            }
        }
    }

    /** Removes and answers the user's pending suggestion with this id. */
    private static JsonObject take(State st, String suggestionId) throws ApiException {
        for (int i = 0; i < st.suggestions.size(); i++) {
            if (suggestionId.equals(Json.str(st.suggestions.get(i), "suggestionId"))) {
                return st.suggestions.remove(i);
            }
        }
        throw ApiException.notFound("no suggestion " + suggestionId);
    }

    /** {@code {matchesWithUpdates:[{externalSourceId, entityId}]}} for the reported contacts. */
    private static JsonObject report(JsonArray items, KnownUpdates known) throws ApiException {
        JsonArray matches = new JsonArray();
        for (JsonElement e : items) {
            if (!e.isJsonObject()) {
                throw ApiException.badRequest("each item must be an object");
            }
            JsonObject item = e.getAsJsonObject();
            Set<String> hashes = new HashSet<>();
            for (String key : new String[]{"c", "d"}) {
                if (item.get(key) != null && item.get(key).isJsonArray()) {
                    item.get(key).getAsJsonArray().forEach(h -> hashes.add(h.getAsString()));
                }
            }
            for (JsonObject person : known.people) {
                if (matches(person, hashes)) {
                    JsonObject match = new JsonObject();
                    match.addProperty("externalSourceId", Json.str(item, "g"));
                    match.add("entityId", person.get("entityId"));
                    matches.add(match);
                    break;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("matchesWithUpdates", matches);
        return o;
    }

    private static boolean matches(JsonObject person, Set<String> hashes) {
        for (String key : new String[]{"emails", "phones"}) {
            if (person.get(key) != null && person.get(key).isJsonArray()) {
                for (JsonElement v : person.get(key).getAsJsonArray()) {
                    if (hashes.contains(md5(v.getAsString()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
