/*
 * Holds one Wi-Fi profile parsed from a JSON object. SSID, encryption type and hidden flag are
 * read for every type, the key for types "1" and "2", and the EAP client settings for type "7".
 * The throwing getters stop at the first missing or mistyped key; the exception is logged and the
 * fields read so far keep their values while the rest stay null or 0.
 */
package wifi;

import android.util.Log;

import org.json.JSONObject;

public class WifiProfile {

    public String ssid;
    public String encryptionType;
    public String identity;
    public String password;
    public String encryptionKey;
    public int eapMethod;
    public int phase2Method;
    public String anonymousIdentity;
    public String userCertName;
    public String caCertName;
    public Boolean hidden;

    public WifiProfile(JSONObject wifiSetting){
        try {
            this.ssid = wifiSetting.getString("SSID");
            this.encryptionType = wifiSetting.getString("encryptionType");
            // The value is discarded, but a missing autoJoin key still throws and stops parsing
            // before isHidden.
            wifiSetting.getBoolean("autoJoin");
            this.hidden = wifiSetting.getBoolean("isHidden");
            // Other types, such as "0", read no key, so encryptionKey stays null.
            if (encryptionType.equals("1")) {
                this.encryptionKey = wifiSetting.getString("encryptionKey");
            } else if (encryptionType.equals("2")) {
                this.encryptionKey = wifiSetting.getString("encryptionKey");
            } else if (encryptionType.equals("7")) {

                JSONObject eapClientConfiguration = wifiSetting.getJSONObject("eapClientConfiguration");
                // WifiConfigManager passes both numbers on to the enterprise config unchanged, so
                // they must match its constants.
                this.eapMethod = eapClientConfiguration.getInt("eapMethod");
                this.phase2Method = eapClientConfiguration.getInt("phase2");
                this.identity = eapClientConfiguration.getString("userName");
                this.password = eapClientConfiguration.getString("password");
                this.anonymousIdentity = eapClientConfiguration.getString("anonymousId");
                this.caCertName = eapClientConfiguration.getString("caCertName");
                this.userCertName = eapClientConfiguration.getString("userCertName");

            }
        } catch (Exception e) {
            Log.e("WifiSettings", "WifiSettings: ",e);
        }

    }
}
