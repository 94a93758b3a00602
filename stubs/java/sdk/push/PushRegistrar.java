// Stand-in for the bundled marketing SDK's obfuscated push (GCM) registrar: there is no push service on this machine.

package sdk.push;

import android.content.Context;

public final class PushRegistrar {

    private PushRegistrar() {
    }

    /** Push registration needs Google's push service, which is not here. */
    public static boolean isSupported(Context context) {
        return false;
    }

    public static void register(Context context, String senderId) {
    }
}
