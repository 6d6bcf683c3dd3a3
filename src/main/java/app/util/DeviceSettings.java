package app.util;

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
}
