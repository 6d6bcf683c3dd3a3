package core.platform.common.util;

import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * Platform capability checks that gate OEM-specific code paths.
 */
public class DeviceCapabilities {

    /**
     * True on a Samsung device whose Knox framework reports an API level. Without the Knox
     * framework the class lookup fails, which counts as unsupported.
     */
    public static boolean isKnoxSupported() {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        try {
            return EnterpriseDeviceManager.getAPILevel() > 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
