// Stand-in for the bundled marketing SDK's obfuscated utility class (logging, its preference store, app checks): written from the callers in com.dorderia.

package sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

/**
 * The SDK's log and its one preference file, shared with b.c.f (both read and write the same
 * keys, e.g. "mkto.push_token").
 */
public final class SdkUtils {

    private static final String TAG = "Dorderia";
    private static final String PREFS = "dorderia_sdk";

    private SdkUtils() {
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** The app's version code as a string; null when the package cannot be read. */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** No version is blocked here (the SDK's service that blocks versions is not reachable). */
    public static boolean isVersionBlocked(Context context, String versionCode) {
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSyncForced(Context context) {
        return false;
    }

    /** The callers read the response's fields themselves (Dorderia.parseResult); nothing more is kept. */
    public static void processResponse(Context context, JSONObject response) {
    }
}
