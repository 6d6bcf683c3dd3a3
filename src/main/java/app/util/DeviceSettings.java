package app.util;

import android.app.ActivityManager;
import android.content.Context;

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
