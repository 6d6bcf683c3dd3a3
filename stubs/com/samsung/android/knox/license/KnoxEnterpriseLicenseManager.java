package com.samsung.android.knox.license;

import android.content.Context;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It cannot validate a licence key with Samsung, so it never activates a licence. On a Knox device
 * the framework's own class is used instead.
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
     * The activation of this app's licence, or null when none was activated: no licence is ever
     * activated here.
     */
    public ActivationInfo getLicenseActivationInfo() {
        return null;
    }

    /**
     * The stand-ins' own check, made first by every Knox policy call: a Samsung device refuses
     * the call while this app's licence is not active.
     */
    public static void enforceActiveLicence(Context context) {
        ActivationInfo info = getInstance(context).getLicenseActivationInfo();
        if (info == null || info.getState() != ActivationInfo.State.ACTIVE) {
            throw new SecurityException("No active Knox licence for " + context.getPackageName());
        }
    }
}
