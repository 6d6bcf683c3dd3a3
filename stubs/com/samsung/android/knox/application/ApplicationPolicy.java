package com.samsung.android.knox.application;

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
public class ApplicationPolicy {
    private final Context context;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public List<String> addPackagesToPreventStartBlackList(List<String> packages) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return new ArrayList<>();
    }

    public List<String> removePackagesFromPreventStartBlackList(List<String> packages) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return new ArrayList<>();
    }

    public boolean clearPackagesFromPreventStartList() {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean wipeApplicationData(String packageName) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean installApplication(String apkFilePath, boolean installOnSDCard) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }
}
