package com.samsung.android.knox.restriction;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class RoamingPolicy {
    private final Context context;

    public RoamingPolicy(Context context) {
        this.context = context;
    }

    public void setRoamingData(boolean enable) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
    }
}
