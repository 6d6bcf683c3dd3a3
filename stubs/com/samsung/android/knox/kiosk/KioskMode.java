package com.samsung.android.knox.kiosk;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class KioskMode {

    private static KioskMode instance;

    private final Context context;

    private KioskMode(Context context) {
        this.context = context;
    }

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode(context.getApplicationContext());
        }
        return instance;
    }

    public void enableKioskMode(String kioskPackage) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
    }

    public void disableKioskMode() {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
    }
}
