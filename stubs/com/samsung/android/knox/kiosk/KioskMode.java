package com.samsung.android.knox.kiosk;

import android.content.Context;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps the kiosk state in memory and answers from it; it locks nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class KioskMode {

    private static KioskMode instance;

    private String kioskPackage;

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode();
        }
        return instance;
    }

    public void enableKioskMode(String kioskPackage) {
        this.kioskPackage = kioskPackage;
    }

    public void disableKioskMode() {
        kioskPackage = null;
    }

    public boolean isKioskModeEnabled() {
        return kioskPackage != null;
    }
}
