package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.util.HashMap;
import java.util.Map;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class EnterpriseDeviceManager {

    /**
     * The Knox API level of the SDK this stand-in stands for: the com.samsung.android.knox
     * namespace, Knox SDK 3.0.
     */
    public static final int KNOX_API_LEVEL = 24;

    private static EnterpriseDeviceManager instance;

    private final Context context;

    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final Map<String, Boolean> adminRemovable = new HashMap<>();

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public static int getAPILevel() {
        return KNOX_API_LEVEL;
    }

    /**
     * One per application: the state kept here is this device's, and a new application (a fresh
     * device) starts with none.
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
        adminRemovable.put(packageName, removable);
        return true;
    }
}
