package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * The policy objects it hands out, like a Samsung device, refuse every call while this app holds
 * no active Knox licence; the licence manager stand-in never activates one. On a Knox device the
 * framework's own class is used instead.
 */
public class EnterpriseDeviceManager {

    /**
     * The Knox API level of the SDK this stand-in stands for: the com.samsung.android.knox
     * namespace, Knox SDK 3.0.
     */
    public static final int KNOX_API_LEVEL = 24;

    private static EnterpriseDeviceManager instance;

    private final Context context;

    private final ApnSettingsPolicy apnSettingsPolicy;
    private final GlobalProxy globalProxy;
    private final RestrictionPolicy restrictionPolicy;
    private final RoamingPolicy roamingPolicy;
    private final LocationPolicy locationPolicy;
    private final ApplicationPolicy applicationPolicy;
    private final CertificateProvisioning certificateProvisioning;
    private final VpnPolicy vpnPolicy;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        apnSettingsPolicy = new ApnSettingsPolicy(context);
        globalProxy = new GlobalProxy(context);
        restrictionPolicy = new RestrictionPolicy(context);
        roamingPolicy = new RoamingPolicy(context);
        locationPolicy = new LocationPolicy(context);
        applicationPolicy = new ApplicationPolicy(context);
        certificateProvisioning = new CertificateProvisioning(context);
        vpnPolicy = new VpnPolicy(context);
    }

    public static int getAPILevel() {
        return KNOX_API_LEVEL;
    }

    /**
     * One per application.
     */
    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    public GlobalProxy getGlobalProxy() {
        return globalProxy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        KnoxEnterpriseLicenseManager.enforceActiveLicence(context);
        return false;
    }
}
