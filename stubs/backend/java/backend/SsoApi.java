// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Single sign-on and connected email accounts ("external principals"), as the app calls them
 * (SingleSignOnLoginActivity, SingleSignOnExchangeFragment, CBAccountRequests, CBContactsRequests):
 * <ul>
 *   <li>S1 {@code GET /settings/oauth} (HMAC): the OAuth clients the app signs in with.</li>
 *   <li>S2 {@code POST /users/sso/oauth} (HMAC): sign-up or login with a Google server code or a
 *       Microsoft authorization code.</li>
 *   <li>S3 {@code POST /users/sso/basicauth}: sign-up or login with an Exchange mailbox.</li>
 *   <li>S4/S5 {@code POST /externalprincipals/oauth|basicauth}: connect a mail account to the
 *       signed-in user; S6 {@code GET /externalprincipals}; S7 {@code DELETE
 *       /externalprincipals/{id}}.</li>
 * </ul>
 * An account made by SSO gets a server-issued password, returned with every SSO login, that the
 * Basic login ({@code GET /user/login}) accepts: the app logs in again with it when its session
 * cannot be resumed.
 *
 * <p>The providers' side, which the real service reaches over the network, is played here too:
 * <ul>
 *   <li>Google: {@link #googleAuthorize} is the account chooser (a test hands it the authorization
 *       request URL the app opened and the account picked, and gets the redirect back), and
 *       {@code POST /__google/token} is the token endpoint (the app's token exchange reaches it
 *       through the cb.google.token.url setting); it answers with a {@code server_code} that S2/S4
 *       redeem.</li>
 *   <li>Microsoft: the app's ADAL stand-in makes codes {@code adal.<base64url(login hint)>.<uuid>};
 *       they are redeemed once each.</li>
 *   <li>Exchange: the mailboxes the mail servers know are seeded ({@code POST /__seed/exchange}).</li>
 * </ul>
 */
public final class SsoApi implements ApiModule {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Duration CODE_LIFETIME = Duration.ofMinutes(10);

    static final String GMAIL = "Gmail";
    static final String MICROSOFT = "MicrosoftGraph";
    static final String EXCHANGE = "Exchange";

    /** Per user: how an SSO-made account signs in, and its connected mail accounts. */
    public static final class State {
        /** GMAIL, MICROSOFT or EXCHANGE when the account was made by SSO, else null. */
        public String ssoProvider;
        /** The password the service issued to an account made by SSO. */
        public String ssoPassword;
        public final List<Principal> principals = new ArrayList<>();
    }

    /** A connected mail account, shaped like the app's CBExternalPrincipal. */
    public static final class Principal {
        public final String id;
        /** "EmailScanGmail", "EmailScanMicrosoftGraph", "EmailScanExchange" (or without EmailScan). */
        public final String contextType;
        public final String oAuthUserId;
        public final Instant createdOn;
        public Instant updatedOn;
        /** The mail-scan job: "Running", "Completed", "JobFailed_NeedsReoauth", ... */
        public String jobStatus;
        public boolean hasPendingDelete;
        public int totalContacts;

        Principal(String id, String contextType, String oAuthUserId, Instant now, String jobStatus) {
            this.id = id;
            this.contextType = contextType;
            this.oAuthUserId = oAuthUserId;
            this.createdOn = now;
            this.updatedOn = now;
            this.jobStatus = jobStatus;
        }

        JsonObject toJson(Store.UserAccount owner, boolean jobDetails) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", owner.id);
            o.addProperty("externalPrincipalId", id);
            o.addProperty("contextType", contextType);
            o.addProperty("oAuthUserId", oAuthUserId);
            o.addProperty("createdOn", Store.DATE.format(createdOn));
            o.addProperty("updatedOn", Store.DATE.format(updatedOn));
            o.addProperty("hasPendingDelete", hasPendingDelete);
            if (jobDetails) {
                o.addProperty("jobStatus", jobStatus);
                o.addProperty("totalContacts", totalContacts);
            }
            return o;
        }
    }

    /** Shared: the OAuth clients of S1, and the providers' codes. */
    public static final class Providers {
        public String googleClientKey = "sso-stand-in-google-server-client";
        public String microsoftClientKey = "sso-stand-in-microsoft-client";
        final Map<String, GoogleCode> googleCodes = new HashMap<>();
        final Map<String, GoogleCode> serverCodes = new HashMap<>();
        final Set<String> usedMicrosoftCodes = new HashSet<>();
        final Map<String, Mailbox> mailboxes = new HashMap<>();
    }

    /** A Google authorization code (or server code) and what it was issued for. */
    static final class GoogleCode {
        String email;
        String clientId;
        String redirectUri;
        String codeChallenge;
        String codeChallengeMethod;
        String scope;
        Instant expiresOn;
    }

    /** An Exchange mailbox as its mail server knows it. */
    static final class Mailbox {
        String email;
        String password;
        String userName;
        String serverUrl;
        String domain;
        /** False: the server is not found from the address; the app must name it. */
        boolean autodiscover = true;
        /** True: the server's certificate fails the check unless the app asks to bypass it. */
        boolean selfSignedCertificate;
    }

    private final SecureRandom random = new SecureRandom();
    private Store store;

    @Override
    public void register(Router r, SeedApi seeds, Store store) {
        this.store = store;
        r.add("GET", "/settings/oauth", Auth.hmac("/settings/oauth"), this::oauthSettings);
        r.add("POST", "/users/sso/oauth", Auth.hmac("/users/sso/oauth"), this::ssoOauth);
        r.add("POST", "/users/sso/basicauth", Auth.TOKEN_OPTIONAL, this::ssoBasicAuth);
        r.add("POST", "/externalprincipals/oauth", Auth.TOKEN, this::connectOauth);
        r.add("POST", "/externalprincipals/basicauth", Auth.TOKEN, this::connectBasicAuth);
        r.add("GET", "/externalprincipals", Auth.TOKEN, this::principals);
        r.add("DELETE", "/externalprincipals/{id}", Auth.TOKEN, this::deletePrincipal);
        // --- Google's token endpoint (the provider's side)
        r.add("POST", "/__google/token", Auth.NONE, this::googleToken);

        seeds.seeder("exchange", this::seedMailboxes);
        seeds.seeder("externalprincipals", this::seedPrincipals);
    }

    // ------------------------------------------------------------------ handlers

    /** S1: {items:[{contextType, clientKey, clientSecret, scopes}]} for Google and Microsoft. */
    private Reply oauthSettings(Call call) {
        Providers p = providers();
        JsonArray items = new JsonArray();
        items.add(client(GMAIL, p.googleClientKey,
                "openid", "email", "profile", "https://www.googleapis.com/auth/gmail.readonly"));
        items.add(client(MICROSOFT, p.microsoftClientKey, "openid", "offline_access", "User.Read", "Mail.Read"));
        JsonObject o = new JsonObject();
        o.add("items", items);
        return Reply.ok(o);
    }

    /**
     * S2 {oAuthAccessToken, isCbGmailApp, isEmailScan, ...}: the code names the mail account; its
     * CircleBack account is made (isRegistration true, with a server-issued password) or signed in.
     * With isEmailScan the mail account is also connected for signature capture. 409 when the mail
     * account is connected to another user; 400 for a code that is not valid.
     */
    private Reply ssoOauth(Call call) throws ApiException {
        JsonObject body = call.jsonObject();
        boolean gmail = Json.bool(body, "isCbGmailApp", false);
        String email = redeem(Json.requireStr(body, "oAuthAccessToken"), gmail);
        String provider = gmail ? GMAIL : MICROSOFT;
        return ssoLogin(email, provider, Json.bool(body, "isEmailScan", false), body, false);
    }

    /**
     * S3 {email, password, bypassSslCheck, [userName, serverUrl, domain]}: the mailbox is checked
     * with its Exchange server, then the account is made or signed in as by S2 ({email, password,
     * token}). 401 for credentials the server refuses (the app then asks for user name, server and
     * domain); 409 {errorCode:103} for a certificate error without bypassSslCheck, {errorCode:102}
     * when the mailbox is connected to another user.
     */
    private Reply ssoBasicAuth(Call call) throws ApiException {
        JsonObject body = call.jsonObject();
        String email = Json.requireStr(body, "email").trim();
        String result = exchangeLogin(body);
        if (result.equals("invalidCredentials")) {
            throw ApiException.unauthorized("Basic", "The Exchange server refused these credentials");
        }
        if (result.equals("sslError")) {
            return conflict(103, "The Exchange server's certificate is not trusted");
        }
        return ssoLogin(email, EXCHANGE, false, body, true);
    }

    /**
     * S4 {oAuthAccessToken, isCbGmailApp, isEmailScan, ...}: connects the mail account to the
     * signed-in user: {authUserId, externalPrincipals}. A mail account of this user that needs
     * re-authorizing is renewed; 409 when it is already connected (to this or another user).
     */
    private Reply connectOauth(Call call) throws ApiException {
        Store.UserAccount u = call.requireUser();
        JsonObject body = call.jsonObject();
        boolean gmail = Json.bool(body, "isCbGmailApp", false);
        String email = redeem(Json.requireStr(body, "oAuthAccessToken"), gmail);
        String contextType = (Json.bool(body, "isEmailScan", false) ? "EmailScan" : "") + (gmail ? GMAIL : MICROSOFT);
        Principal existing = principalOf(u, email, contextType);
        if (existing != null && "JobFailed_NeedsReoauth".equals(existing.jobStatus)) {
            existing.jobStatus = "Running";
            existing.updatedOn = store.now();
        } else if (existing != null || ownerOf(email, contextType, u) != null) {
            throw ApiException.conflict("The account " + email + " is already connected");
        } else {
            connect(u, contextType, email, "Running");
        }
        JsonObject o = new JsonObject();
        o.addProperty("authUserId", email);
        o.add("externalPrincipals", principalsJson(u, true));
        return Reply.ok(o);
    }

    /**
     * S5 {email, password, startJob, bypassSslCheck, [userName, serverUrl, domain]}: connects an
     * Exchange mailbox to the signed-in user. Always 200 {authResult}: authSuccess,
     * invalidCredentials, sslError, existingUser (another user's), dupedOauthUserId (already this
     * user's) or hasPendingDelete (this user's, being removed).
     */
    private Reply connectBasicAuth(Call call) throws ApiException {
        Store.UserAccount u = call.requireUser();
        JsonObject body = call.jsonObject();
        String email = Json.requireStr(body, "email").trim();
        String contextType = "EmailScan" + EXCHANGE;
        String result = exchangeLogin(body);
        if (result.equals("ok")) {
            Principal existing = principalOf(u, email, contextType);
            if (existing != null && existing.hasPendingDelete) {
                result = "hasPendingDelete";
            } else if (existing != null && "JobFailed_NeedsReoauth".equals(existing.jobStatus)) {
                existing.jobStatus = "Running";
                existing.updatedOn = store.now();
                result = "authSuccess";
            } else if (existing != null) {
                result = "dupedOauthUserId";
            } else if (ownerOf(email, contextType, u) != null) {
                result = "existingUser";
            } else {
                connect(u, contextType, email, Json.bool(body, "startJob", false) ? "Running" : "NotStarted");
                result = "authSuccess";
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("authResult", result);
        return Reply.ok(o);
    }

    /** S6 GET /externalprincipals[?includeJobDetails=true]: {externalPrincipals:[...]}. */
    private Reply principals(Call call) throws ApiException {
        JsonObject o = new JsonObject();
        o.add("externalPrincipals", principalsJson(call.requireUser(), "true".equals(call.query("includeJobDetails"))));
        return Reply.ok(o);
    }

    /** S7 DELETE /externalprincipals/{id}: disconnects one of the user's mail accounts; 404 if not one. */
    private Reply deletePrincipal(Call call) throws ApiException {
        State s = state(call.requireUser());
        String id = call.pathParam("id");
        if (!s.principals.removeIf(p -> p.id.equals(id))) {
            throw ApiException.notFound("no connected account " + id);
        }
        return Reply.emptyObject();
    }

    /**
     * Google's token endpoint (form post grant_type=authorization_code, code, redirect_uri,
     * client_id, code_verifier, audience): checks the code against its authorization request and
     * answers {access_token, token_type, expires_in, scope} plus, when an audience (the service's
     * client) is named, a server_code for it. Errors are OAuth's {error, error_description}.
     */
    private Reply googleToken(Call call) {
        Map<String, String> form = form(call.bodyText());
        if (!"authorization_code".equals(form.get("grant_type"))) {
            return oauthError("unsupported_grant_type", "only authorization_code is supported");
        }
        Providers p = providers();
        GoogleCode code = p.googleCodes.remove(String.valueOf(form.get("code")));
        if (code == null || !store.now().isBefore(code.expiresOn)) {
            return oauthError("invalid_grant", "the code is unknown, used or expired");
        }
        if (!code.redirectUri.equals(form.get("redirect_uri")) || !code.clientId.equals(form.get("client_id"))) {
            return oauthError("invalid_grant", "redirect_uri or client_id differ from the authorization request");
        }
        if (code.codeChallenge != null && !code.codeChallenge.equals(challenge(form.get("code_verifier"), code.codeChallengeMethod))) {
            return oauthError("invalid_grant", "code_verifier does not match the code_challenge");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", "ya29." + store.newId());
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3599);
        if (code.scope != null) {
            o.addProperty("scope", code.scope);
        }
        String audience = form.get("audience");
        if (audience != null && !audience.isEmpty()) {
            GoogleCode server = new GoogleCode();
            server.email = code.email;
            server.clientId = audience;
            server.expiresOn = store.now().plus(CODE_LIFETIME);
            String value = "4/" + store.newId();
            p.serverCodes.put(value, server);
            o.addProperty("server_code", value);
        }
        return Reply.ok(o);
    }

    /**
     * Google's account chooser: for the authorization request URL the app opened, with the account
     * the user picked, issues a code and returns the redirect the browser is sent to
     * ({@code redirect_uri?code=...&state=...}). Call under the store lock.
     *
     * @throws IllegalArgumentException for a request Google would refuse
     */
    static String googleAuthorize(Store store, String authorizationRequestUri, String email) {
        Map<String, String> q = form(URI.create(authorizationRequestUri).getRawQuery());
        if (!"code".equals(q.get("response_type")) || q.get("client_id") == null || q.get("redirect_uri") == null) {
            throw new IllegalArgumentException("not an authorization code request: " + authorizationRequestUri);
        }
        if (!EMAIL.matcher(email).matches()) {
            throw new IllegalArgumentException("not an email address: " + email);
        }
        GoogleCode code = new GoogleCode();
        code.email = email.trim();
        code.clientId = q.get("client_id");
        code.redirectUri = q.get("redirect_uri");
        code.codeChallenge = q.get("code_challenge");
        code.codeChallengeMethod = q.get("code_challenge_method");
        code.scope = q.get("scope");
        code.expiresOn = store.now().plus(CODE_LIFETIME);
        String value = "4/" + store.newId();
        store.global(Providers.class, Providers::new).googleCodes.put(value, code);
        return code.redirectUri + (code.redirectUri.contains("?") ? "&" : "?") + "code=" + encode(value)
                + (q.get("state") == null ? "" : "&state=" + encode(q.get("state")));
    }

    // ------------------------------------------------------------------ seeders

    /**
     * POST /__seed/exchange: an object or array of {email, password, userName?, serverUrl?,
     * domain?, autodiscover? (true), selfSignedCertificate? (false)}: mailboxes of Exchange servers.
     */
    private JsonElement seedMailboxes(JsonElement body, Store s) throws ApiException {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects(body)) {
            Mailbox m = new Mailbox();
            m.email = Json.requireStr(o, "email").trim();
            m.password = Json.requireStr(o, "password");
            m.userName = Json.str(o, "userName");
            m.serverUrl = Json.str(o, "serverUrl");
            m.domain = Json.str(o, "domain");
            m.autodiscover = Json.bool(o, "autodiscover", true);
            m.selfSignedCertificate = Json.bool(o, "selfSignedCertificate", false);
            providers().mailboxes.put(Store.key(m.email), m);
            out.add(m.email);
        }
        JsonObject res = new JsonObject();
        res.add("mailboxes", out);
        return res;
    }

    /**
     * POST /__seed/externalprincipals: an object or array of {user, oAuthUserId, contextType,
     * jobStatus? ("Completed"), hasPendingDelete?, totalContacts?}: a user's connected mail account
     * as the service's scan job left it (added, or updated when the user has it already).
     */
    private JsonElement seedPrincipals(JsonElement body, Store s) throws ApiException {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects(body)) {
            Store.UserAccount u = s.user(Json.requireStr(o, "user"));
            if (u == null) {
                throw ApiException.notFound("no account " + Json.str(o, "user"));
            }
            String email = Json.requireStr(o, "oAuthUserId").trim();
            String contextType = Json.requireStr(o, "contextType");
            Principal p = principalOf(u, email, contextType);
            if (p == null) {
                p = connect(u, contextType, email, "Completed");
            }
            if (Json.str(o, "jobStatus") != null) {
                p.jobStatus = Json.str(o, "jobStatus");
            }
            p.hasPendingDelete = Json.bool(o, "hasPendingDelete", p.hasPendingDelete);
            if (o.has("totalContacts")) {
                p.totalContacts = Json.requireInt(o, "totalContacts");
            }
            p.updatedOn = s.now();
            out.add(p.toJson(u, true));
        }
        JsonObject res = new JsonObject();
        res.add("externalPrincipals", out);
        return res;
    }

    // ------------------------------------------------------------------ helpers

    /** Sign-up or login of the mail account's CircleBack account: {email, password, token, ...}. */
    private Reply ssoLogin(String email, String provider, boolean emailScan, JsonObject body, boolean exchange)
            throws ApiException {
        String contextType = "EmailScan" + provider;
        Store.UserAccount u = store.user(email);
        if (ownerOf(email, contextType, u) != null) {
            if (exchange) {
                return conflict(102, "The account " + email + " is connected to another user");
            }
            throw ApiException.conflict("The account " + email + " is connected to another user");
        }
        boolean registration = u == null;
        if (registration) {
            String password = newPassword();
            u = store.createUser(email, password);
            u.verified = true; // the provider vouched for the address
            State s = state(u);
            s.ssoProvider = provider;
            s.ssoPassword = password;
        }
        if (emailScan && principalOf(u, email, contextType) == null) {
            connect(u, contextType, email, "Running");
        }
        JsonObject client = new JsonObject();
        for (String k : new String[]{"applicationName", "applicationVersion", "osName", "osVersion"}) {
            if (Json.str(body, k) != null) {
                client.addProperty(k, Json.str(body, k));
            }
        }
        u.lastClient = client;
        JsonObject o = new JsonObject();
        o.addProperty("email", u.email);
        o.addProperty("password", state(u).ssoPassword);
        o.add("token", store.issueToken(u).toJson());
        o.addProperty("isRegistration", registration);
        o.addProperty("isEmailScan", emailScan);
        return Reply.ok(o);
    }

    /**
     * The mail account a provider code stands for: a Google server code issued for the service's
     * client, or a Microsoft code of the ADAL stand-in; each is used once. 400 otherwise.
     */
    private String redeem(String code, boolean gmail) throws ApiException {
        Providers p = providers();
        if (gmail) {
            GoogleCode server = p.serverCodes.remove(code);
            if (server == null || !store.now().isBefore(server.expiresOn) || !server.clientId.equals(p.googleClientKey)) {
                throw new ApiException(400, "InvalidOAuthCode", "The Google code is not valid");
            }
            return server.email;
        }
        String[] parts = code.split("\\.", -1);
        String email = null;
        if (parts.length == 3 && parts[0].equals("adal") && !parts[2].isEmpty()) {
            try {
                email = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                email = null;
            }
        }
        if (email == null || !EMAIL.matcher(email).matches() || !p.usedMicrosoftCodes.add(code)) {
            throw new ApiException(400, "InvalidOAuthCode", "The Microsoft code is not valid");
        }
        return email;
    }

    /** "ok", "invalidCredentials" or "sslError" for the Exchange credentials of an S3/S5 body. */
    private String exchangeLogin(JsonObject body) throws ApiException {
        Mailbox m = providers().mailboxes.get(Store.key(Json.requireStr(body, "email")));
        String password = Json.str(body, "password");
        if (m == null || !m.password.equals(password)) {
            return "invalidCredentials";
        }
        String serverUrl = blankToNull(Json.str(body, "serverUrl"));
        String userName = blankToNull(Json.str(body, "userName"));
        String domain = blankToNull(Json.str(body, "domain"));
        if (!m.autodiscover && serverUrl == null) {
            return "invalidCredentials";
        }
        if ((serverUrl != null && !trimSlash(serverUrl).equalsIgnoreCase(trimSlash(String.valueOf(m.serverUrl))))
                || (userName != null && m.userName != null && !userName.equalsIgnoreCase(m.userName))
                || (domain != null && m.domain != null && !domain.equalsIgnoreCase(m.domain))) {
            return "invalidCredentials";
        }
        if (m.selfSignedCertificate && !Json.bool(body, "bypassSslCheck", false)) {
            return "sslError";
        }
        return "ok";
    }

    private Principal connect(Store.UserAccount u, String contextType, String email, String jobStatus) {
        Principal p = new Principal(store.newId(), contextType, email, store.now(), jobStatus);
        state(u).principals.add(p);
        return p;
    }

    private Principal principalOf(Store.UserAccount u, String email, String contextType) {
        for (Principal p : state(u).principals) {
            if (p.oAuthUserId.equalsIgnoreCase(email) && p.contextType.equalsIgnoreCase(contextType)) {
                return p;
            }
        }
        return null;
    }

    /** Another user than {@code except} who has this mail account connected, or null. */
    private Store.UserAccount ownerOf(String email, String contextType, Store.UserAccount except) {
        for (Store.UserAccount other : store.users()) {
            if (other != except && principalOf(other, email, contextType) != null) {
                return other;
            }
        }
        return null;
    }

    private JsonArray principalsJson(Store.UserAccount u, boolean jobDetails) {
        JsonArray a = new JsonArray();
        for (Principal p : state(u).principals) {
            a.add(p.toJson(u, jobDetails));
        }
        return a;
    }

    private State state(Store.UserAccount u) {
        return store.area(u, State.class, State::new);
    }

    private Providers providers() {
        return store.global(Providers.class, Providers::new);
    }

    private String newPassword() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JsonObject client(String contextType, String clientKey, String... scopes) {
        JsonObject o = new JsonObject();
        o.addProperty("contextType", contextType);
        o.addProperty("clientKey", clientKey);
        JsonArray s = new JsonArray();
        for (String scope : scopes) {
            s.add(scope);
        }
        o.add("scopes", s);
        return o;
    }

    /** 409 with the {errorCode} body the Exchange screen reads. */
    private static Reply conflict(int errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        o.addProperty("Message", message);
        return Reply.of(409, o);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return Reply.of(400, o);
    }

    /** PKCE: the challenge a verifier gives (S256: base64url(sha256), no padding; plain: itself). */
    private static String challenge(String verifier, String method) {
        if (verifier == null) {
            return null;
        }
        if ("plain".equals(method)) {
            return verifier;
        }
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Hmac.sha256(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    /** application/x-www-form-urlencoded pairs (first value of each name). */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static List<JsonObject> objects(JsonElement body) throws ApiException {
        List<JsonObject> list = new ArrayList<>();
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
