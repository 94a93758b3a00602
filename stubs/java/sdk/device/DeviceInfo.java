// Stand-in for the bundled marketing SDK's obfuscated device-info helper: written from its caller (Dorderia.getAddTestDeviceUrl).

package sdk.device;

import android.content.res.Configuration;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** "tablet" for a large or extra-large screen, otherwise "phone". */
    public static String getDeviceType(Configuration configuration) {
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }
}
