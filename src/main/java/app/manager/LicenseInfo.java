/*
 * Wraps the Knox EnterpriseDeviceManager for the application context and turns agent policy calls
 * into Knox calls for device restrictions, the prevent-start app list, keystore certificates and
 * VPN profiles. Each setter forwards one boolean to one Knox policy object, and removeRestrictions
 * calls them all with true. The payload methods read JSON entries with opt* defaults, so a missing
 * key gives a default, an empty string or null rather than an exception.
 */
package app.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.util.AfwUtil;
import core.platform.common.util.DeviceCapabilities;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OEM policy manager: applies restrictions, app start lists, certificates and VPN profiles
 * through Samsung Knox. getInstance() returns null on devices without Knox.
 */
public class LicenseInfo {

    private static final String TAG = "LicenseInfo";
    private static LicenseInfo instance;

    private final Context context;
    private final EnterpriseDeviceManager edm;

    private LicenseInfo(Context context) {
        this.context = context;
        this.edm = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Null without Knox; one per application, like the EnterpriseDeviceManager it wraps.
     */
    public static synchronized LicenseInfo getInstance() {
        // Rebuilt when absent or when the application context object has changed; on a device
        // without Knox the result stays null, so the check runs again on every call.
        if (instance == null || instance.context != VelvivelApplication.appContext) {
            instance = DeviceCapabilities.isKnoxSupported() ? new LicenseInfo(VelvivelApplication.appContext) : null;
        }
        return instance;
    }

    /**
     * 1 while this app's Knox licence is active, 0 otherwise.
     */
    public int getLicenseStatus() {
        ActivationInfo info = KnoxEnterpriseLicenseManager.getInstance(context).getLicenseActivationInfo();
        // A null activation info counts as not active.
        return info != null && info.getState() == ActivationInfo.State.ACTIVE ? 1 : 0;
    }

    public void setGpsAllowed(boolean allowed) {
        edm.getLocationPolicy().setGPSStateChangeAllowed(allowed);
    }

    /**
     * Enforced GPS is switched on and locked; not enforced only unlocks it.
     */
    public void setGpsEnforced(boolean enforced) {
        if (enforced) {
            // GPS is turned on before state changes are disallowed, so the locked state is the on
            // state.
            edm.getLocationPolicy().startGPS(true);
        }
        edm.getLocationPolicy().setGPSStateChangeAllowed(!enforced);
    }

    public void setBluetoothAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setBluetooth(allowed);
    }

    public void setUsbMassStorageAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setUsbMassStorage(allowed);
    }

    public void setUsbMtpAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setUsbMediaPlayerAvailability(allowed);
    }

    public void setMockLocationAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setMockLocation(allowed);
    }

    /**
     * Allowed means the user may remove the admin of this package.
     */
    public void setAdminAllowed(String packageName, boolean allowed) {
        // Knox takes the flag first and the package second, the reverse of this method's
        // parameters.
        edm.setAdminRemovable(allowed, packageName);
    }

    public void setTetheringAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setTethering(allowed);
    }

    public void setUsbTetheringAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setUsbTethering(allowed);
    }

    public void setBluetoothTetheringAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setBluetoothTethering(allowed);
    }

    public void setWifiTetheringAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setWifiTethering(allowed);
    }

    public void setDataRoamingAllowed(boolean allowed) {
        edm.getRoamingPolicy().setRoamingData(allowed);
    }

    public void setHomeKeyAllowed(boolean allowed) {
        edm.getRestrictionPolicy().setHomeKeyState(allowed);
    }

    public void setPowerOffAllowed(boolean allowed) {
        edm.getRestrictionPolicy().allowPowerOff(allowed);
    }

    public void setSafeModeAllowed(boolean allowed) {
        edm.getRestrictionPolicy().allowSafeMode(allowed);
    }

    public void setAirplaneModeAllowed(boolean allowed) {
        edm.getRestrictionPolicy().allowAirplaneMode(allowed);
    }

    public void setLockScreenWidgetAllowed(boolean allowed) {
        // Both lock-screen setters go through allowLockScreenView and differ only in the view
        // constant.
        edm.getRestrictionPolicy().allowLockScreenView(RestrictionPolicy.LOCKSCREEN_MULTIPLE_WIDGET_VIEW, allowed);
    }

    public void setLockScreenShortcutAllowed(boolean allowed) {
        edm.getRestrictionPolicy().allowLockScreenView(RestrictionPolicy.LOCKSCREEN_SHORTCUTS_VIEW, allowed);
    }

    /**
     * Lifts every restriction the setters above can apply.
     */
    public void removeRestrictions() {
        // setGpsAllowed(true) unlocks GPS state changes, which also undoes setGpsEnforced(true);
        // GPS itself is left on or off as it is.
        setGpsAllowed(true);
        setBluetoothAllowed(true);
        setUsbMassStorageAllowed(true);
        setUsbMtpAllowed(true);
        setMockLocationAllowed(true);
        // Uses this app's own package, so afterwards the user may remove this agent's admin.
        setAdminAllowed(context.getPackageName(), true);
        setTetheringAllowed(true);
        setUsbTetheringAllowed(true);
        setBluetoothTetheringAllowed(true);
        setWifiTetheringAllowed(true);
        setDataRoamingAllowed(true);
        setHomeKeyAllowed(true);
        setPowerOffAllowed(true);
        setSafeModeAllowed(true);
        setAirplaneModeAllowed(true);
        setLockScreenWidgetAllowed(true);
        setLockScreenShortcutAllowed(true);
    }

    /**
     * Type 1 (whitelist) keeps every other launchable app from starting; any other type keeps the
     * listed apps from starting. This app is never blocked.
     */
    public void applyAppPolicy(int type, JSONArray apps) {
        // apps must hold package names, matched by exact string.
        List<String> listed = AfwUtil.jsonArrayToList(apps);
        List<String> blocked = new ArrayList<>();
        if (type == 1) {
            // Whitelist: every package with a launcher activity that is not listed is blocked; the
            // contains check skips packages with several launcher activities, e.g. launchers of A,
            // B, B and C with list [A] block [B, C].
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
                String pkg = info.activityInfo.packageName;
                if (!listed.contains(pkg) && !blocked.contains(pkg)) {
                    blocked.add(pkg);
                }
            }
        } else {
            blocked.addAll(listed);
        }
        // Removed after both branches, so a whitelist that omits this package does not block the
        // agent.
        blocked.remove(context.getPackageName());
        // Adds to whatever the Knox list already holds; clearAppPolicy is the counterpart.
        edm.getApplicationPolicy().addPackagesToPreventStartBlackList(blocked);
    }

    /**
     * Undoes applyAppPolicy for a policy of this type and list.
     */
    public void clearAppPolicy(int type, JSONArray apps) {
        if (type == 1) {
            // A whitelist blocked packages not in its list, so the list cannot name them; the
            // whole prevent-start list is cleared instead.
            edm.getApplicationPolicy().clearPackagesFromPreventStartList();
        } else if (apps != null) {
            // A blacklist removes exactly its listed packages.
            edm.getApplicationPolicy().removePackagesFromPreventStartBlackList(AfwUtil.jsonArrayToList(apps));
        }
    }

    /**
     * A CertificateList entry: certificate (base64), name, and for EAP-TLS Password, type and
     * keyStore.
     */
    public void installCertificate(JSONObject certificate) {
        // Base64.decode throws IllegalArgumentException on malformed input, and this method does
        // not catch it, unlike removeCertificate.
        byte[] value = Base64.decode(certificate.optString("certificate"), Base64.DEFAULT);
        // Defaults when a key is absent: type CERT, password null, keystore KEYSTORE_DEFAULT; the
        // name becomes an empty string.
        boolean installed = edm.getCertificateProvisioning().installCertificateToKeystore(
                certificate.optString("type", "CERT"), value, certificate.optString("name"),
                certificate.optString("Password", null),
                certificate.optInt("keyStore", CertificateProvisioning.KEYSTORE_DEFAULT));
        // The name and the boolean result go into one debug line; a failed install is only logged.
        LogUtil.logDebug(TAG, "installCertificate: ", certificate.optString("name"), installed);
    }

    public void removeCertificate(JSONObject certificate) {
        try {
            byte[] value = Base64.decode(certificate.optString("certificate"), Base64.DEFAULT);
            // Knox deletes by CertificateInfo, so the base64 data is parsed back into an X.509
            // certificate; any decode or parse failure is logged and the removal skipped.
            CertificateInfo info = new CertificateInfo(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(value)));
            edm.getCertificateProvisioning().deleteCertificateFromKeystore(info,
                    certificate.optInt("keyStore", CertificateProvisioning.KEYSTORE_DEFAULT));
        } catch (Exception e) {
            LogUtil.logError(TAG, "removeCertificate: ", e);
        }
    }

    /**
     * A VpnList entry: name, server, type, userName, password and preSharedKey.
     */
    public void createVpn(JSONObject vpn) {
        // Each field takes a null fallback, so missing keys stay null in the profile rather than
        // becoming empty strings.
        VpnAdminProfile profile = new VpnAdminProfile();
        profile.profileName = vpn.optString("name", null);
        profile.serverName = vpn.optString("server", null);
        profile.vpnType = vpn.optString("type", null);
        profile.userName = vpn.optString("userName", null);
        profile.userPassword = vpn.optString("password", null);
        profile.ipsecPreSharedKey = vpn.optString("preSharedKey", null);
        // The result of createProfile is only logged.
        boolean created = edm.getVpnPolicy().createProfile(profile);
        LogUtil.logDebug(TAG, "createVpn: ", profile.profileName, created);
    }

    public void removeVpn(JSONObject vpn) {
        String name = vpn.optString("name", null);
        // Profiles are deleted by name alone; an entry without a name does nothing.
        if (name != null) {
            edm.getVpnPolicy().deleteProfile(name);
        }
    }
}
