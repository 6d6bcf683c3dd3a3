package com.samsung.android.knox.keystore;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class CertificateProvisioning {
    public static final int KEYSTORE_DEFAULT = 1;

    private final Context context;

    public CertificateProvisioning(Context context) {
        this.context = context;
    }

    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo info, int keystore) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }
}
