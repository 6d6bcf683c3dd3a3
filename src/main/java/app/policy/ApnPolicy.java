/*
 * Turns a JSON payload into Samsung Knox APN settings and keeps one matching APN on the device.
 * The constructor copies payload keys into public string fields. fillSettings copies the non-null
 * ones onto a Knox ApnSettings object, and findExistingApn finds a device APN by its name and apn
 * pair. install either updates and re-prefers that APN or creates and prefers a new one. remove
 * deletes it and then drops the stored payload, and both Knox steps are skipped when
 * DeviceCapabilities reports no Knox support.
 */
package app.policy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;
import core.platform.common.util.DeviceCapabilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApnPolicy extends BasePasscodePolicy {

    /**
     * Each string stays null when its key is absent, and fillSettings treats null as "leave the
     * device value alone"; only protocol and roamingProtocol fall back to "IP" instead.
     */
    public String user = null,
            password = null,
            apnName = null,
            apn = null,
            server = null,
            mmsc = null,
            mmsProxy = null,
            mmsPort = null,
            mcc = null,
            mnc = null,
            type = null,
            protocol = null,
            proxy = null,
            roamingProtocol = null,
            mvnoType = null,
            mvnoValue = null;
    /**
     * authType is copied onto the settings unconditionally, so a payload without "authType" writes
     * 0 over any existing device value.
     */
    public int authType = 0;

    /**
     * Taken from the application-wide static context when the instance is built.
     */
    public Context context = VelvivelApplication.appContext;

    public ApnPolicy(JSONObject payload) {
        super(payload);
        this.user = optString(payload, "user", null);

        this.password = optString(payload, "password", null);

        this.apnName = optString(payload, "name", null);

        this.apn = optString(payload, "apn", null);

        this.server = optString(payload, "server", null);

        this.mmsc = optString(payload, "mmsc", null);

        this.mmsProxy = optString(payload, "mmsProxy", null);

        this.mmsPort = optString(payload, "mmsPort", null);

        this.mcc = optString(payload, "mcc", null);

        this.mnc = optString(payload, "mnc", null);

        this.type = optString(payload, "type", null);

        this.protocol = optString(payload, "protocol", "IP");

        this.proxy = optString(payload, "proxy", null);

        this.roamingProtocol = optString(payload, "roamingProtocol", "IP");

        this.authType = optInt(payload, "authType", 0);

        // The MVNO keys are read only on Android Q or later; on older releases both fields stay
        // null and fillSettings skips them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.mvnoType = optString(payload, "mvnoType", null);

            this.mvnoValue = optString(payload, "mvnoValue", null);
        }
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> list = new ArrayList<>();
        // apnName is null here when the payload has no "name" key.
        list.add(new SummaryItem("APN configured", this.apnName));
        return list;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        LogUtil.logDebug("ApnPolicy", "install");
        if (!DeviceCapabilities.isKnoxSupported()) {
            return;
        }
        // Obtained before the try block, so a failure getting the Knox policy object propagates
        // out of install instead of being logged.
        ApnSettingsPolicy apnPolicyAPI = EnterpriseDeviceManager.getInstance(this.context).getApnSettingsPolicy();
        ApnSettings apnSettings = new ApnSettings();
        // This first fill is used only on the create path; the update path below replaces
        // apnSettings with the device copy.
        fillSettings(apnSettings);

        try {
            long id = findExistingApn(apnPolicyAPI);
            if (id != -1) {
                // Re-reading the device copy keeps its id and every field the payload leaves null,
                // and the second fill lays the payload values over it. Example: a payload with
                // only name and apn keeps the device's existing proxy and mmsc.
                apnSettings = apnPolicyAPI.getApnSettings(id);
                fillSettings(apnSettings);
                apnPolicyAPI.updateApnSettings(apnSettings);
                apnPolicyAPI.setPreferredApn(id);
            } else {
                // createApnSettings returns -1 on failure, in which case no preferred APN is set
                // and nothing is logged.
                long apnResult = apnPolicyAPI.createApnSettings(apnSettings);
                if (apnResult != -1) {
                    apnPolicyAPI.setPreferredApn(apnResult);
                    LogUtil.logDebug("ApnPolicy", "APN created");
                }
            }
        } catch (Exception ex) {
            LogUtil.logError("ApnPolicy", "APN Exception: ", ex);
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.apn", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("ApnPolicy", "remove policy");
        // Without Knox the device APN is left in place, but deletePayload below still runs.
        if (DeviceCapabilities.isKnoxSupported()) {
            ApnSettingsPolicy apnPolicyAPI = EnterpriseDeviceManager.getInstance(context).getApnSettingsPolicy();
            try {
                long id = findExistingApn(apnPolicyAPI);
                // && short-circuits, so deleteApn is called only for an id that was actually
                // found.
                if ((id != -1) && apnPolicyAPI.deleteApn(id)) {
                    LogUtil.logDebug("ApnPolicy", "APN deletion succeeded");
                }
            } catch (SecurityException ex) {
                // Only SecurityException is caught, so any other exception from the Knox calls
                // leaves this method before deletePayload runs.
                LogUtil.logError("ApnPolicy", "removePolicy SecurityException: ", ex);
            }
        }
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * Copies each non-null field onto the given settings, so the same method serves both a fresh
     * object and one read from the device. Any exception is logged and swallowed, which keeps the
     * fields assigned before it.
     */
    public final void fillSettings(ApnSettings apnSettings) {
        try {
            if (this.user != null) {
                apnSettings.user = user;
            }

            if (this.password != null) {
                apnSettings.password = password;
            }

            if (this.apnName != null) {
                apnSettings.name = apnName;
            }

            if (this.apn != null) {
                apnSettings.apn = apn;
            }

            if (this.server != null) {
                apnSettings.server = server;
            }

            if (this.mmsc != null) {
                apnSettings.mmsc = mmsc;
            }

            if (this.mmsProxy != null) {
                apnSettings.mmsProxy = mmsProxy;
            }

            if (this.mmsPort != null) {
                apnSettings.mmsPort = mmsPort;
            }

            if (this.mcc != null) {
                apnSettings.mcc = mcc;
            }

            if (this.mnc != null) {
                apnSettings.mnc = mnc;
            }

            if (this.type != null) {
                apnSettings.type = type;
            }

            if (this.proxy != null) {
                apnSettings.proxy = proxy;
            }

            apnSettings.authType = authType;

            // Both MVNO values must be present; one without the other writes neither.
            if (mvnoValue != null && mvnoType != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    apnSettings.mvno_type = mvnoType;
                    apnSettings.mvno_value = mvnoValue;
                }
            }

            // Protocol fields are written only when the Knox API level is 20 or higher; below that
            // the object keeps its own values.
            if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                apnSettings.protocol = this.protocol;
                apnSettings.roamingProtocol = this.roamingProtocol;
            }
        } catch (Exception e) {
            Log.d("ApnPolicy", "Exception in updateApn");
        }
    }

    /**
     * Returns the id of the first device APN whose name and apn both equal this policy's values,
     * or -1 when none matches or the list is null or empty. Example: for device entries
     * ("Work","internet") and ("Work","mms"), a payload with name "Work" and apn "mms" returns the
     * second entry's id.
     */
    public final long findExistingApn(ApnSettingsPolicy apnPolicyAPI) {
        List<ApnSettings> apnList = apnPolicyAPI.getApnList();
        if ((apnList != null) && !apnList.isEmpty()) {
            for (ApnSettings apn : apnList) {
                // equals is called on the device values, so a null apnName or apn in this policy
                // never matches.
                if (apn.name.equals(this.apnName) && apn.apn.equals(this.apn)) {
                    return apn.id;
                }
            }
        }
        return -1;
    }
}
