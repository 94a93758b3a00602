// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Account, login, password and notification-setting endpoints, as the app calls them
 * (request/CBAccountRequests.java and the request/volley classes).
 *
 * <p>Hosts: {@code GET /user/check} and {@code GET /user/login} are the app's
 * {@code https://api.backend.example}, the rest {@code https://mobilebackend-api.example}; the
 * paths do not collide, so one server answers both.
 *
 * <p>Rules the app relies on:
 * <ul>
 *   <li>Bad credentials on login are a 401 (the app shows "Invalid username or password").</li>
 *   <li>Field errors are 400 and a taken email 409: never 401/403, which would make the app try a
 *       session resume.</li>
 *   <li>Replies the app dereferences are always a JSON object ({@code {}} at least).</li>
 *   <li>Passwords shorter than 7 characters are refused, as every screen of the app does.</li>
 * </ul>
 */
public final class AccountApi implements ApiModule {

    static final int MIN_PASSWORD = 7;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** mxType/isIsp facts for {@code /lookup}; the real service finds them out by itself. */
    public static final class Domains {
        final Map<String, JsonObject> byDomain = new HashMap<>();

        Domains() {
            for (String d : new String[]{"gmail.com", "googlemail.com"}) {
                put(d, "google", true);
            }
            for (String d : new String[]{"outlook.com", "hotmail.com", "live.com", "msn.com"}) {
                put(d, "microsoft", true);
            }
            for (String d : new String[]{"yahoo.com", "ymail.com", "rocketmail.com"}) {
                put(d, "yahoo", true);
            }
            for (String d : new String[]{"aol.com", "icloud.com", "me.com", "mail.com", "gmx.com"}) {
                put(d, "none", true);
            }
        }

        void put(String domain, String mxType, boolean isIsp) {
            JsonObject o = new JsonObject();
            o.addProperty("isIsp", isIsp);
            o.addProperty("domain", domain.toLowerCase(Locale.ROOT));
            o.addProperty("mxType", mxType);
            byDomain.put(domain.toLowerCase(Locale.ROOT), o);
        }

        /** The CBEmailDomainBean of a domain: {isIsp, domain, mxType}; mxType "none" when unknown. */
        JsonObject lookup(String domain) {
            String d = domain.trim().toLowerCase(Locale.ROOT);
            JsonObject o = byDomain.get(d);
            if (o != null) {
                return o.deepCopy();
            }
            JsonObject none = new JsonObject();
            none.addProperty("isIsp", false);
            none.addProperty("domain", d);
            none.addProperty("mxType", "none");
            return none;
        }
    }

    private Store store;

    @Override
    public void register(Router r, SeedApi seeds, Store store) {
        this.store = store;

        // --- https://api.backend.example
        r.add("GET", "/user/check", Auth.NONE, this::userCheck);
        r.add("GET", "/user/login", Auth.BASIC, this::login);

        // --- https://mobilebackend-api.example
        r.add("POST", "/user", Auth.NONE, this::createAccount);
        r.add("POST", "/users/resume", Auth.TOKEN_ALLOW_EXPIRED, this::resume);
        r.add("DELETE", "/users/token", Auth.TOKEN_OPTIONAL, this::logout);
        r.add("PUT", "/user/password", Auth.TOKEN, this::changePassword);
        r.add("POST", "/getVerificationCode", Auth.TOKEN_OPTIONAL, this::verificationCode);
        r.add("POST", "/confirmResetPassword", Auth.TOKEN_OPTIONAL, this::confirmReset);
        r.add("GET", "/lookup", Auth.TOKEN_OPTIONAL, this::lookup);
        r.add("GET", "/notifications/{type}/config", Auth.TOKEN, this::getNotification);
        r.add("PUT", "/notifications/{type}/config", Auth.TOKEN, this::putNotification);

        // --- data the real service has from elsewhere
        seeds.seeder("users", this::seedUsers);
        seeds.seeder("domains", this::seedDomains);
    }

    // ------------------------------------------------------------------ handlers

    /** GET /user/check?email= : {userExist, isMigrated} (UserCheckBean). */
    private Reply userCheck(Call call) throws ApiException {
        String email = call.query("email");
        if (email == null || email.trim().isEmpty()) {
            throw ApiException.badRequest("'email' query parameter is required");
        }
        Store.UserAccount u = store.user(email);
        JsonObject o = new JsonObject();
        o.addProperty("userExist", u != null);
        o.addProperty("isMigrated", u != null && u.migrated);
        return Reply.ok(o);
    }

    /**
     * GET /user/login (Basic email:password): a new token as {token:{...}} (CBLoginBean).
     * 401 for an unknown email, a wrong password, or an account not migrated yet (it has to reset
     * its password first, which is what the app's user check sends it to do).
     */
    private Reply login(Call call) throws ApiException {
        Store.UserAccount u = store.user(call.basicEmail());
        if (u == null || !u.migrated || !u.passwordMatches(call.basicPassword())) {
            throw ApiException.unauthorized("Basic", "Invalid username or password");
        }
        JsonObject client = new JsonObject();
        for (String k : new String[]{"applicationName", "applicationVersion", "osName", "osVersion"}) {
            if (call.query(k) != null) {
                client.addProperty(k, call.query(k));
            }
        }
        u.lastClient = client;
        return Reply.ok(loginBean(store.issueToken(u)));
    }

    /**
     * POST /user {email, password, applicationVersion, applicationName, osName, osVersion}:
     * creates a migrated, unverified account and signs it in: {token:{...}}. 409 if the email is
     * taken (the app shows any ServerError as "Email address already exists"), 400 for a bad email
     * or a short password.
     */
    private Reply createAccount(Call call) throws ApiException {
        JsonObject body = call.jsonObject();
        String email = Json.requireStr(body, "email").trim();
        String password = Json.requireStr(body, "password");
        if (!EMAIL.matcher(email).matches()) {
            throw ApiException.badRequest("'" + email + "' is not an email address");
        }
        checkPassword(password);
        Store.UserAccount u = store.createUser(email, password);
        if (u == null) {
            throw ApiException.conflict("Email address already exists");
        }
        JsonObject client = new JsonObject();
        for (String k : new String[]{"applicationName", "applicationVersion", "osName", "osVersion"}) {
            if (Json.str(body, k) != null) {
                client.addProperty(k, Json.str(body, k));
            }
        }
        u.lastClient = client;
        return Reply.ok(loginBean(store.issueToken(u)));
    }

    /**
     * POST /users/resume with the old token (expired is fine): revokes it and returns a new one,
     * {token:{...}}. A token that was never issued or was revoked: 401, and the app falls back to
     * logging in again with the stored password.
     */
    private Reply resume(Call call) throws ApiException {
        Store.UserAccount u = call.user();
        if (u == null) {
            throw ApiException.unauthorized("CB-API", "unknown token");
        }
        store.revokeToken(call.token().value);
        return Reply.ok(loginBean(store.issueToken(u)));
    }

    /**
     * DELETE /users/token: revokes the token sent, if the server knows it. Idempotent: always
     * 200 {} (the app ignores the reply and has often dropped its session already).
     */
    private Reply logout(Call call) {
        store.revokeToken(call.rawToken());
        return Reply.emptyObject();
    }

    /**
     * PUT /user/password {oldPassword, password}: 400 if oldPassword is wrong or password too
     * short; else sets it, revokes every token of the user and returns a new one, {token:{...}}
     * (the app then logs out).
     */
    private Reply changePassword(Call call) throws ApiException {
        Store.UserAccount u = call.requireUser();
        JsonObject body = call.jsonObject();
        String oldPassword = Json.str(body, "oldPassword");
        String password = Json.requireStr(body, "password");
        if (!u.passwordMatches(oldPassword)) {
            throw new ApiException(400, "InvalidPassword", "The current password is not correct");
        }
        checkPassword(password);
        store.setPassword(u, password);
        store.revokeAllTokens(u);
        return Reply.ok(loginBean(store.issueToken(u)));
    }

    /**
     * POST /getVerificationCode {email, ...}: makes a 6-digit code for the account (replacing any
     * earlier one), "mails" it (kept in the outbox) and answers {response: text}. 404 for an
     * unknown email (the forgot-password screen shows "user not found").
     */
    private Reply verificationCode(Call call) throws ApiException {
        JsonObject body = call.jsonObject();
        String email = Json.requireStr(body, "email");
        Store.UserAccount u = store.user(email);
        if (u == null) {
            throw ApiException.notFound("No account exists for " + email.trim());
        }
        store.issueVerificationCode(u);
        return Reply.ok(Json.response("A verification code has been sent to " + u.email));
    }

    /**
     * POST /confirmResetPassword {code, email, password}: if the code is the pending one for
     * that email, sets the password, marks the account migrated and verified, uses up the code,
     * revokes the account's tokens and answers {response: text}. 404 unknown email; 400 wrong,
     * used or expired code, or a short password.
     */
    private Reply confirmReset(Call call) throws ApiException {
        JsonObject body = call.jsonObject();
        String email = Json.requireStr(body, "email");
        String code = Json.requireStr(body, "code").trim();
        String password = Json.requireStr(body, "password");
        Store.UserAccount u = store.user(email);
        if (u == null) {
            throw ApiException.notFound("No account exists for " + email.trim());
        }
        Store.VerificationCode pending = store.pendingCode(email);
        if (pending == null || !pending.code.equals(code)) {
            throw new ApiException(400, "InvalidCode", "The verification code is not valid");
        }
        checkPassword(password);
        store.setPassword(u, password);
        u.migrated = true;
        u.verified = true;
        store.consumeCode(email);
        store.revokeAllTokens(u);
        return Reply.ok(Json.response("Your password has been reset. Please sign in with your new password."));
    }

    /**
     * GET /lookup?domain= : {isIsp, domain, mxType} (CBEmailDomainBean); mxType is one of
     * google, microsoft, exchange, yahoo, none. Works with an empty token (sign-up).
     */
    private Reply lookup(Call call) throws ApiException {
        String domain = call.query("domain");
        if (domain == null || domain.trim().isEmpty()) {
            throw ApiException.badRequest("'domain' query parameter is required");
        }
        return Reply.ok(domains().lookup(domain));
    }

    /** GET /notifications/{type}/config: {notificationType, notificationChannel, notificationFrequencyInDays}. */
    private Reply getNotification(Call call) throws ApiException {
        return Reply.ok(notification(call).toJson());
    }

    /**
     * PUT /notifications/{type}/config {notificationType, notificationChannel,
     * notificationFrequencyInDays}: stores it and answers the stored config. The frequency must
     * be 0 (off), 1 (daily) or 7 (weekly); a body notificationType must match the path.
     */
    private Reply putNotification(Call call) throws ApiException {
        Store.NotificationConfig cfg = notification(call);
        JsonObject body = call.jsonObject();
        String type = Json.str(body, "notificationType");
        if (type != null && !type.equals(cfg.notificationType)) {
            throw ApiException.badRequest("notificationType '" + type + "' does not match the path");
        }
        int days = Json.requireInt(body, "notificationFrequencyInDays");
        if (days != 0 && days != 1 && days != 7) {
            throw ApiException.badRequest("notificationFrequencyInDays must be 0, 1 or 7");
        }
        String channel = Json.str(body, "notificationChannel");
        if (channel != null && !channel.trim().isEmpty()) {
            cfg.notificationChannel = channel;
        }
        cfg.notificationFrequencyInDays = days;
        return Reply.ok(cfg.toJson());
    }

    // ------------------------------------------------------------------ seeders

    /**
     * POST /__seed/users: an object or array of {email, password?, isMigrated? (true),
     * isVerified? (false), notificationFrequencyInDays?}. Upserts each account. An account with
     * isMigrated false is one from the older user system: the user check reports it, login refuses
     * it, and a password reset (verification code + confirm) migrates it.
     */
    private JsonElement seedUsers(JsonElement body, Store s) throws ApiException {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects(body)) {
            String email = Json.requireStr(o, "email").trim();
            if (!EMAIL.matcher(email).matches()) {
                throw ApiException.badRequest("'" + email + "' is not an email address");
            }
            String password = Json.str(o, "password");
            Store.UserAccount u = s.user(email);
            if (u == null) {
                u = s.createUser(email, password);
            } else if (password != null) {
                s.setPassword(u, password);
            }
            u.migrated = Json.bool(o, "isMigrated", u.migrated);
            u.verified = Json.bool(o, "isVerified", u.verified);
            if (o.has("notificationFrequencyInDays")) {
                u.notifications.get(Store.SIQ_NOTIFICATION).notificationFrequencyInDays =
                        Json.requireInt(o, "notificationFrequencyInDays");
            }
            JsonObject r = new JsonObject();
            r.addProperty("email", u.email);
            r.addProperty("isMigrated", u.migrated);
            r.addProperty("isVerified", u.verified);
            r.addProperty("hasPassword", u.hasPassword());
            out.add(r);
        }
        JsonObject res = new JsonObject();
        res.add("users", out);
        return res;
    }

    /**
     * POST /__seed/domains: an object or array of {domain, mxType, isIsp? (false)}, e.g. a company
     * domain whose mail is on Exchange: {"domain":"corp.example","mxType":"exchange"}.
     */
    private JsonElement seedDomains(JsonElement body, Store s) throws ApiException {
        Domains d = domains();
        JsonArray out = new JsonArray();
        for (JsonObject o : objects(body)) {
            String domain = Json.requireStr(o, "domain");
            String mxType = Json.requireStr(o, "mxType").toLowerCase(Locale.ROOT);
            d.put(domain.trim(), mxType, Json.bool(o, "isIsp", false));
            out.add(d.lookup(domain));
        }
        JsonObject res = new JsonObject();
        res.add("domains", out);
        return res;
    }

    // ------------------------------------------------------------------ helpers

    private Domains domains() {
        return store.global(Domains.class, Domains::new);
    }

    private Store.NotificationConfig notification(Call call) throws ApiException {
        Store.UserAccount u = call.requireUser();
        Store.NotificationConfig cfg = u.notifications.get(call.pathParam("type"));
        if (cfg == null) {
            throw ApiException.notFound("no notification type '" + call.pathParam("type") + "'");
        }
        return cfg;
    }

    private static void checkPassword(String password) throws ApiException {
        if (password == null || password.length() < MIN_PASSWORD) {
            throw new ApiException(400, "InvalidPassword",
                    "The password must have at least " + MIN_PASSWORD + " characters");
        }
    }

    /** {token:{value, createdOn, expiresOn}}: the app's CBLoginBean. */
    static JsonObject loginBean(Store.Token token) {
        JsonObject o = new JsonObject();
        o.add("token", token.toJson());
        return o;
    }

    private static List<JsonObject> objects(JsonElement body) throws ApiException {
        java.util.ArrayList<JsonObject> list = new java.util.ArrayList<>();
        if (body.isJsonObject()) {
            list.add(body.getAsJsonObject());
        } else if (body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    throw ApiException.badRequest("every array item must be a JSON object");
                }
                list.add(e.getAsJsonObject());
            }
        } else {
            throw ApiException.badRequest("a JSON object or array body is required");
        }
        return list;
    }
}
