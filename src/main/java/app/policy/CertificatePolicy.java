/*
 * Installs and removes CA certificates carried in a payload. From API 21, when the app is profile
 * or device owner, DevicePolicyManager installs them directly and a full success ends install
 * there. If the app is not owner, or any certificate fails, install falls through to the license
 * store path on Knox devices with API level 11 or higher. Before installing, deleteOldCertificates
 * removes certificates found in the stored common certificate configuration but absent from this
 * payload. Install ends by posting a notification when a payload certificate is not yet in the
 * stored configuration.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.util.Base64;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.CertificateActivity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;
import app.manager.LicenseInfo;
import app.util.AfwUtil;
import core.platform.common.util.DeviceCapabilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertificatePolicy extends BasePasscodePolicy {
    public Context context = VelvivelApplication.appContext;
    public LicenseInfo store;
    public JSONArray certificates;
    /**
     * Recorded as "certificatePolicyPrompt" inside the shared "passwordPromptEnabled" preference
     * object on the Knox path.
     */
    public boolean passwordPromptEnabled;
    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;
    public boolean uninstallAllUserCaCerts;


    public CertificatePolicy(JSONObject payload) {
        super(payload);
        certificates = optJsonArray(payload, "CertificateList", new JSONArray());
        store = LicenseInfo.getInstance();
        passwordPromptEnabled = optBoolean(payload, "passwordPromptEnabled", true);
        uninstallAllUserCaCerts = payload.optBoolean("uninstallAllUserCaCerts", false);
        // Both are resolved once from the application context and reused by install, remove and
        // removeCertificates.
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> list = new ArrayList<>();
        // certificates is never null, because the constructor's default is an empty array.
        list.add(new SummaryItem("Certificates", String.valueOf(certificates.length())));
        return list;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        LogUtil.logDebug("CertificatePolicy", "install");
        int installStatus = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (MdmUtil.isProfileOwner(context) || MdmUtil.isDeviceOwner(context)) {

                // The credential restriction is lifted for the duration of the install and
                // re-added below only when the stored allowConfigureCredentials value is false.
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);

                if(uninstallAllUserCaCerts) {
                    devicePolicyManager.uninstallAllUserCaCerts(adminComponent);
                }
                // Stale certificates are removed before new ones go in.
                deleteOldCertificates();
                JSONArray certificateList = this.certificates;

                // installStatus starts at 1, and any failed or throwing entry resets it to 0; for
                // example, with 3 certificates where the second returns false, the result is 0 and
                // the Knox path runs as well.
                installStatus = 1;
                for (int i = 0; i < certificateList.length(); i++) {
                    try {
                        JSONObject certificateEntry = certificateList.getJSONObject(i);
                        String certValue = certificateEntry.getString("certificate");
                        byte[] certBytes = Base64.decode(certValue, Base64.DEFAULT);
                        if (this.devicePolicyManager.installCaCert(adminComponent, certBytes)) {
                            Log.d("CertificatePolicy", "installCertUsingDPC: success: " + certificateEntry.opt("name"));
                        } else {
                            installStatus = 0;
                            LogUtil.logDebug("CertificatePolicy", "installCertUsingDPC: failed: ");
                        }
                    } catch (Exception ex) {
                        installStatus = 0;
                        LogUtil.logError("CertificatePolicy", "installCertUsingDPC: ", ex);
                    }
                }
                boolean allowConfigureCredentials = new ConfigFetcher().getBoolean("allowConfigureCredentials", true);
                if(!allowConfigureCredentials) {
                    devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                }
                // Full success returns here, which skips both the Knox path and the notification
                // check.
                if(installStatus!=0) return;
            }
        }

        // Reached when running below API 21, when the app is not owner, or when the owner install
        // failed.
        if (DeviceCapabilities.isKnoxSupported() && (EnterpriseDeviceManager.getAPILevel() >= 11)) {

            try {
                PreferenceStore prefStore = PreferenceStore.getInstance(this.context);
                // The flag is merged into the existing JSON object so that other prompt keys
                // survive; any error here is silently ignored.
                JSONObject promptPref = new JSONObject(prefStore.getString("passwordPromptEnabled", new JSONObject().toString()));
                promptPref.put("certificatePolicyPrompt", this.passwordPromptEnabled);
                PreferenceStore.getInstance(this.context).putString("passwordPromptEnabled", promptPref.toString());
            } catch (Exception exception) {
            }
            JSONObject passwordPolicy = MdmUtil.getPasswordPolicy();
            // Install proceeds if the license status is 1 or a password policy exists, and returns
            // otherwise.
            if (this.store.getLicenseStatus() != 1 && passwordPolicy == null) {
                return;
            }
            deleteOldCertificates();
            try {
                int i = 0;
                while (i < this.certificates.length()) {
                    JSONObject certificateObject = this.certificates.getJSONObject(i);
                    // An exception stops the loop, and the certificates after it are not
                    // installed.
                    this.store.installCertificate(certificateObject);
                    i++;
                }
            } catch (Exception e) {
                LogUtil.logError("CertificatePolicy", "install certificate exception ", e);
            }
        }

        // notify the user when a certificate still needs a manual install
        try {
            JSONObject commonConfig = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.certificate");
            JSONArray configCertList = MdmUtil.getJsonArray(commonConfig, "CertificateList", new JSONArray());
            int index = 0;
            while (index < this.certificates.length()) {
                // Matching is a substring test on JSON text, so a certificate only counts as
                // present if its serialized form, including key order, appears in the list text;
                // only the first mismatch notifies.
                if (!configCertList.toString().contains(this.certificates.getJSONObject(index).toString())) {
                    MdmUtil.sendNotification(this.context, "Certificate is available for installation. Tap to install", new Intent(this.context, CertificateActivity.class), -1);
                    return;
                } else {
                    index++;
                }
            }
        } catch (Exception ex) {
            LogUtil.logError("CertificatePolicy", "install: ", ex);
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.certificate", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("CertificatePolicy", "remove");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (MdmUtil.isProfileOwner(context) || MdmUtil.isDeviceOwner(context)) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
            }
        }

        // removeCertificates is only evaluated on the owner path; the Knox removal runs when that
        // path is unavailable or reports a failure.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (!MdmUtil.isProfileOwner(context) && !MdmUtil.isDeviceOwner(context))) || !removeCertificates(certificates)) {
            if (DeviceCapabilities.isKnoxSupported() && (EnterpriseDeviceManager.getAPILevel() >= 11)) {
                try {
                    for (int i = 0; i < certificates.length(); i++) {
                        JSONObject certificate = certificates.getJSONObject(i);
                        store.removeCertificate(certificate);
                    }
                    PreferenceStore prefStore = PreferenceStore.getInstance(context);
                    JSONObject passwdPrompt = new JSONObject(prefStore.getString("passwordPromptEnabled", new JSONObject().toString()));

                    // Clears this policy's prompt flag while leaving the other keys in the object.
                    passwdPrompt.put("certificatePolicyPrompt", false);
                    PreferenceStore.getInstance(context).putString("passwordPromptEnabled", passwdPrompt.toString());
                } catch (Exception e) {
                    LogUtil.logError("CertificatePolicy", "certificate remove ", e);
                }
            }
        }

        // The saved payload is deleted whatever the removal outcome.
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * Collects each stored certificate whose JSON text does not appear in the text form of the
     * current list, then removes them through the owner path when possible and through the license
     * store otherwise.
     */
    public final void deleteOldCertificates() {
        try {
            JSONObject serverConfig = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.certificate");
            // Nothing is stored, so there is nothing to compare against or delete.
            if (serverConfig == null) return;
            ArrayList<Object> currentCertList = AfwUtil.jsonArrayToList(certificates);
            JSONArray serverCertList = MdmUtil.getJsonArray(serverConfig, "CertificateList", null);
            JSONArray certsToDelete = new JSONArray();

            if ((serverCertList != null) && (currentCertList != null)) {
                for (int index = 0; index < serverCertList.length(); index++) {
                    if (!currentCertList.toString().contains(serverCertList.get(index).toString())) {
                        certsToDelete.put(serverCertList.getJSONObject(index));
                    }
                }
            }

            // Returns only if every owner removal succeeded; a failure, or a missing owner role,
            // falls back to the license store for the same set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (MdmUtil.isProfileOwner(context) || MdmUtil.isDeviceOwner(context)) && removeCertificates(certsToDelete))
                return;

            for (int i = 0; i < certsToDelete.length(); i++) {
                store.removeCertificate(certsToDelete.getJSONObject(i));
            }

        } catch (Exception ex) {
            LogUtil.logWarning("CertificatePolicy", "deleteOldCertificate: ", ex);
        }
    }

    /**
     * Returns true unless some entry throws; an empty list gives true, and since uninstallCaCert
     * returns nothing, a certificate that was never installed is not reported.
     */
    public final boolean removeCertificates(JSONArray certificateList) {
        boolean statusVal = true;
        for (int i = 0; i < certificateList.length(); i++) {
            try {
                JSONObject certEntry = certificateList.getJSONObject(i);
                String certValue = certEntry.getString("certificate");
                byte[] certBytes = Base64.decode(certValue, Base64.DEFAULT);
                this.devicePolicyManager.uninstallCaCert(adminComponent, certBytes);
                LogUtil.logDebug("CertificatePolicy", "removeCertificates: uninstalled: ");
            } catch (Exception ex) {
                statusVal = false;
                LogUtil.logError("CertificatePolicy", "removeCertificates: ", ex);
            }
        }
        return statusVal;
    }
}
