// Stand-in for the bundled marketing SDK's obfuscated event-report poster (b.c.b_2): its service is outside this machine, so a report fails the way the caller handles (events stay stored).

package b.c;

import android.content.Context;

import com.dorderia.errors.MktoException;

import org.json.JSONObject;

public final class b_2 {

    private b_2() {
    }

    /** Always throws: the SDK's report service is not reachable here. */
    public static JSONObject a(String path, String events, Context context) throws MktoException {
        throw new MktoException("Dorderia service not reachable: " + path);
    }
}
