package com.samsung.android.knox.restriction;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class RestrictionPolicy {
    public static final int LOCKSCREEN_MULTIPLE_WIDGET_VIEW = 1;
    public static final int LOCKSCREEN_SHORTCUTS_VIEW = 2;

    private final Context context;

    public RestrictionPolicy(Context context) {
        this.context = context;
    }

    /** Refused without a licence; with one, this stand-in has no device to act on. */
    private boolean apply() {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean setBluetooth(boolean allow) { return apply(); }

    public boolean setUsbMassStorage(boolean allow) { return apply(); }

    public boolean setUsbMediaPlayerAvailability(boolean allow) { return apply(); }

    public boolean setMockLocation(boolean allow) { return apply(); }

    public boolean setTethering(boolean allow) { return apply(); }

    public boolean setUsbTethering(boolean allow) { return apply(); }

    public boolean setBluetoothTethering(boolean allow) { return apply(); }

    public boolean setWifiTethering(boolean allow) { return apply(); }

    public boolean setHomeKeyState(boolean allow) { return apply(); }

    public boolean allowPowerOff(boolean allow) { return apply(); }

    public boolean allowSafeMode(boolean allow) { return apply(); }

    public boolean allowAirplaneMode(boolean allow) { return apply(); }

    public boolean allowLockScreenView(int view, boolean allow) { return apply(); }
}
