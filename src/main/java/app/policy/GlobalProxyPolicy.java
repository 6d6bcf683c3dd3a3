/*
 * Applies a device-wide proxy through the Knox GlobalProxy interface, but only when Knox is
 * supported at API level 17 or higher. The constructor keeps the "globalproxy" object from the
 * profile. install compares it, as JSON text, with the copy stored under the common configuration,
 * and calls applyProxySettings only when they differ. applyProxySettings copies the JSON fields
 * into the public fields, builds ProxyProperties for a manual or automatic proxy and passes them
 * to setProxy, which remove also calls with null to clear the proxy.
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.uem.androidtv.R;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;

import app.util.MdmUtil;
import app.logging.LogUtil;
import core.platform.common.util.DeviceCapabilities;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalProxyPolicy extends BasePasscodePolicy {
    public JSONObject globalProxyConfig;
    public Context context = VelvivelApplication.appContext;

    public GlobalProxyPolicy(JSONObject profileForPolicy) {
        super(profileForPolicy);
        try {
            // getJSONObject throws when the key is absent, leaving globalProxyConfig null; install
            // then fails inside its try block and only logs the error.
            globalProxyConfig = profileForPolicy.getJSONObject("globalproxy");
        } catch (Exception exp) {
            LogUtil.logError("GlobalProxyPolicy", "Exception in getting global proxy", exp);
        }
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> localResult = new ArrayList<>();
        // Uses the same Knox check as install, so the proxy item appears only on devices where
        // install can act; its value is left empty.
        if (DeviceCapabilities.isKnoxSupported() && EnterpriseDeviceManager.getAPILevel() >= 17) {
            localResult.add(new SummaryItem(context.getResources().getString(R.string.key_global_proxy), ""));
        }
        return localResult;
    }

    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug("GlobalProxyPolicy", "install");
            if(DeviceCapabilities.isKnoxSupported() && EnterpriseDeviceManager.getAPILevel() >= 17) {
                try {
                    ConfigFetcher configFetcher = new ConfigFetcher();
                    JSONObject payload = configFetcher.fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.globalproxy");
                    // Starts as an empty object so that, when nothing is stored, any non-empty
                    // config compares as different to "{}" and is applied.
                    JSONObject savedProxyConfig = new JSONObject();
                    if (payload != null) {
                        // Throws when the stored payload has no "globalproxy" key; the catch below
                        // logs it and nothing is applied.
                        savedProxyConfig = payload.getJSONObject("globalproxy");
                    }
                    // Only reapply when the stored configuration differs
                    if (savedProxyConfig != null && !globalProxyConfig.toString().equals(savedProxyConfig.toString())){
                        applyProxySettings(globalProxyConfig);
                    }
                }
                catch (Exception e) {
                    LogUtil.logError("GlobalProxyPolicy", "exception:", e);
                }
            }

    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.globalproxy", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("GlobalProxyPolicy", "removePolicy: ");
        // The stored payload is deleted even without Knox; only the proxy reset depends on the
        // Knox check.
        deletePayload();
        if(DeviceCapabilities.isKnoxSupported() && EnterpriseDeviceManager.getAPILevel() >= 17) {
            setProxy(null);
        }
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * Missing strings default to empty, a missing port to -1 and a missing exclusion list to null,
     * and the checks below treat exactly these defaults as "not set".
     */
    public final void applyProxySettings(JSONObject policy) {
        this.proxyType = MdmUtil.optJsonString(policy, "proxyType", "");
        this.hostName = MdmUtil.optJsonString(policy, "hostName", "");
        this.portNumber = this.optInt(policy, "portNumber", -1);
        this.userName = MdmUtil.optJsonString(policy, "userName", "");
        this.password = MdmUtil.optJsonString(policy, "password", "");
        this.pacUrl = MdmUtil.optJsonString(policy, "pacUrl", "");
        this.exclusionList = this.optJsonArray(policy, "exclusionList", null);
        try {
            ProxyProperties proxy = new ProxyProperties();

            // For "manual", each setting is added only when present, so hostName "proxy" with no
            // portNumber gives properties with a host and no port. Credentials need Knox API 20
            // and both a user name and a password.
            if(this.proxyType.equals("manual")) {
                if(!this.hostName.isEmpty())
                    proxy.setHostname(this.hostName);

                if(this.portNumber != -1)
                    proxy.setPortNumber(this.portNumber);

                if(EnterpriseDeviceManager.getAPILevel() >= 20 && !this.userName.isEmpty() && !this.password.isEmpty())
                    proxy.setAuthConfigList(Arrays.asList(new AuthConfig(this.userName, this.password)));

                if(this.exclusionList != null && this.exclusionList.length() != 0)
                {
                    ArrayList<String> excludedHosts = new ArrayList<>();
                    for (int i = 0; i < exclusionList.length(); i++){
                        excludedHosts.add(exclusionList.getString(i));
                    }
                    proxy.setExclusionList(excludedHosts);
                }
            } else if(EnterpriseDeviceManager.getAPILevel() >= 20 && this.proxyType.equals("automatic")){
                proxy.setPacFileUrl(this.pacUrl);
            }

            setProxy(proxy);
        } catch (Exception e) {
            LogUtil.logError("GlobalProxyPolicy", "exception:", e);
        }
    }
    
    public final void setProxy(ProxyProperties proxy) {
        Log.e("GlobalProxyPolicy", "set proxy");
        GlobalProxy kproxy = EnterpriseDeviceManager.getInstance(this.context).getGlobalProxy();
        // A null argument clears the global proxy. For a non-null one, a return value of 1 from
        // setGlobalProxy counts as success; any other value is only logged.
        if(proxy != null)
        {
            if(kproxy.setGlobalProxy(proxy) == 1)
            {
                LogUtil.logDebug("GlobalProxyPolicy", "proxy configured successfully");
            }
            else
            {
                LogUtil.logDebug("GlobalProxyPolicy", "proxy configuration failed");
            }
        } else {
            kproxy.setGlobalProxy(null);
        }
    }

    /**
     * Filled by applyProxySettings from the policy JSON, and within this class read only by that
     * method.
     */
    public String proxyType;
    public String hostName;
    public int portNumber;
    public String userName;
    public String password;
    public String pacUrl;
    /**
     * applyProxySettings replaces this empty array, and sets it to null when the policy has no
     * exclusionList.
     */
    public JSONArray exclusionList = new JSONArray();
}
