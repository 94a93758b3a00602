// Stand-in for the bundled marketing SDK's obfuscated HTTP client: its service is outside this machine, so every request fails the way the callers handle.

package sdk.core;

import android.content.Context;

import com.dorderia.errors.MktoException;

import org.json.JSONObject;

public final class ApiClient {

    private ApiClient() {
    }

    /** Always throws: the SDK's service (configuration, test devices) is not reachable here. */
    public static JSONObject request(String path, Context context) throws MktoException {
        throw new MktoException("Dorderia service not reachable: " + path);
    }
}
