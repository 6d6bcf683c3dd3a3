package core.platform.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.velvivel.mdm.VelvivelApplication;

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

    /** The companion apps that serve remote sessions: Remote View, and Assist where installed. */
    private static final String REMOTE_PACKAGE = "com.velvivel.hexnoderemote";
    private static final String ASSIST_PACKAGE = "com.velvivel.hexnodeassist";

    /** The companion app this device uses for remote sessions: Assist when installed, else Remote View. */
    public static String getActivePackage() {
        return isAppEnabled(VelvivelApplication.appContext, ASSIST_PACKAGE) ? ASSIST_PACKAGE : REMOTE_PACKAGE;
    }

    /** The Assist companion app is installed and enabled. */
    public static boolean isAssistEnabled(Context context) {
        return isAppEnabled(context, ASSIST_PACKAGE);
    }

    /** The Remote View companion app is installed and enabled. */
    public static boolean isRemoteEnabled(Context context) {
        return isAppEnabled(context, REMOTE_PACKAGE);
    }

    private static boolean isAppEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
