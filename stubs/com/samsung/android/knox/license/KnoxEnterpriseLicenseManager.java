package com.samsung.android.knox.license;

import android.content.Context;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class KnoxEnterpriseLicenseManager {
    private static KnoxEnterpriseLicenseManager instance;

    public static synchronized KnoxEnterpriseLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new KnoxEnterpriseLicenseManager();
        }
        return instance;
    }

    /**
     * The activation of this app's licence, or null when none was activated. The stand-in cannot
     * validate a licence key with Samsung, so no licence is ever activated here.
     */
    public ActivationInfo getLicenseActivationInfo() {
        return null;
    }
}
