package com.samsung.android.knox.net;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * Like a Samsung device, it refuses every call with a SecurityException while this app holds no
 * active Knox licence, and the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class GlobalProxy {
    private final Context context;

    public GlobalProxy(Context context) {
        this.context = context;
    }

    public int setGlobalProxy(ProxyProperties proxy) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return -1;
    }
}
