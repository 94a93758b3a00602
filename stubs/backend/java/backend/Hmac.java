// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC scheme of the app's {@code CBAuthorizedGsonRequestHMAC} and
 * {@code CBAuthorizedJsonObjRequestHMAC}, checked server-side.
 *
 * <pre>
 *   headers  Authorization: HMACSHA256 &lt;hex&gt;     Timestamp: &lt;unix seconds&gt;
 *   message  FIXED_PATH + "\n" + hex(sha256("{}")) + "\n" + timestamp      (ASCII)
 *   hex      lowercase hex of HMAC-SHA256(key = ASCII(secret), message)
 * </pre>
 * The signed path is a constant of each request class ({@code /settings/oauth} for the Gson one,
 * {@code /users/sso/oauth} for the JsonObj one), not the URL actually called, and the body hash
 * always covers the literal {@code {}}, whatever the real body is.
 */
public final class Hmac {
    /** The secret literal the app's request classes hold. */
    public static final String APP_SECRET = "HMAC_SECRET_PLACEHOLDER";

    /** hex(sha256("{}")), the fixed middle line of every message. */
    public static final String EMPTY_OBJECT_SHA256 = hex(sha256("{}".getBytes(StandardCharsets.US_ASCII)));

    private Hmac() {
    }

    public static String message(String signedPath, String timestamp) {
        return signedPath + "\n" + EMPTY_OBJECT_SHA256 + "\n" + timestamp;
    }

    /** The hex signature the app would send for this path and timestamp. */
    public static String sign(String secret, String signedPath, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            return hex(mac.doFinal(message(signedPath, timestamp).getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the two headers of one call.
     *
     * @param maxSkewSeconds how far the timestamp may be from {@code nowSeconds}; negative = no limit
     * @throws ApiException 401 when a header is missing, the timestamp is malformed or too far off,
     *                      or the signature does not match
     */
    public static void verify(String secret, String signedPath, String authorization, String timestamp,
                              long nowSeconds, long maxSkewSeconds) throws ApiException {
        if (authorization == null || !authorization.regionMatches(true, 0, "HMACSHA256 ", 0, 11)) {
            throw ApiException.unauthorized("HMACSHA256", "missing HMACSHA256 authorization");
        }
        if (timestamp == null || !timestamp.trim().matches("\\d{1,12}")) {
            throw ApiException.unauthorized("HMACSHA256", "missing or malformed Timestamp header");
        }
        String ts = timestamp.trim();
        if (maxSkewSeconds >= 0 && Math.abs(nowSeconds - Long.parseLong(ts)) > maxSkewSeconds) {
            throw ApiException.unauthorized("HMACSHA256", "Timestamp outside the allowed window");
        }
        String given = authorization.substring(11).trim().toLowerCase();
        String expected = sign(secret, signedPath, ts);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                given.getBytes(StandardCharsets.US_ASCII))) {
            throw ApiException.unauthorized("HMACSHA256", "bad HMAC signature");
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
