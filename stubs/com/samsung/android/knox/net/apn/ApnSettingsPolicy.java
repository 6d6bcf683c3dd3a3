package com.samsung.android.knox.net.apn;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.List;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class ApnSettingsPolicy {
    private final Context context;

    public ApnSettingsPolicy(Context context) {
        this.context = context;
    }

    public long createApnSettings(ApnSettings settings) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return -1;
    }

    public boolean updateApnSettings(ApnSettings settings) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean setPreferredApn(long id) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean deleteApn(long id) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public List<ApnSettings> getApnList() {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return new ArrayList<>();
    }

    public ApnSettings getApnSettings(long id) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return null;
    }
}
