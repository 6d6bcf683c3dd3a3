/*
 * Creates and removes VPN profiles through LicenseInfo on Knox devices. The constructor reads the
 * "VpnList" array and the "passwordPromptEnabled" flag. install records the flag as
 * "vpnPolicyPrompt" in a shared JSON preference. When the license status is 1 or a password policy
 * exists, it then removes stored VPNs that are absent from the new list and creates each VPN in
 * that list. remove deletes each listed VPN, sets the prompt flag to false and deletes the
 * payload.
 */
package app.policy;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.util.AfwUtil;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.logging.LogUtil;
import core.platform.common.util.DeviceCapabilities;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;
import app.manager.LicenseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnPolicy  extends BasePasscodePolicy {
    public JSONArray vpnList;
    public boolean passwordPromptEnabled;
    public LicenseInfo vpnManager;
    public Context context = VelvivelApplication.appContext;

    public VpnPolicy(JSONObject profileForPolicy) {
        super(profileForPolicy);
        // A missing "VpnList" becomes empty, so the summary reports 0 and no VPN is created.
        vpnList = this.optJsonArray(profileForPolicy, "VpnList", new JSONArray());
        vpnManager = LicenseInfo.getInstance();
        // Defaults to true when the profile leaves out the flag.
        this.passwordPromptEnabled = this.optBoolean(profileForPolicy, "passwordPromptEnabled", true);
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> localResult = new ArrayList<>();
        SummaryItem policy = new SummaryItem("VPN Policy",String.valueOf(vpnList.length()));
        localResult.add(policy);
        return localResult;
    }

    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug("VpnPolicy", "install");

        if(DeviceCapabilities.isKnoxSupported()) {
            try{
                // The preference holds one JSON object shared by several keys, so it is read, only
                // "vpnPolicyPrompt" is changed and the whole object is written back. A corrupt
                // stored value makes the JSONObject constructor throw; the empty catch then skips
                // the update and install continues.
                JSONObject disablePromptJson = new JSONObject(PreferenceStore.getInstance(context).getString("passwordPromptEnabled",new JSONObject().toString()));
                disablePromptJson.put("vpnPolicyPrompt",this.passwordPromptEnabled);
                PreferenceStore.getInstance(context).putString("passwordPromptEnabled", disablePromptJson.toString());
            }catch (Exception e){}
            JSONObject passwordPolicy = MdmUtil.getPasswordPolicy();
            // VPN changes need license status 1 or a non-null password policy; otherwise install
            // only records the prompt flag.
            if(LicenseInfo.getInstance().getLicenseStatus() == 1 || passwordPolicy != null) {
                try {
                    ConfigFetcher configFetcher = new ConfigFetcher();
                    JSONObject payload = configFetcher.fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.vpn");
                    if (payload != null) {
                        ArrayList<String> vpnNames = AfwUtil.jsonArrayToList(this.vpnList);
                        JSONArray vpnArray = MdmUtil.getJsonArray(payload, "VpnList", null);
                        if (vpnArray != null && vpnNames != null) {
                            // Remove previously installed VPNs that are no longer in the policy
                            for (int i = 0; i < vpnArray.length(); i++) {
                                // Matching is by substring: a stored VPN is kept when its JSON
                                // text appears anywhere in the text of vpnNames, and removed
                                // otherwise.
                                if (!vpnNames.toString().contains(vpnArray.get(i).toString()))
                                    vpnManager.removeVpn(vpnArray.getJSONObject(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logError("VpnPolicy", "exception remove vpn :", e);
                }
                try {
                    // Every VPN in the new list is created, including those kept above; the loop
                    // stops at the first entry that throws.
                    for (int i = 0; i < this.vpnList.length(); i++) {
                        JSONObject vpn = this.vpnList.getJSONObject(i);
                        vpnManager.createVpn(vpn);
                    }
                } catch (Exception e) {
                    LogUtil.logError("VpnPolicy", "exception create vpn :", e);
                }
            }
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.vpn", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("VpnPolicy", "remove");
        // Without Knox, only the stored payload is deleted.
        if(DeviceCapabilities.isKnoxSupported()) {
            try {
                for(int i = 0; i< this.vpnList.length();i++) {
                    JSONObject vpn = this.vpnList.getJSONObject(i);
                    if(vpn != null) {
                        vpnManager.removeVpn(vpn);
                    }
                }
                // The prompt flag is set to false rather than deleted, and the other keys in the
                // shared object stay as they were.
                JSONObject disablePromptJson = new JSONObject(PreferenceStore.getInstance(context).getString("passwordPromptEnabled",new JSONObject().toString()));
                disablePromptJson.put("vpnPolicyPrompt",false);
                PreferenceStore.getInstance(context).putString("passwordPromptEnabled", disablePromptJson.toString());
            } catch (Exception exp) {
                LogUtil.logWarning("VpnPolicy", "remove ", exp);
            }
        }
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

}
