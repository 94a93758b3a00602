// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A failed call: the HTTP status plus an error body shaped like the app's
 * {@code CBResponseStatusBean} ({@code {"ErrorCode": ..., "Message": ...}}).
 *
 * <p>Status choice matters to the client: Volley turns 401/403 into {@code AuthFailureError},
 * which makes the app try a session resume, while every other 4xx is a {@code ServerError}
 * (via {@code ClientError}). So 401 is only used for a missing/bad credential, never for a
 * wrong field value.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int status;
    public final String errorCode;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public ApiException(int status, String errorCode, String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }

    public ApiException header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public static ApiException badRequest(String message) {
        return new ApiException(400, "BadRequest", message);
    }

    public static ApiException unauthorized(String scheme, String message) {
        // A challenge header keeps every HttpURLConnection flavour returning a plain 401.
        return new ApiException(401, "Unauthorized", message)
                .header("WWW-Authenticate", scheme + " realm=\"circleback\"");
    }

    public static ApiException notFound(String message) {
        return new ApiException(404, "NotFound", message);
    }

    public static ApiException conflict(String message) {
        return new ApiException(409, "Conflict", message);
    }
}
