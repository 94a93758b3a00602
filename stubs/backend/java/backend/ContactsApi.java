// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers (request/CBContactsRequests.java, data/ContactUploader.kt,
// WelcomeActivity, sync/CBSyncAdapter); see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The contact endpoints: the user's contacts (list by page and change time, add one, add a
 * batch, update, delete), the contacts shared with the user, contact images (upload, list, and
 * the image bytes behind each accessUrl) and the unmerge (its preview, or the real split of a
 * contact back into the source records it was merged from).
 *
 * <p>Contacts are kept as the JSON the app sends (its CBContactBean), with the server's
 * {@code contactId}, {@code userId}, {@code createdOn} and {@code updatedOn} set. Rules the app
 * relies on:
 * <ul>
 *   <li>Adding one contact or a batch answers every contact with its new {@code contactId} and
 *       the {@code requestId} it was sent with (a batch is matched up by requestId).</li>
 *   <li>The own and shared contact lists page through contacts changed after
 *       {@code changesAsOfTicks} (epoch milliseconds, the {@code currentServerTime} of an earlier
 *       answer); {@code totalResults} 0 tells the app the account has no contacts yet.</li>
 *   <li>An image's {@code accessUrl} is a plain URL on this server, as the app fetches it without
 *       its request stack.</li>
 * </ul>
 *
 * <p>Seeding (data the real service holds from elsewhere): {@code contacts} (contacts uploaded
 * from another device: {@code {email, contacts:[...]}}, answers the stored contacts),
 * {@code sharedContacts} (contacts other users share: {@code {email, contacts:[...]}}) and
 * {@code contactSources} (the source records a contact was merged from:
 * {@code {email, contactId, contacts:[...]}}).
 */
public final class ContactsApi implements ApiModule {

    /** One user's contacts, images and shared contacts. Read and change it under the store lock. */
    public static final class State {
        /** The user's contacts by contactId, in the order they were added. */
        public final Map<String, JsonObject> contacts = new LinkedHashMap<>();
        /** When each contact last changed (epoch ms), for changesAsOfTicks. */
        public final Map<String, Long> changedOn = new LinkedHashMap<>();
        /** Contacts of other users shared with this one (through groups), by contactId. */
        public final Map<String, JsonObject> shared = new LinkedHashMap<>();
        /** Images by contactImageId. */
        public final Map<String, Image> images = new LinkedHashMap<>();
        /** The source records a contact was merged from, by contactId (the unmerge preview). */
        public final Map<String, List<JsonObject>> sources = new LinkedHashMap<>();
    }

    /** An uploaded image. */
    public static final class Image {
        public final String id;
        public final String contactId;
        public final String type;
        public final byte[] bytes;
        public final String createdOn;
        final String accessUrl;

        Image(String id, String contactId, String type, byte[] bytes, String createdOn, String accessUrl) {
            this.id = id;
            this.contactId = contactId;
            this.type = type;
            this.bytes = bytes;
            this.createdOn = createdOn;
            this.accessUrl = accessUrl;
        }
    }

    /** Server paging: how many contacts one page of a contact list holds. */
    public static final class Paging {
        public int pageSize = 100;
    }

    @Override
    public void register(Router routes, SeedApi seeds, Store store) {
        routes.add("GET", "/contacts", Auth.TOKEN, call -> page(call, state(store, call).contacts, state(store, call).changedOn, store));
        routes.add("GET", "/contacts/shared", Auth.TOKEN, call -> page(call, shared(store, call), null, store));
        routes.add("POST", "/contact", Auth.TOKEN, call -> {
            JsonObject contact = requireObject(call.jsonObject(), "contact");
            return Reply.ok(wrap("contact", add(store, call.requireUser(), contact)));
        });
        routes.add("POST", "/contacts", Auth.TOKEN, call -> {
            JsonElement list = call.jsonObject().get("contact");
            if (list == null || !list.isJsonArray()) {
                throw ApiException.badRequest("'contact' must be a list");
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : list.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    throw ApiException.badRequest("each contact must be an object");
                }
                out.add(add(store, call.requireUser(), e.getAsJsonObject()));
            }
            return Reply.ok(wrap("contact", out));
        });
        routes.add("PUT", "/contacts/{contactId}", Auth.TOKEN, call -> {
            State st = state(store, call);
            String id = call.pathParam("contactId");
            JsonObject old = st.contacts.get(id);
            if (old == null) {
                throw ApiException.notFound("no contact " + id);
            }
            JsonObject contact = requireObject(call.jsonObject(), "contact").deepCopy();
            contact.addProperty("contactId", id);
            contact.addProperty("userId", old.get("userId").getAsString());
            contact.add("createdOn", old.get("createdOn"));
            contact.addProperty("updatedOn", Store.DATE.format(store.now()));
            st.contacts.put(id, contact);
            st.changedOn.put(id, store.now().toEpochMilli());
            return Reply.ok(wrap("contact", contact));
        });
        routes.add("DELETE", "/contacts/delete", Auth.TOKEN, call -> {
            State st = state(store, call);
            JsonElement ids = call.jsonObject().get("contactIds");
            if (ids == null || !ids.isJsonArray()) {
                throw ApiException.badRequest("'contactIds' must be a list");
            }
            JsonArray deleted = new JsonArray();
            for (JsonElement e : ids.getAsJsonArray()) {
                String id = e.getAsString();
                if (st.contacts.remove(id) != null) {
                    st.changedOn.remove(id);
                    st.images.values().removeIf(image -> image.contactId.equals(id));
                    deleted.add(id);
                }
            }
            return Reply.ok(wrap("contactIds", deleted));
        });
        routes.add("POST", "/contacts/{contactId}/photo", Auth.TOKEN, call -> {
            State st = state(store, call);
            String id = call.pathParam("contactId");
            String type = imageType(call.query("imageType"));
            if (!st.contacts.containsKey(id)) {
                throw ApiException.notFound("no contact " + id);
            }
            byte[] bytes = filePart(call);
            st.images.values().removeIf(image -> image.contactId.equals(id) && image.type.equals(type));
            String imageId = store.newId();
            String host = call.header("Host");
            Image image = new Image(imageId, id, type, bytes, Store.DATE.format(store.now()),
                    "http://" + host + "/contactimages/" + imageId + "/content");
            st.images.put(imageId, image);
            return Reply.ok(toJson(image, call.requireUser()));
        });
        routes.add("GET", "/contactimages", Auth.TOKEN, call -> {
            String type = imageType(call.query("fileType"));
            JsonArray images = new JsonArray();
            for (Image image : state(store, call).images.values()) {
                if (image.type.equals(type)) {
                    images.add(toJson(image, call.requireUser()));
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("currentServerTime", store.now().toEpochMilli());
            o.add("contactImages", images);
            return Reply.ok(o);
        });
        // The image behind an accessUrl: fetched by the app with a plain HttpURLConnection, so
        // unlike the API it needs no token (the image id is the secret, as in a signed link).
        routes.add("GET", "/contactimages/{imageId}/content", Auth.NONE, call -> {
            for (Store.UserAccount u : store.users()) {
                Image image = store.area(u, State.class, State::new).images.get(call.pathParam("imageId"));
                if (image != null) {
                    return Reply.bytes(200, "image/jpeg", image.bytes);
                }
            }
            throw ApiException.notFound("no image " + call.pathParam("imageId"));
        });
        routes.add("POST", "/contacts/unmerge/{id}", Auth.TOKEN, call -> {
            State st = state(store, call);
            String id = call.pathParam("id");
            if (!st.contacts.containsKey(id)) {
                throw ApiException.notFound("no contact " + id);
            }
            boolean preview = Json.bool(call.jsonObject(), "isPreview", true);
            List<JsonObject> sources = st.sources.getOrDefault(id, new ArrayList<>());
            if (!preview && sources.isEmpty()) {
                throw ApiException.badRequest("contact " + id + " was not merged from other contacts");
            }
            if (!preview) {
                // The real unmerge: the merged contact goes, each source record becomes a contact.
                st.contacts.remove(id);
                st.changedOn.remove(id);
                st.images.values().removeIf(image -> image.contactId.equals(id));
                st.sources.remove(id);
            }
            JsonArray contacts = new JsonArray();
            for (JsonObject source : sources) {
                JsonObject item = new JsonObject();
                item.add("contact", preview ? source.deepCopy() : add(store, call.requireUser(), source));
                item.add("contactImages", new JsonArray());
                contacts.add(item);
            }
            JsonObject o = new JsonObject();
            o.add("contacts", contacts);
            o.addProperty("isPreview", preview);
            return Reply.ok(o);
        });

        seeds.seeder("contacts", (body, s) -> {
            JsonObject o = seedBody(body);
            Store.UserAccount user = seedUser(s, o);
            JsonArray out = new JsonArray();
            for (JsonElement e : seedContacts(o)) {
                out.add(add(s, user, e.getAsJsonObject()));
            }
            return wrap("contacts", out);
        });
        seeds.seeder("sharedContacts", (body, s) -> {
            JsonObject o = seedBody(body);
            State st = s.area(seedUser(s, o), State.class, State::new);
            JsonArray out = new JsonArray();
            for (JsonElement e : seedContacts(o)) {
                JsonObject contact = e.getAsJsonObject().deepCopy();
                String id = s.newId();
                contact.addProperty("contactId", id);
                contact.addProperty("isSharedContact", true);
                stamp(s, contact);
                st.shared.put(id, contact);
                out.add(contact);
            }
            return wrap("contacts", out);
        });
        seeds.seeder("contactSources", (body, s) -> {
            JsonObject o = seedBody(body);
            State st = s.area(seedUser(s, o), State.class, State::new);
            String id = Json.requireStr(o, "contactId");
            List<JsonObject> sources = st.sources.computeIfAbsent(id, k -> new ArrayList<>());
            for (JsonElement e : seedContacts(o)) {
                sources.add(e.getAsJsonObject().deepCopy());
            }
            return new JsonObject();
        });
    }

    /**
     * The contacts of a user, copied under the store lock (for tests that check what the app
     * sent).
     */
    public static List<JsonObject> contacts(Store store, String email) {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : store.area(store.user(email), State.class, State::new).contacts.values()) {
                out.add(c.deepCopy());
            }
            return out;
        }
    }

    /** Stores a new contact for the user and returns it as the app gets it back. */
    static JsonObject add(Store store, Store.UserAccount user, JsonObject sent) {
        State st = store.area(user, State.class, State::new);
        JsonObject contact = sent.deepCopy();
        String id = store.newId();
        contact.addProperty("contactId", id);
        contact.addProperty("userId", user.id);
        contact.addProperty("isUploaded", true);
        stamp(store, contact);
        st.contacts.put(id, contact);
        st.changedOn.put(id, store.now().toEpochMilli());
        return contact;
    }

    private static void stamp(Store store, JsonObject contact) {
        String now = Store.DATE.format(store.now());
        contact.addProperty("createdOn", now);
        contact.addProperty("updatedOn", now);
    }

    private static State state(Store store, Call call) throws ApiException {
        return store.area(call.requireUser(), State.class, State::new);
    }

    /** Shared contacts: the seeded ones and those of the groups whose invitation the user accepted. */
    private static Map<String, JsonObject> shared(Store store, Call call) throws ApiException {
        Map<String, JsonObject> all = new LinkedHashMap<>(state(store, call).shared);
        for (JsonObject contact : GroupsApi.sharedContacts(store, call.requireUser())) {
            all.put(contact.get("contactId").getAsString(), contact);
        }
        return all;
    }

    /** One page of contacts: those changed after changesAsOfTicks (all when changedOn is null). */
    private static Reply page(Call call, Map<String, JsonObject> all, Map<String, Long> changedOn, Store store)
            throws ApiException {
        int page = intQuery(call, "page", 1);
        long since = call.query("changesAsOfTicks") == null ? 0 : longQuery(call, "changesAsOfTicks");
        List<JsonObject> changed = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : all.entrySet()) {
            if (changedOn == null || changedOn.getOrDefault(e.getKey(), 0L) > since) {
                changed.add(e.getValue());
            }
        }
        int pageSize = store.global(Paging.class, Paging::new).pageSize;
        int totalPages = (changed.size() + pageSize - 1) / pageSize;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(changed.size(), page * pageSize); i++) {
            list.add(changed.get(i).deepCopy());
        }
        JsonObject details = new JsonObject();
        details.addProperty("currentServerTime", store.now().toEpochMilli());
        details.addProperty("totalResults", changed.size());
        details.addProperty("totalPages", totalPages);
        details.addProperty("pageSize", pageSize);
        details.addProperty("page", page);
        JsonObject o = new JsonObject();
        o.add("contactList", list);
        o.add("queryDetails", details);
        return Reply.ok(o);
    }

    private static JsonObject toJson(Image image, Store.UserAccount user) {
        JsonObject o = new JsonObject();
        o.addProperty("contactImageId", image.id);
        o.addProperty("typeOfImage", image.type);
        o.addProperty("contactId", image.contactId);
        o.addProperty("accessUrl", image.accessUrl);
        o.addProperty("createdOn", image.createdOn);
        o.addProperty("imageSize", String.valueOf(image.bytes.length));
        o.addProperty("userId", user.id);
        return o;
    }

    private static String imageType(String type) throws ApiException {
        if ("ProfileImage".equalsIgnoreCase(type)) {
            return "ProfileImage";
        }
        if ("BusinessCard".equalsIgnoreCase(type)) {
            return "BusinessCard";
        }
        throw ApiException.badRequest("image type must be ProfileImage or BusinessCard");
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(Call call) throws ApiException {
        String type = call.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw ApiException.badRequest("a multipart/form-data body is required");
        }
        byte[] body = call.rawBody();
        // ISO-8859-1 maps each byte to one char, so indexes are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, start + 1);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            if (text.substring(start, headersEnd).toLowerCase(Locale.ROOT).contains("name=\"file\"")) {
                byte[] out = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, out, 0, out.length);
                return out;
            }
        }
        throw ApiException.badRequest("the multipart body has no 'file' part");
    }

    private static JsonObject requireObject(JsonObject body, String name) throws ApiException {
        JsonElement e = body.get(name);
        if (e == null || !e.isJsonObject()) {
            throw ApiException.badRequest("'" + name + "' must be an object");
        }
        return e.getAsJsonObject();
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static int intQuery(Call call, String name, int dflt) throws ApiException {
        String v = call.query(name);
        try {
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("'" + name + "' must be a number");
        }
    }

    private static long longQuery(Call call, String name) throws ApiException {
        try {
            return Long.parseLong(call.query(name).trim());
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("'" + name + "' must be a number");
        }
    }

    static JsonObject seedBody(JsonElement body) throws ApiException {
        if (body == null || !body.isJsonObject()) {
            throw ApiException.badRequest("a JSON object is required");
        }
        return body.getAsJsonObject();
    }

    static Store.UserAccount seedUser(Store store, JsonObject body) throws ApiException {
        Store.UserAccount user = store.user(Json.requireStr(body, "email"));
        if (user == null) {
            throw ApiException.notFound("no account " + Json.str(body, "email"));
        }
        return user;
    }

    private static JsonArray seedContacts(JsonObject body) throws ApiException {
        JsonElement list = body.get("contacts");
        if (list == null || !list.isJsonArray()) {
            throw ApiException.badRequest("'contacts' must be a list");
        }
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw ApiException.badRequest("each contact must be an object");
            }
        }
        return list.getAsJsonArray();
    }
}
