// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers (request/CBGroupRequests.java, contactListing/groups/...,
// bean/groups/*); see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups, their contacts, shares and invitations, as the app calls them.
 *
 * <p>Groups live in one table for all users, as a group is seen by its owner and by everyone who
 * accepted an invitation to it. For the owner a group has {@code isShared:false}; for the others
 * {@code isShared:true} (the app then offers only "leave"). The {@code share} list of a group holds
 * its owner ({@code admin:"1"}, ACCEPTED) and every invitee ({@code admin:"0"}, PENDING or
 * ACCEPTED).
 *
 * <p>Rules the app relies on:
 * <ul>
 *   <li>{@code POST /groups} and {@code PUT /groups/{id}} answer {@code {group:{...}}}
 *       (GroupResponseBean) with the server's groupId; the app stores that group.</li>
 *   <li>The favourites and archive groups are the owner's groups of type "defaultusergroup"; the
 *       app posts them itself when {@code GET /groups} has no group named favorites.</li>
 *   <li>Errors are 400/404, never 401/403 (which make the app resume its session).</li>
 * </ul>
 *
 * <p>Invitations from another user of the real service come through {@code POST /__seed/groups}
 * ({@link #seed}), or through a second user of this server sharing a group.
 */
public final class GroupsApi implements ApiModule {

    public static final String SHARE_PENDING = "PENDING";
    public static final String SHARE_ACCEPTED = "ACCEPTED";

    /** One group. */
    public static final class Group {
        public final String groupId;
        /** {@link Store#key} of the owner's email. */
        public final String owner;
        public String name;
        public String type;
        public int ordinal;
        public JsonArray metaInformation = new JsonArray();
        public final String createdOn;
        public String updatedOn;
        /** Contact ids (the owner's contacts), in the order assigned. */
        public final Set<String> contacts = new LinkedHashSet<>();
        /** Invitees by {@link Store#key} of their email. */
        public final Map<String, Share> shares = new LinkedHashMap<>();

        Group(String groupId, String owner, String createdOn) {
            this.groupId = groupId;
            this.owner = owner;
            this.createdOn = createdOn;
            this.updatedOn = createdOn;
        }

        /** True when this user owns the group or accepted its invitation. */
        public boolean visibleTo(String userKey) {
            Share s = shares.get(userKey);
            return owner.equals(userKey) || (s != null && SHARE_ACCEPTED.equals(s.status));
        }
    }

    /** One invitee of a group. */
    public static final class Share {
        public final String email;
        public String status = SHARE_PENDING;
        public final int inviteId;

        Share(String email, int inviteId) {
            this.email = email;
            this.inviteId = inviteId;
        }
    }

    /** All groups, shared by the users of this server. */
    public static final class Groups {
        public final Map<String, Group> byId = new LinkedHashMap<>();
        private int nextInviteId = 1;

        /** The groups this user owns or accepted, in creation order. */
        public List<Group> visibleTo(String userKey) {
            List<Group> out = new ArrayList<>();
            for (Group g : byId.values()) {
                if (g.visibleTo(userKey)) {
                    out.add(g);
                }
            }
            return out;
        }

        /** The owner's group named so (any case), or null. */
        public Group named(String userKey, String name) {
            for (Group g : byId.values()) {
                if (g.owner.equals(userKey) && g.name.equalsIgnoreCase(name)) {
                    return g;
                }
            }
            return null;
        }
    }

    public static Groups groups(Store store) {
        return store.global(Groups.class, Groups::new);
    }

    /**
     * The contacts shared with this user: the owners' contacts (from {@link Store#contacts}) of
     * every group whose invitation the user accepted. The shared-contacts list
     * ({@code GET /contacts/shared}, a contacts endpoint) answers from this.
     */
    public static List<JsonObject> sharedContacts(Store store, Store.UserAccount user) {
        String me = Store.key(user.email);
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Group g : groups(store).visibleTo(me)) {
            if (g.owner.equals(me)) {
                continue;
            }
            Store.UserAccount owner = store.user(g.owner);
            Map<String, JsonObject> ownerContacts = owner == null ? new LinkedHashMap<>() : store.contacts(owner);
            for (String id : g.contacts) {
                JsonObject c = ownerContacts.get(id);
                if (c != null) {
                    out.put(id, c);
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    private Store store;

    @Override
    public void register(Router routes, SeedApi seeds, Store store) {
        this.store = store;
        routes.add("GET", "/groups", Auth.TOKEN, this::list);
        routes.add("POST", "/groups", Auth.TOKEN, this::create);
        // More literal than /groups/{groupId}, so registered first.
        routes.add("POST", "/groups/contacts", Auth.TOKEN, this::assign);
        routes.add("PUT", "/groups/{groupId}", Auth.TOKEN, this::update);
        routes.add("DELETE", "/groups/{groupId}", Auth.TOKEN, this::delete);
        routes.add("GET", "/contacts/groups/{groupId}", Auth.TOKEN, this::members);
        routes.add("POST", "/group/leave/{groupId}", Auth.TOKEN, this::leave);
        routes.add("POST", "/group/share", Auth.TOKEN, this::share);
        routes.add("GET", "/group/invites", Auth.TOKEN, this::invites);
        routes.add("POST", "/group/accept/{inviteId}", Auth.TOKEN, call -> answer(call, true));
        routes.add("POST", "/group/reject/{inviteId}", Auth.TOKEN, call -> answer(call, false));
        seeds.seeder("groups", this::seed);
    }

    // ---------------------------------------------------------------- groups

    /** GET /groups: {groups:[GroupBean]}, the user's own groups and the accepted shared ones. */
    private Reply list(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        JsonArray out = new JsonArray();
        for (Group g : groups(store).visibleTo(me)) {
            out.add(toJson(g, me));
        }
        JsonObject o = new JsonObject();
        o.add("groups", out);
        return Reply.ok(o);
    }

    /** POST /groups {name, type, ordinal, metaInformation}: a new group of the user. */
    private Reply create(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        JsonObject body = call.jsonObject();
        String now = Store.DATE.format(store.now());
        Group g = new Group(store.newId(), me, now);
        apply(g, body);
        groups(store).byId.put(g.groupId, g);
        return Reply.ok(groupReply(g, me));
    }

    /** PUT /groups/{groupId}: same body as POST /groups; the owner only. */
    private Reply update(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        Group g = owned(call.pathParam("groupId"), me);
        apply(g, call.jsonObject());
        g.updatedOn = Store.DATE.format(store.now());
        return Reply.ok(groupReply(g, me));
    }

    /** DELETE /groups/{groupId}: the owner only; its shares and invitations go with it. */
    private Reply delete(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        Group g = owned(call.pathParam("groupId"), me);
        groups(store).byId.remove(g.groupId);
        return Reply.emptyObject();
    }

    private static void apply(Group g, JsonObject body) throws ApiException {
        g.name = Json.requireStr(body, "name").trim();
        String type = Json.str(body, "type");
        g.type = type == null || type.isEmpty() ? "user" : type;
        JsonElement ordinal = body.get("ordinal");
        g.ordinal = ordinal == null || ordinal.isJsonNull() ? 0 : Json.requireInt(body, "ordinal");
        JsonElement meta = body.get("metaInformation");
        g.metaInformation = meta != null && meta.isJsonArray() ? meta.getAsJsonArray().deepCopy() : new JsonArray();
    }

    // ---------------------------------------------------------------- group contacts

    /** GET /contacts/groups/{groupId}: {groupId, contactId:[ids]}. */
    private Reply members(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        Group g = visible(call.pathParam("groupId"), me);
        JsonArray ids = new JsonArray();
        g.contacts.forEach(ids::add);
        JsonObject o = new JsonObject();
        o.addProperty("groupId", g.groupId);
        o.add("contactId", ids);
        return Reply.ok(o);
    }

    /**
     * POST /groups/contacts {assign:{groups,contacts}, remove:{groups,contacts}}: every contact
     * of a part is added to (removed from) every group of it. All groups must be the user's own.
     */
    private Reply assign(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        JsonObject body = call.jsonObject();
        List<Group> toAssign = groupsOf(body, "assign", me);
        List<Group> toRemove = groupsOf(body, "remove", me);
        List<String> assignIds = ids(body, "assign", "contacts");
        List<String> removeIds = ids(body, "remove", "contacts");
        for (Group g : toAssign) {
            g.contacts.addAll(assignIds);
        }
        for (Group g : toRemove) {
            g.contacts.removeAll(removeIds);
        }
        return Reply.emptyObject();
    }

    private List<Group> groupsOf(JsonObject body, String part, String me) throws ApiException {
        List<Group> out = new ArrayList<>();
        for (String id : ids(body, part, "groups")) {
            if (id.isEmpty()) {
                // The app's "no group" (its My Contacts view, after a delete there): nothing to change.
                continue;
            }
            out.add(owned(id, me));
        }
        return out;
    }

    private static List<String> ids(JsonObject body, String part, String field) throws ApiException {
        List<String> out = new ArrayList<>();
        JsonElement p = body.get(part);
        if (p == null || p.isJsonNull()) {
            return out;
        }
        if (!p.isJsonObject()) {
            throw ApiException.badRequest("'" + part + "' must be an object");
        }
        JsonElement list = p.getAsJsonObject().get(field);
        if (list == null || list.isJsonNull()) {
            return out;
        }
        if (!list.isJsonArray()) {
            throw ApiException.badRequest("'" + part + "." + field + "' must be an array");
        }
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonPrimitive()) {
                throw ApiException.badRequest("'" + part + "." + field + "' holds ids");
            }
            out.add(e.getAsString());
        }
        return out;
    }

    // ---------------------------------------------------------------- shares and invitations

    /** POST /group/leave/{groupId}: an invitee leaves a group shared with them. */
    private Reply leave(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        Group g = visible(call.pathParam("groupId"), me);
        if (g.owner.equals(me)) {
            throw ApiException.badRequest("the owner cannot leave a group; delete it instead");
        }
        g.shares.remove(me);
        return Reply.emptyObject();
    }

    /**
     * POST /group/share {groupId, invites:[emails], revokeAccess:[emails]}: the owner invites
     * (a pending share and an invitation each; emails already shared and the owner's own are
     * skipped) and revokes (share and invitation removed).
     */
    private Reply share(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        JsonObject body = call.jsonObject();
        Group g = owned(Json.requireStr(body, "groupId"), me);
        Groups all = groups(store);
        for (String email : emails(body, "invites")) {
            String k = Store.key(email);
            if (!k.equals(me) && !g.shares.containsKey(k)) {
                g.shares.put(k, new Share(email.trim(), all.nextInviteId++));
            }
        }
        for (String email : emails(body, "revokeAccess")) {
            g.shares.remove(Store.key(email));
        }
        return Reply.emptyObject();
    }

    private static List<String> emails(JsonObject body, String field) throws ApiException {
        List<String> out = new ArrayList<>();
        JsonElement list = body.get(field);
        if (list == null || list.isJsonNull()) {
            return out;
        }
        if (!list.isJsonArray()) {
            throw ApiException.badRequest("'" + field + "' must be an array");
        }
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonPrimitive() || e.getAsString().trim().isEmpty()) {
                throw ApiException.badRequest("'" + field + "' holds email addresses");
            }
            out.add(e.getAsString());
        }
        return out;
    }

    /** GET /group/invites: {invites:[{inviteId, groupName, ownerEmail, ownerName}]}, pending ones. */
    private Reply invites(Call call) throws ApiException {
        String me = Store.key(call.requireUser().email);
        JsonArray out = new JsonArray();
        for (Group g : groups(store).byId.values()) {
            Share s = g.shares.get(me);
            if (s != null && SHARE_PENDING.equals(s.status)) {
                Store.UserAccount owner = store.user(g.owner);
                JsonObject o = new JsonObject();
                o.addProperty("inviteId", s.inviteId);
                o.addProperty("groupName", g.name);
                o.addProperty("ownerEmail", owner == null ? g.owner : owner.email);
                o.addProperty("ownerName", "");
                out.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("invites", out);
        return Reply.ok(o);
    }

    /** POST /group/accept/{inviteId}, POST /group/reject/{inviteId}: the user's pending invitation. */
    private Reply answer(Call call, boolean accept) throws ApiException {
        String me = Store.key(call.requireUser().email);
        String id = call.pathParam("inviteId");
        for (Group g : groups(store).byId.values()) {
            Share s = g.shares.get(me);
            if (s != null && SHARE_PENDING.equals(s.status) && String.valueOf(s.inviteId).equals(id)) {
                if (accept) {
                    s.status = SHARE_ACCEPTED;
                } else {
                    g.shares.remove(me);
                }
                return Reply.emptyObject();
            }
        }
        throw ApiException.notFound("no pending invitation " + id);
    }

    // ---------------------------------------------------------------- seeding

    /**
     * {@code POST /__seed/groups} with {owner, name, color?, contacts?:[contact JSON with
     * contactId], invites?:[emails]} or an array of them: a group another user of the real service
     * made and shared. The owner's account is made if unknown (no password), its contacts are kept
     * in {@link Store#contacts}. Answers {groupId, inviteIds:[...]} (an array for an array).
     */
    private JsonElement seed(JsonElement body, Store store) throws ApiException {
        if (body.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : body.getAsJsonArray()) {
                out.add(seed(e, store));
            }
            return out;
        }
        if (!body.isJsonObject()) {
            throw ApiException.badRequest("a group object or an array of them is required");
        }
        JsonObject o = body.getAsJsonObject();
        String ownerEmail = Json.requireStr(o, "owner");
        Store.UserAccount owner = store.user(ownerEmail);
        if (owner == null) {
            owner = store.createUser(ownerEmail, null);
        }
        String now = Store.DATE.format(store.now());
        Group g = new Group(store.newId(), Store.key(owner.email), now);
        g.name = Json.requireStr(o, "name");
        g.type = "user";
        String color = Json.str(o, "color");
        if (color != null) {
            JsonObject meta = new JsonObject();
            meta.addProperty("key", "color");
            meta.addProperty("value", color);
            g.metaInformation.add(meta);
        }
        JsonElement contacts = o.get("contacts");
        if (contacts != null && contacts.isJsonArray()) {
            Map<String, JsonObject> ownerContacts = store.contacts(owner);
            for (JsonElement e : contacts.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                String id = Json.requireStr(c, "contactId");
                ownerContacts.put(id, c);
                g.contacts.add(id);
            }
        }
        Groups all = groups(store);
        all.byId.put(g.groupId, g);
        JsonArray inviteIds = new JsonArray();
        for (String email : emails(o, "invites")) {
            Share s = new Share(email.trim(), all.nextInviteId++);
            g.shares.put(Store.key(email), s);
            inviteIds.add(s.inviteId);
        }
        JsonObject out = new JsonObject();
        out.addProperty("groupId", g.groupId);
        out.add("inviteIds", inviteIds);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private Group visible(String groupId, String me) throws ApiException {
        Group g = groups(store).byId.get(groupId);
        if (g == null || !g.visibleTo(me)) {
            throw ApiException.notFound("no group " + groupId);
        }
        return g;
    }

    private Group owned(String groupId, String me) throws ApiException {
        Group g = visible(groupId, me);
        if (!g.owner.equals(me)) {
            throw ApiException.badRequest("only the owner can change group " + groupId);
        }
        return g;
    }

    private JsonObject groupReply(Group g, String me) {
        JsonObject o = new JsonObject();
        o.add("group", toJson(g, me));
        return o;
    }

    /** GroupBean as this user sees it. */
    private JsonObject toJson(Group g, String me) {
        JsonObject o = new JsonObject();
        o.addProperty("groupId", g.groupId);
        o.addProperty("name", g.name);
        o.addProperty("type", g.type);
        o.addProperty("createdOn", g.createdOn);
        o.addProperty("updatedOn", g.updatedOn);
        o.addProperty("isShared", !g.owner.equals(me));
        o.addProperty("isPublic", false);
        o.addProperty("contactCount", g.contacts.size());
        o.addProperty("ordinal", g.ordinal);
        JsonArray share = new JsonArray();
        if (!g.shares.isEmpty()) {
            Store.UserAccount owner = store.user(g.owner);
            share.add(shareJson(owner == null ? g.owner : owner.email, SHARE_ACCEPTED, "1"));
            for (Share s : g.shares.values()) {
                share.add(shareJson(s.email, s.status, "0"));
            }
        }
        o.add("share", share);
        o.add("metaInformation", g.metaInformation.deepCopy());
        return o;
    }

    private static JsonObject shareJson(String email, String status, String admin) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("email", email);
        o.addProperty("admin", admin);
        return o;
    }
}
