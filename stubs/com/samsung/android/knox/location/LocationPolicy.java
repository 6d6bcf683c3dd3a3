package com.samsung.android.knox.location;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class LocationPolicy {
    private final Context context;

    public LocationPolicy(Context context) {
        this.context = context;
    }

    public boolean setGPSStateChangeAllowed(boolean allow) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean startGPS(boolean start) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }
}
