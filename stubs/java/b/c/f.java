// Stand-in for the bundled marketing SDK's obfuscated log/preference helper (b.c.f): written from its callers in com.dorderia; it keeps its values in sdk.core.SdkUtils' store.

package b.c;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Patterns;

import sdk.core.SdkUtils;

public final class f {

    private f() {
    }

    /** Debug log. */
    public static void a(String message) {
        SdkUtils.logDebug(message);
    }

    /** Error log. */
    public static void c(String message) {
        SdkUtils.logError(message);
    }

    /** Info log. */
    public static void e(String message) {
        SdkUtils.logInfo(message);
    }

    /** True for a well-formed email address. */
    public static boolean a(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The device's name: maker and model. */
    public static CharSequence d() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** True when the app is a debuggable build. */
    public static boolean g(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String b(Context context, String key) {
        return SdkUtils.getString(context, key);
    }

    public static void a(Context context, String key, String value) {
        SdkUtils.putString(context, key, value);
    }

    public static void a(Context context, String key) {
        SdkUtils.remove(context, key);
    }

    public static int a(Context context, String key, int defaultValue) {
        return SdkUtils.prefs(context).getInt(key, defaultValue);
    }

    public static void b(Context context, String key, int value) {
        SdkUtils.prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean b(Context context, String key, boolean defaultValue) {
        return SdkUtils.getBoolean(context, key, defaultValue);
    }

    public static void a(Context context, String key, boolean value) {
        SdkUtils.putBoolean(context, key, value);
    }

    public static void b(Context context, String key, long value) {
        SdkUtils.putLong(context, key, value);
    }
}
