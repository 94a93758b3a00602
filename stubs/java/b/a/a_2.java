// Stand-in for the bundled marketing SDK's obfuscated device-state reader (b.a.a_2): written from its caller (MktoEventManager.saveEvent's init event).

package b.a;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.SdkUtils;
import sdk.device.DeviceInfo;

public final class a_2 {

    private a_2() {
    }

    /** The device's state as reported once before the first event. */
    public static JSONObject a(Context context) {
        JSONObject device = new JSONObject();
        try {
            device.put("os", "android");
            device.put("os_version", Build.VERSION.RELEASE);
            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);
            device.put("device_type", DeviceInfo.getDeviceType(context.getResources().getConfiguration()));
            device.put("app_version", SdkUtils.getVersionCode(context));
        } catch (JSONException e) {
            SdkUtils.logError("Failed to read the device state");
        }
        return device;
    }
}
