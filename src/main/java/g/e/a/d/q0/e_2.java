package g.e.a.d.q0;

import core.device.ConnectivityUtils;

/**
 * App statics that the code calls under this name.
 */
public final class e_2 {

    private e_2() {
    }

    /**
     * A device managed through its vendor's SDK rather than Play services: its location, kiosk
     * and power-save paths differ.
     */
    public static boolean w() {
        return ConnectivityUtils.isSupportedVendor();
    }

    /**
     * An LG device: with Knox or a Kyocera device, its GPS follows the "allowGps" preference.
     */
    public static boolean u() {
        return ConnectivityUtils.isLgDevice();
    }

    /**
     * A Kyocera device: with Knox or an LG device, its GPS follows the "allowGps" preference.
     */
    public static boolean v() {
        return ConnectivityUtils.isKyoceraDevice();
    }

    /** The vendor's device-management framework is present, so it can lock the device to the kiosk. */
    public static boolean z() {
        return ConnectivityUtils.isVendorServiceAvailable();
    }
}
