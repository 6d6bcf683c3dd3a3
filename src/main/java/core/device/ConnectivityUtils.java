package core.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.velvivel.mdm.VelvivelApplication;

import app.util.MdmUtil;

/**
 * Device, vendor and connectivity checks.
 */
public class ConnectivityUtils {

    public static boolean isLgDevice() {
        return "LGE".equalsIgnoreCase(Build.MANUFACTURER) || "LG".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A vendor other than Samsung Knox whose device-management SDK the agent drives (LG).
     */
    public static boolean isSupportedVendor() {
        return isLgDevice();
    }

    /**
     * The vendor's device-management framework is present on this device.
     */
    public static boolean isVendorServiceAvailable() {
        try {
            Class.forName("com.lge.mdm.LGMDMManager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Videos are left out of screensaver and signage playlists on low-memory (Android Go) devices.
     */
    public static boolean shouldSkipVideos() {
        return MdmUtil.isAndroidGoDevice(VelvivelApplication.appContext);
    }

    /**
     * True while Data Saver restricts background data for this app.
     */
    public static boolean isRestricted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public static boolean isKyoceraDevice() {
        return "KYOCERA".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package must not be uninstalled to make way for an older version: the agent itself or a
     * system app (which cannot be removed).
     */
    public static boolean isPackageRestricted(String packageName) {
        Context context = VelvivelApplication.appContext;
        if (context.getPackageName().equals(packageName)) {
            return true;
        }
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
