/*
 * Installs and removes a Wi-Fi network described by a policy payload. The constructor reads SSID
 * and encryption type and decides once whether the app may configure networks directly: below
 * Android 10, or as device or profile owner. install creates the network through
 * WifiConfigManager. With that right it also stores reconnect data, and it flags the old network
 * for deletion when the device is still on an SSID that this payload replaces. remove first checks
 * the connected SSID: the active network is only flagged or queued in PreferenceStore, while any
 * other network is removed at once.
 */
package app.policy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.model.SummaryItem;
import app.mdm.core.DeviceCommand;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.logging.LogUtil;
import wifi.WifiConfigManager;
import wifi.WifiProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPolicy extends BasePasscodePolicy {

    public Context context;
    /**
     * Network description built from the whole payload; install creates the network from it and
     * remove may use its SSID.
     */
    public WifiProfile wifiConfig;
    public JSONObject config;
    public String ssid, encryptionType;
    /**
     * Defaults to false when the payload lacks the key.
     */
    public Boolean needReconnectWifi;
    public boolean canConfigureNetworks;

    public WifiPolicy(JSONObject config) {
        super(config);

        this.config = config;
        context = VelvivelApplication.appContext;

        wifiConfig = new WifiProfile(config);

        this.ssid = optString(config, "SSID", null);
        this.encryptionType = optString(config, "encryptionType", "");
        this.needReconnectWifi = optBoolean(config, "needReconnectWifi", Boolean.FALSE);

        canConfigureNetworks = false;
        // True below Android 10 (Q) whatever the ownership; from Android 10 on, only device or
        // profile owners get it.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                || MdmUtil.isDeviceOwner(context) || MdmUtil.isProfileOwner(context)) {
            canConfigureNetworks = true;
        }

    }


    /**
     * Returns the connected Wi-Fi SSID, or null when Wi-Fi is not connected or the reported SSID
     * is empty.
     */
    public static String getConnectedSsid(android.content.Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                ssid = wifiInfo.getSSID();
                Log.e("WifiPolicy", "WIFI WIFI wifi network connected to id " + wifiInfo.getNetworkId());
            }
        }
        Log.e("WifiPolicy","WIFI WIFI wifi network connected to "+ssid);
        if(ssid != null) {
            // All double quotes are removed, so "\"Home\"" becomes Home and compares equal to the
            // unquoted payload SSID.
            return ssid.replaceAll("\"","");
        }
        return ssid;
    }

    @Override
    public List<SummaryItem> getSummary(){
        List<SummaryItem> summaryList = new ArrayList<SummaryItem>();

        summaryList.add(new SummaryItem("SSID", ssid));

        // Only codes 0, 1, 2 and 7 add a Type row; any other code, including the empty default,
        // leaves just the SSID row.
        switch (encryptionType) {
            case "0":
                summaryList.add(new SummaryItem("Type", "None"));
                break;
            case "1":
                summaryList.add(new SummaryItem("Type", "WEP"));
                break;
            case "2":
                summaryList.add(new SummaryItem("Type", "WPA/WPA2 PSK"));
                break;
            case "7":
                summaryList.add(new SummaryItem("Type", "802.1x EAP"));
                break;
        }

        return summaryList;
    }

    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug("WifiPolicy", "install: ");

        Context context = VelvivelApplication.appContext;
        ConfigFetcher cf = new ConfigFetcher();
        JSONObject storedPolicy;
        String previousSSID = "";
        WifiConfigManager wifiConfigManager = new WifiConfigManager(context);

        if(canConfigureNetworks) {
            // Loads the stored payload with the same identifier to learn which SSID this install
            // replaces.
            storedPolicy = cf.fetchPolicy(payloadIdentifier, "com.velvivel.android.wifi");

            if (storedPolicy != null) {
                try {
                    // A missing or unreadable SSID leaves previousSSID empty, which skips the
                    // replacement check.
                    previousSSID = storedPolicy.getString("SSID");
                } catch (Exception e) {
                    previousSSID = "";
                }
            }

            // Example: stored Home, new Office, device connected to Home, so the flag is set with
            // wifiSSID Home. When connected to Office or any other network, nothing is stored.
            if (!previousSSID.equals("") && !previousSSID.equals(ssid)) {

                String connectedSSID = getConnectedSsid(context);

                if (connectedSSID != null && !connectedSSID.equals(ssid) && connectedSSID.equals(previousSSID)) {
                    Log.e("WifiPolicy", "WIFI WIFI install() current connected and removing network are same " + previousSSID);

                    PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                    preferenceStore.beginEdit();
                    preferenceStore.putBoolean("wifiNetworkToDelete", true);
                    preferenceStore.putString("wifiSSID", previousSSID);
                    preferenceStore.apply();

                }
            }
        }

        // Type 7 is the code that getSummary labels 802.1x EAP; the SSID is recorded before the
        // network is created.
        if (wifiConfig.encryptionType.equals("7")) {
            //save the ssid of the enterprise network to a shared preference
            PreferenceStore.getInstance().putString("managedNetworkSSID", ssid);
        }
        //create network
        wifiConfigManager.createWifiNetwork(wifiConfig);

        // connectSSID and needReconnectWifi are written only when canConfigureNetworks is true.
        if(canConfigureNetworks){
            //save data to shared preference
            PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
            preferenceStore.beginEdit();
            preferenceStore.putString("connectSSID", ssid);
            // Stores the Boolean field, which is false when the payload lacked the key.
            preferenceStore.putBoolean("needReconnectWifi",needReconnectWifi);
            preferenceStore.apply();
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.wifi",payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("WifiPolicy", "removePolicy ssid: ", ssid);
        String connectedSSID;

        connectedSSID = getConnectedSsid(context);


        // The device is on this network, so removal is not done directly. With
        // canConfigureNetworks a deletion flag is stored. Otherwise the whole payload JSON is
        // appended to suggestionsToRemove, so "[{A}]" becomes "[{A},{B}]". deletePayload is not
        // called on either path.
        if(connectedSSID != null) {
            if (connectedSSID.equals(ssid)) {

                if (canConfigureNetworks) {
                    Log.e("WifiPolicy", "WIFI WIFI removePolicy() current connected and removing network are same");

                    PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
                    preferenceStore.beginEdit();
                    preferenceStore.putBoolean("wifiNetworkToDelete", true);
                    preferenceStore.putString("wifiSSID", ssid);
                    preferenceStore.apply();

                } else {
                    try {
                        JSONArray wifiSuggestionsToRemove = new JSONArray();
                        String suggestionsToRemove = PreferenceStore.getInstance(context).getString("suggestionsToRemove", null);

                        // A missing key starts a new array. A stored value that is not valid JSON
                        // throws, is logged, and nothing gets queued.
                        if (suggestionsToRemove != null)
                            wifiSuggestionsToRemove = new JSONArray(suggestionsToRemove);

                        // The full payload object is appended, not just the SSID, so each queued
                        // entry holds the complete network description.
                        wifiSuggestionsToRemove.put(config);

                        PreferenceStore.getInstance(context).putString("suggestionsToRemove", wifiSuggestionsToRemove.toString());

                    } catch (JSONException e) {
                        LogUtil.logError("WifiPolicy", "removePolicy: ", e);
                    }
                }
            } else {
                // With configure rights the payload is deleted only if removal succeeds. Without
                // them, removal by wifiConfig.ssid is attempted and logged, and the payload is
                // kept.
                Log.e("WifiPolicy", "WIFI WIFI removePolicy() current connected and removing network are different");

                if(canConfigureNetworks){
                    removeIfKnown();
                }else {
                    WifiConfigManager wifiConfigManager = new WifiConfigManager(context);
                    LogUtil.logDebug("WifiPolicy", "wifi removed " + connectedSSID + wifiConfigManager.removeWifiNetwork(wifiConfig.ssid).booleanValue());
                }
            }
        }else{
            // Not connected to any Wi-Fi: removal is tried whatever the configure rights are.
            removeIfKnown();
        }
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType,payloadIdentifier);
    }

    /**
     * Deletes the payload only when the manager reports that the SSID was removed; otherwise the
     * payload stays stored.
     */
    public final void removeIfKnown() {
        WifiConfigManager wifiConfigManager = new WifiConfigManager(context);

        if (wifiConfigManager.removeWifiNetwork(ssid)) {
            deletePayload();
        }
    }

}
