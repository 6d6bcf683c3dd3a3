package com.samsung.android.knox.kiosk;

import android.content.Context;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It locks nothing on the device. On a Knox device the framework's own class is used instead.
 */
public class KioskMode {

    private static KioskMode instance;

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode();
        }
        return instance;
    }

    public void enableKioskMode(String kioskPackage) {
    }

    public void disableKioskMode() {
    }
}
