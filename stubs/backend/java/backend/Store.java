// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * All state of the stand-in backend, in memory, shared by every {@link ApiModule}.
 *
 * <p>Locking: every method is {@code synchronized} on the store, and the {@link Router} runs each
 * handler while holding the same lock, so a handler sees and changes the state atomically. Tests
 * may call these methods directly from their own thread.
 *
 * <p>Holds the account core (users, tokens, verification codes, the outbox of messages the real
 * service would email) and, for later areas (contacts, groups, signatures, suggestions, external
 * principals, ...), one state object per user and area class: see {@link #area}.
 */
public final class Store {

    /** The token date form the app parses: {@code yyyy-MM-dd'T'HH:mm:ssZ}, e.g. 2030-01-01T00:00:00+0000. */
    public static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).withZone(ZoneOffset.UTC);

    /** The one notification type the app knows. */
    public static final String SIQ_NOTIFICATION = "SIQNotification";

    // ---------------------------------------------------------------- records

    /** One account. Key: {@link #key(String)} of the email. */
    public static final class UserAccount {
        public final String id;
        public final String email;
        private byte[] salt;
        private byte[] passwordHash; // null: no usable password (e.g. a legacy account)
        /** False for an account from the older user system that has not reset its password yet. */
        public boolean migrated = true;
        /** True once the user proved they read mail at this address (a confirmed verification code). */
        public boolean verified;
        public final Instant createdOn;
        /** By notification type, e.g. "SIQNotification". */
        public final Map<String, NotificationConfig> notifications = new LinkedHashMap<>();
        /** The client fields of the last sign-up/login (applicationVersion, osName, ...). */
        public JsonObject lastClient = new JsonObject();

        UserAccount(String id, String email, Instant createdOn) {
            this.id = id;
            this.email = email;
            this.createdOn = createdOn;
            notifications.put(SIQ_NOTIFICATION, new NotificationConfig(SIQ_NOTIFICATION, "Email", 7));
        }

        public boolean hasPassword() {
            return passwordHash != null;
        }

        public boolean passwordMatches(String password) {
            return password != null && passwordHash != null
                    && java.security.MessageDigest.isEqual(passwordHash, hash(salt, password));
        }

        void setPassword(String password, SecureRandom random) {
            if (password == null) {
                salt = null;
                passwordHash = null;
                return;
            }
            salt = new byte[16];
            random.nextBytes(salt);
            passwordHash = hash(salt, password);
        }

        private static byte[] hash(byte[] salt, String password) {
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[salt.length + pw.length];
            System.arraycopy(salt, 0, all, 0, salt.length);
            System.arraycopy(pw, 0, all, salt.length, pw.length);
            return Hmac.sha256(all);
        }
    }

    /** A notification setting, shaped like the app's CBSIQNotificationBean. */
    public static final class NotificationConfig {
        public final String notificationType;
        public String notificationChannel;
        public int notificationFrequencyInDays;

        public NotificationConfig(String type, String channel, int frequencyInDays) {
            this.notificationType = type;
            this.notificationChannel = channel;
            this.notificationFrequencyInDays = frequencyInDays;
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("notificationType", notificationType);
            o.addProperty("notificationChannel", notificationChannel);
            o.addProperty("notificationFrequencyInDays", notificationFrequencyInDays);
            return o;
        }
    }

    /** An issued CB-API token. */
    public static final class Token {
        public final String value;
        /** Key of the owner ({@link #key(String)}). */
        public final String email;
        public final Instant createdOn;
        public Instant expiresOn;

        Token(String value, String email, Instant createdOn, Instant expiresOn) {
            this.value = value;
            this.email = email;
            this.createdOn = createdOn;
            this.expiresOn = expiresOn;
        }

        /** {@code {value, createdOn, expiresOn}}: the app's CBTokenBean. */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("value", value);
            o.addProperty("createdOn", DATE.format(createdOn));
            o.addProperty("expiresOn", DATE.format(expiresOn));
            return o;
        }
    }

    /** A verification code waiting to be confirmed. */
    public static final class VerificationCode {
        public final String email;
        public final String code;
        public final Instant issuedOn;
        public final Instant expiresOn;

        VerificationCode(String email, String code, Instant issuedOn, Instant expiresOn) {
            this.email = email;
            this.code = code;
            this.issuedOn = issuedOn;
            this.expiresOn = expiresOn;
        }
    }

    /** A message the real service would have emailed (here only kept, for tests to read). */
    public static final class OutboxMessage {
        public final String to;
        public final String kind;
        public final String code;
        public final Instant sentOn;

        OutboxMessage(String to, String kind, String code, Instant sentOn) {
            this.to = to;
            this.kind = kind;
            this.code = code;
            this.sentOn = sentOn;
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("to", to);
            o.addProperty("kind", kind);
            o.addProperty("code", code);
            o.addProperty("sentOn", DATE.format(sentOn));
            return o;
        }
    }

    // ---------------------------------------------------------------- state

    private final SecureRandom random = new SecureRandom();
    private final Map<String, UserAccount> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, VerificationCode> codes = new HashMap<>();
    private final List<OutboxMessage> outbox = new ArrayList<>();
    private final Map<String, Map<Class<?>, Object>> areas = new HashMap<>();
    private final Map<Class<?>, Object> globals = new HashMap<>();
    private int nextUserId = 1;

    private Clock clock = Clock.systemUTC();
    private Duration tokenLifetime = Duration.ofDays(30);
    private Duration codeLifetime = Duration.ofHours(1);
    private String hmacSecret = Hmac.APP_SECRET;
    private long hmacMaxSkewSeconds = 300;

    // ---------------------------------------------------------------- settings

    public synchronized Instant now() {
        return clock.instant();
    }

    /** Replaces the server clock (token expiry, code expiry, HMAC timestamp window). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized void setTokenLifetime(Duration lifetime) {
        this.tokenLifetime = lifetime;
    }

    public synchronized void setCodeLifetime(Duration lifetime) {
        this.codeLifetime = lifetime;
    }

    public synchronized String hmacSecret() {
        return hmacSecret;
    }

    public synchronized void setHmacSecret(String secret) {
        this.hmacSecret = secret;
    }

    public synchronized long hmacMaxSkewSeconds() {
        return hmacMaxSkewSeconds;
    }

    /** How far an HMAC Timestamp may be from the server clock; negative turns the check off. */
    public synchronized void setHmacMaxSkewSeconds(long seconds) {
        this.hmacMaxSkewSeconds = seconds;
    }

    // ---------------------------------------------------------------- users

    /** The map key of an email: trimmed and lower-cased, so lookups ignore case. */
    public static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized UserAccount user(String email) {
        return users.get(key(email));
    }

    public synchronized List<UserAccount> users() {
        return Collections.unmodifiableList(new ArrayList<>(users.values()));
    }

    /** Creates an account; null when the email is taken. */
    public synchronized UserAccount createUser(String email, String password) {
        String k = key(email);
        if (users.containsKey(k)) {
            return null;
        }
        UserAccount u = new UserAccount(String.valueOf(nextUserId++), email.trim(), now());
        u.setPassword(password, random);
        users.put(k, u);
        return u;
    }

    public synchronized void setPassword(UserAccount user, String password) {
        user.setPassword(password, random);
    }

    // ---------------------------------------------------------------- tokens

    public synchronized Token issueToken(UserAccount user) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        Instant now = now();
        Token t = new Token(Hmac.hex(b), key(user.email), now, now.plus(tokenLifetime));
        tokens.put(t.value, t);
        return t;
    }

    /** The token with this value if it was issued and not revoked, expired or not. */
    public synchronized Token findToken(String value) {
        return value == null ? null : tokens.get(value);
    }

    public synchronized boolean isExpired(Token token) {
        return !now().isBefore(token.expiresOn);
    }

    public synchronized boolean revokeToken(String value) {
        return value != null && tokens.remove(value) != null;
    }

    public synchronized void revokeAllTokens(UserAccount user) {
        String k = key(user.email);
        tokens.values().removeIf(t -> t.email.equals(k));
    }

    public synchronized List<Token> tokensOf(UserAccount user) {
        String k = key(user.email);
        List<Token> out = new ArrayList<>();
        for (Token t : tokens.values()) {
            if (t.email.equals(k)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- verification codes + outbox

    /** Makes a fresh 6-digit code for the account (replacing an older one) and "mails" it. */
    public synchronized VerificationCode issueVerificationCode(UserAccount user) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        Instant now = now();
        VerificationCode vc = new VerificationCode(key(user.email), code, now, now.plus(codeLifetime));
        codes.put(vc.email, vc);
        outbox.add(new OutboxMessage(user.email, "verificationCode", code, now));
        return vc;
    }

    /** The pending code of this email, or null (none, already used or expired). */
    public synchronized VerificationCode pendingCode(String email) {
        VerificationCode vc = codes.get(key(email));
        return vc == null || !now().isBefore(vc.expiresOn) ? null : vc;
    }

    public synchronized void consumeCode(String email) {
        codes.remove(key(email));
    }

    /** Everything "mailed" to this address, oldest first. */
    public synchronized List<OutboxMessage> outbox(String email) {
        String k = key(email);
        List<OutboxMessage> out = new ArrayList<>();
        for (OutboxMessage m : outbox) {
            if (key(m.to).equals(k)) {
                out.add(m);
            }
        }
        return out;
    }

    /** The code of the last verification mail to this address (used or not), or null. */
    public synchronized String lastVerificationCode(String email) {
        List<OutboxMessage> mine = outbox(email);
        for (int i = mine.size() - 1; i >= 0; i--) {
            if ("verificationCode".equals(mine.get(i).kind)) {
                return mine.get(i).code;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- per-user areas

    /**
     * The state object of one feature area for one user, made by {@code factory} on first use.
     * A later area defines its own class (say {@code ContactsApi.State}) and calls
     * {@code store.area(user, ContactsApi.State.class, ContactsApi.State::new)} from its handlers.
     */
    public synchronized <T> T area(UserAccount user, Class<T> type, Supplier<T> factory) {
        Map<Class<?>, Object> mine = areas.computeIfAbsent(key(user.email), k -> new HashMap<>());
        Object o = mine.get(type);
        if (o == null) {
            o = factory.get();
            mine.put(type, o);
        }
        return type.cast(o);
    }

    /**
     * A state object of one feature area shared by all users (e.g. the domain table of
     * {@code /lookup}), made by {@code factory} on first use.
     */
    public synchronized <T> T global(Class<T> type, Supplier<T> factory) {
        Object o = globals.get(type);
        if (o == null) {
            o = factory.get();
            globals.put(type, o);
        }
        return type.cast(o);
    }

    // ---------------------------------------------------------------- contacts

    /**
     * The contacts kept for this user, by contactId, as the app's contact JSON (CBContactBean);
     * modifiable, under the store lock. Areas that refer to contacts (groups and the contacts they
     * share) read them here.
     */
    public synchronized Map<String, JsonObject> contacts(UserAccount user) {
        return area(user, ContactsApi.State.class, ContactsApi.State::new).contacts;
    }

    /** A random id for server-made records of later areas. */
    public synchronized String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return Hmac.hex(b);
    }
}
