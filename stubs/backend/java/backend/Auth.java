// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * How a route checks its caller. Runs before the handler (under the store lock) and fills in
 * {@link Call#user()} / {@link Call#token()} / {@link Call#basicEmail()} where it applies.
 *
 * <p>The app sends {@code Authorization: CB-API <token>} from its authorized request classes
 * (with an empty value when logged out), {@code Basic base64(email:password)} for login, and
 * {@code HMACSHA256 <hex>} + {@code Timestamp} from the two HMAC classes.
 */
public interface Auth {
    void check(Call call, Store store) throws ApiException;

    /** No credential looked at (e.g. {@code GET /user/check}, which sends no Authorization). */
    Auth NONE = (call, store) -> { };

    /**
     * A valid {@code CB-API} token is required: 401 when the header or value is missing, the token
     * is unknown (never issued or revoked) or expired.
     */
    Auth TOKEN = (call, store) -> {
        String value = call.rawToken();
        if (value == null || value.isEmpty()) {
            throw ApiException.unauthorized("CB-API", "missing CB-API token");
        }
        Store.Token token = store.findToken(value);
        if (token == null) {
            throw ApiException.unauthorized("CB-API", "unknown token");
        }
        if (store.isExpired(token)) {
            throw ApiException.unauthorized("CB-API", "token expired");
        }
        call.authenticate(store.user(token.email), token);
    };

    /**
     * For the calls the app makes while logged out through its authorized classes ({@code /lookup},
     * {@code /getVerificationCode}, {@code /confirmResetPassword}, {@code /users/sso/basicauth}):
     * any token, including an empty, stale or unknown one, is accepted; a valid one identifies the
     * user.
     */
    Auth TOKEN_OPTIONAL = (call, store) -> {
        String value = call.rawToken();
        Store.Token token = value == null || value.isEmpty() ? null : store.findToken(value);
        if (token != null && !store.isExpired(token)) {
            call.authenticate(store.user(token.email), token);
        }
    };

    /** A token that was issued and not revoked, expired or not ({@code POST /users/resume}). */
    Auth TOKEN_ALLOW_EXPIRED = (call, store) -> {
        String value = call.rawToken();
        if (value == null || value.isEmpty()) {
            throw ApiException.unauthorized("CB-API", "missing CB-API token");
        }
        Store.Token token = store.findToken(value);
        if (token == null) {
            throw ApiException.unauthorized("CB-API", "unknown token");
        }
        call.authenticate(store.user(token.email), token);
    };

    /**
     * HTTP Basic credentials must be present and well formed (401 otherwise); the handler checks
     * them against the account, as only it knows the account rules.
     */
    Auth BASIC = (call, store) -> {
        String header = call.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw ApiException.unauthorized("Basic", "missing Basic credentials");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw ApiException.unauthorized("Basic", "malformed Basic credentials");
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            throw ApiException.unauthorized("Basic", "malformed Basic credentials");
        }
        call.basic(decoded.substring(0, colon), decoded.substring(colon + 1));
    };

    /**
     * The app's HMAC scheme with the path its request class signs (see {@link Hmac}). The secret and
     * the allowed clock skew come from the store's settings.
     */
    static Auth hmac(String signedPath) {
        return (call, store) -> Hmac.verify(store.hmacSecret(), signedPath, call.header("Authorization"),
                call.header("Timestamp"), store.now().getEpochSecond(), store.hmacMaxSkewSeconds());
    }
}
