package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import core.device.ConnectivityUtils;
import core.platform.common.util.DeviceCapabilities;

/**
 * Device settings the agent changes and later restores.
 */
public final class DeviceSettings {

    private DeviceSettings() {
    }

    /**
     * Run once when provisioning finishes: keeps the device's own settings before any policy
     * changes them, so that removing a policy can put them back.
     */
    public static void initialize(Context context) {
        MdmUtil.getStayOnWhilePluggedIn(context.getApplicationContext());
    }

    /** Apps can be installed without the user: device owner, system app, Knox, LG or root. */
    public static boolean isSilentInstallSupported(Context context) {
        return MdmUtil.isDeviceOwner(context) || isMdmIsSystemApp(context) || DeviceCapabilities.isKnoxSupported()
                || ConnectivityUtils.isLgDevice() || getIsDeviceRooted(context);
    }

    /** The device can be locked to kiosk apps: as device owner (lock task) or through Knox. */
    public static boolean isKioskSupported(Context context) {
        return MdmUtil.isDeviceOwner(context) || DeviceCapabilities.isKnoxSupported();
    }

    /** The agent is installed as a system app. */
    public static boolean isMdmIsSystemApp(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** The agent has root access (pref hasRootAccess). */
    public static boolean getIsDeviceRooted(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("hasRootAccess", false);
    }

    /** This app's process is in the foreground. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** The kiosk policy disables touch (pref disableTouch). */
    public static boolean isTouchDisableNeeded(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("disableTouch", false);
    }
}
