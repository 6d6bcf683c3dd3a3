/*
 * Turns a WifiProfile into system Wi-Fi state and removes it again. On Android Q and later, when
 * the app is not device owner, createWifiNetwork hands the system a WifiNetworkSuggestion;
 * otherwise it fills a WifiConfiguration by encryption type ("0" open, "1" WEP, "2" WPA-PSK, "7"
 * EAP) and adds it through WifiManager. EAP settings come from buildEnterpriseConfig, which looks
 * certificates up by name in a certificate policy fetched through ConfigFetcher; below API 18,
 * saveEapConfig sets them by reflection and adds its own network. removeWifiNetwork drops matching
 * suggestions on R and later for non-device-owners, and otherwise finds the saved network by
 * quoted SSID and removes it.
 */
package wifi;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import app.devicemanager.ParcelableItem;
import app.logging.LogUtil;
import app.policy.ConfigFetcher;
import app.util.MdmUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method reads WifiManager from the held context at call time, so no Wi-Fi state is
 * cached between calls.
 */
public class WifiConfigManager {


    /**
     * Used to fetch the Wi-Fi system service and passed to MdmUtil.isDeviceOwner to choose between
     * the suggestion and configuration paths.
     */
    public Context context;
    public WifiConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null below Q or when any step throws, for instance a null encryptionType or a
     * failure inside buildEnterpriseConfig. Only types "2" and "7" add security; any other type
     * yields a suggestion carrying only the SSID.
     */
    public WifiNetworkSuggestion buildNetworkSuggestion(WifiProfile profile){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {

                WifiNetworkSuggestion.Builder networkSuggestionBuilder = new WifiNetworkSuggestion.Builder();
                networkSuggestionBuilder.setSsid(profile.ssid);

                if (profile.encryptionType.equalsIgnoreCase("2")) {
                    networkSuggestionBuilder.setWpa2Passphrase(profile.encryptionKey);
                } else if (profile.encryptionType.equalsIgnoreCase("7")) {
                    networkSuggestionBuilder.setWpa2EnterpriseConfig(buildEnterpriseConfig(profile));
                }
                LogUtil.logDebug("WifiConfigManager","buildNetworkSuggestion "+profile.ssid+" success");
                return networkSuggestionBuilder.build();
            } catch (Exception e){
                LogUtil.logError("WifiConfigManager","buildNetworkSuggestion exception: ",e);
                return null;
            }
        }
        return null;
    }

    public Boolean createWifiNetwork(WifiProfile profile) {
        LogUtil.logDebug("WifiConfigManager","createWifiNetwork");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MdmUtil.isDeviceOwner(context) ) {
            // Checked here because buildNetworkSuggestion would otherwise turn a WEP profile into
            // a suggestion with no security.
            if(profile.encryptionType.equalsIgnoreCase("1")){
                // WEP networks are not handled as suggestions
                return false;
            }
            WifiNetworkSuggestion suggestion = buildNetworkSuggestion(profile);
            if (suggestion == null) {
                // The suggestion could not be built, so nothing is handed to the system.
                return false;
            }
            int status = wifiManager.addNetworkSuggestions(Collections.singletonList(suggestion));
            LogUtil.logDebug("WifiConfigManager","createWifiNetwork: Suggestion status : "+status);

            // A duplicate counts as success, so applying the same profile twice still reports
            // true.
            if ((status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) || (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE)) {
                // Suggestion added successfully
                return true;
            }

            return false;
        }

        // Reached below Q, or on Q and later when the app is device owner.
        WifiConfiguration wifiConfig = new WifiConfiguration();

        int encryptkeyLength = profile.encryptionKey == null ? 0 : profile.encryptionKey.length();
        // WifiConfiguration expects a quoted SSID, e.g. Office becomes "Office" with the quote
        // marks included.
        wifiConfig.SSID = "\"".concat(profile.ssid).concat("\"");
        // Always true on this path, so the device probes for the network even if it does not
        // broadcast; profile.hidden is not read here.
        wifiConfig.hiddenSSID = true;

        if (profile.encryptionType.equalsIgnoreCase("0")) {
            // Open network
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        if (profile.encryptionType.equalsIgnoreCase("1")) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

            // A null or empty key leaves wepKeys[0] unset.
            if (encryptkeyLength != 0) {
                // A 10-, 26- or 58-character all-hex key is stored raw as a hex key; any other key
                // is wrapped in quotes as ASCII, e.g. abcde becomes "abcde".
                if ((encryptkeyLength == 10 || encryptkeyLength == 26 || encryptkeyLength == 58) && profile.encryptionKey.matches("[0-9A-Fa-f]*")) {
                    // HexKey
                    wifiConfig.wepKeys[0] = profile.encryptionKey;
                } else {
                    // ASCIIKey
                    wifiConfig.wepKeys[0] = (new StringBuilder()).append('"').append(profile.encryptionKey).append('"').toString();

                }
            }
        }

        if (profile.encryptionType.equalsIgnoreCase("2")) {
            Log.d("Acmewifi", "createWifiNetwork begin psk");
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (encryptkeyLength != 0) {
                // Exactly 64 hex digits are stored raw; any other key, e.g. a 12-character
                // passphrase, is quoted so the system treats it as a passphrase.
                if (profile.encryptionKey.matches("[0-9A-Fa-f]{64}")) {
                    // HexKey
                    wifiConfig.preSharedKey = profile.encryptionKey;
                } else {
                    // ASCIIKey
                    wifiConfig.preSharedKey = (new StringBuilder()).append('"').append(profile.encryptionKey).append('"').toString();
                }
            }
        }

        if (profile.encryptionType.equalsIgnoreCase("7")) {
            LogUtil.logDebug("WifiConfigManager","eap");
            try {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                // Below API 18 saveEapConfig adds a separate network of its own; this wifiConfig,
                // holding only the key management bits, is still added below as well.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    saveEapConfig(profile);
                }
                else{
                    wifiConfig.enterpriseConfig=buildEnterpriseConfig(profile);
                }
            }
            catch (Exception exception){
                // After a failure the key management stays set without an enterprise config, and
                // the network is still added below.
                LogUtil.logError("WifiConfigManager","exception eap: ",exception);
            }
        }
        LogUtil.logDebug("AcmeWifi", "createWifiNetwork added");
        // Wi-Fi is switched on before the network is added.
        wifiManager.setWifiEnabled(true);
        int netId = wifiManager.addNetwork(wifiConfig);
        // Persists the configured networks after the add.
        wifiManager.saveConfiguration();

        if (netId != -1) {
            LogUtil.logDebug("WifiConfigManager","WIFI WIFI saving network id " + netId);
        }
        // addNetwork yields -1 when the system rejects the configuration.
        return netId != -1;
    }

    /**
     * setEapMethod gets profile.eapMethod unchanged, so the profile must hold
     * WifiEnterpriseConfig.Eap values. A Base64 decoding error is not a CertificateException, so
     * it leaves this method and reaches the caller.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WifiEnterpriseConfig buildEnterpriseConfig(WifiProfile profile){
        LogUtil.logDebug("WifiConfigManager","processEAPWifi: ");
        WifiEnterpriseConfig wifiEnterpriseConfig = new WifiEnterpriseConfig();
        int eapMethod = profile.eapMethod;
        wifiEnterpriseConfig.setEapMethod(eapMethod);
        switch (eapMethod){
            case WifiEnterpriseConfig.Eap.PEAP:
                // Only 4, 3 and 0 are mapped for PEAP; any other value, such as 1, leaves phase 2
                // at its default.
                switch (profile.phase2Method) {
                    case 4:
                        wifiEnterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    case 3:
                        wifiEnterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    case 0:
                        wifiEnterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
                        break;
                }
                break;
            case WifiEnterpriseConfig.Eap.TLS:
                LogUtil.logDebug("WifiConfigManager","configureWiFiTLS");
                ConfigFetcher configFetcher = new ConfigFetcher();
                JSONObject bundle = configFetcher.fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.certificate");
                // If the policy has no CertificateList, certs is null and getCertificateInfo
                // returns null for both lookups.
                JSONArray certs = MdmUtil.getJsonArray(bundle, "CertificateList", null);
                ParcelableItem parcelableItemCA = getCertificateInfo(certs, profile.caCertName);
                ParcelableItem parcelableItemUser = getCertificateInfo(certs, profile.userCertName);
                // Both the CA and the user certificate must be found; otherwise TLS gets no
                // certificates here.
                if(parcelableItemCA != null && parcelableItemUser != null)
                {
                    try {

                        X509Certificate cacert = decodeCaCertificate(parcelableItemCA);
                        // The user entry's packageName is read as Base64 PKCS#12 bytes and its
                        // iconPath as the keystore password.
                        CertificateKeyPair certKey = parseP12Certificate(new ByteArrayInputStream(
                                Base64.decode(parcelableItemUser.packageName, Base64.DEFAULT)), parcelableItemUser.iconPath.toCharArray());
                        // parseP12Certificate returns null on any error, in which case nothing
                        // from this block is set.
                        if (cacert != null && certKey != null) {
                            wifiEnterpriseConfig.setCaCertificate(cacert);
                            wifiEnterpriseConfig.setClientKeyEntry(certKey.privateKey, certKey.certificate);
                            // The switch below sets the identity again for TLS, along with the
                            // anonymous identity.
                            wifiEnterpriseConfig.setIdentity(profile.identity);
                        }
                    } catch (CertificateException e) {
                        Log.d("WifiConfigManager", "processEAPWifi:CertificateException ", e);
                    }
                }
                break;
            default:
                // Other methods, such as TTLS, get the phase 2 number passed through unchanged.
                wifiEnterpriseConfig.setPhase2Method(profile.phase2Method);
                break;
        }

        // PEAP and TTLS check the authentication server against the CA certificate the profile
        // names, looked up in the same certificate payload as for TLS.
        if (eapMethod == WifiEnterpriseConfig.Eap.PEAP || eapMethod == WifiEnterpriseConfig.Eap.TTLS) {
            // The certificate policy is fetched again here rather than reusing the TLS lookup.
            JSONArray certs = MdmUtil.getJsonArray(new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.certificate"), "CertificateList", null);
            ParcelableItem parcelableItemCA = getCertificateInfo(certs, profile.caCertName);
            if (parcelableItemCA != null) {
                try {
                    // A certificate that fails to parse is logged below and the config keeps no CA
                    // certificate.
                    wifiEnterpriseConfig.setCaCertificate(decodeCaCertificate(parcelableItemCA));
                } catch (CertificateException e) {
                    Log.d("WifiConfigManager", "processEAPWifi:CertificateException ", e);
                }
            }
        }

        switch (profile.eapMethod) {
            case WifiEnterpriseConfig.Eap.SIM:
            case WifiEnterpriseConfig.Eap.AKA:
            case WifiEnterpriseConfig.Eap.AKA_PRIME:
                // SIM, AKA and AKA' get empty identity and anonymous identity.
                wifiEnterpriseConfig.setIdentity("");
                wifiEnterpriseConfig.setAnonymousIdentity("");
                break;
            case WifiEnterpriseConfig.Eap.PWD:
                // PWD keeps the user identity but clears the anonymous identity.
                wifiEnterpriseConfig.setIdentity(profile.identity);
                wifiEnterpriseConfig.setAnonymousIdentity("");

                break;
            default:
                wifiEnterpriseConfig.setIdentity(profile.identity);
                wifiEnterpriseConfig.setAnonymousIdentity(profile.anonymousIdentity);
                break;
        }

        // Set for every method, including TLS and SIM.
        wifiEnterpriseConfig.setPassword(profile.password);

        return wifiEnterpriseConfig;

    }

    /** Decodes a CA certificate entry, which holds Base64 X.509 data. */
    private static X509Certificate decodeCaCertificate(ParcelableItem caItem) throws CertificateException {
        // The certificate text is Base64-decoded first, and the parsed result is cast to
        // X509Certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                Base64.decode(caItem.packageName, Base64.DEFAULT)));
    }

    /**
     * Builds and adds its own WifiConfiguration and never touches the one createWifiNetwork holds.
     * The EAP fields are set by reflection on public WifiConfiguration members, either through an
     * EnterpriseField object's setValue or by assigning the field directly.
     */
    public void saveEapConfig(WifiProfile info){

        Log.d("Acmewifi", "insideee saveEapConfig ");

        WifiConfiguration wifiConfig = new WifiConfiguration();

        wifiConfig.SSID = ("\""+info.ssid+"\"");
        Log.d("Acmewifi","ssid"+ wifiConfig.SSID);
        int eapMethodIndex = info.eapMethod;
        String eapMethod = "None";
        // Index to name, e.g. 2 gives "TTLS"; any index outside 0 to 6 leaves "None".
        switch (eapMethodIndex){
            case 0:
                eapMethod="PEAP";
                break;
            case 1:
                eapMethod="TLS";
                break;
            case 2:
                eapMethod="TTLS";
                break;
            case 3:
                eapMethod="PWD";
                break;
            case 4:
                eapMethod="SIM";
                break;
            case 5:
                eapMethod="AKA";
                break;
            case 6:
                eapMethod="AKAPRIME";
                break;

        }

        int phase2MethodIndex = info.phase2Method;
        String phase2Method = "None";
        // Indexes 1 to 4 map to names; 0 or any other value leaves "None".
        switch (phase2MethodIndex){
            case 1:
                phase2Method="PAP";
                break;
            case 2:
                phase2Method="MSCHAP";
                break;
            case 3:
                phase2Method="MSCHAPV2";
                break;
            case 4:
                phase2Method="GTC";
                break;

        }

        wifiConfig.priority = 40;
        wifiConfig.hiddenSSID = info.hidden ;
        wifiConfig.allowedKeyManagement.clear();

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        Log.d("Acmewifi","Reflection magic here too, need access to non-public APIs");
        try {
            // When the nested EnterpriseField class exists, each EAP field holds an object whose
            // setValue takes the string; when it is absent, the fields are assigned directly.
            Class[] wcClasses = WifiConfiguration.class.getClasses();
            Class wcEnterpriseField = null;
            for (Class wcClass : wcClasses)
            {
                if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {

                    wcEnterpriseField = wcClass;
                    break;
                }
            }
            boolean noEnterpriseFieldType = false;
            if (wcEnterpriseField == null) {
                noEnterpriseFieldType = true;
            }
            // getFields returns public fields only; any name not found leaves its Field null and
            // that value is skipped.
            Field[] wcFields = WifiConfiguration.class.getFields();
            Field wcefAnonymousId = null;
            Field wcefEap = null, wcefIdentity = null, wcefPassword = null;
            Field wcefPhase2 = null;
            for (Field wcField : wcFields) {
                if (wcField.getName().equals("anonymous_identity")) {
                    wcefAnonymousId = wcField;
                } else if (wcField.getName().equals("eap")) {
                    wcefEap = wcField;
                } else if (wcField.getName().equals("identity")) {
                    wcefIdentity = wcField;
                } else if (wcField.getName().equals("password")) {
                    wcefPassword = wcField;
                } else if (wcField.getName().equals("phase2")) {
                    wcefPhase2 = wcField;
                }
            }

            Method wcefSetValue = null;
            if (!noEnterpriseFieldType)
            {
                Method[] wcefMethods = wcEnterpriseField.getMethods();
                for (Method wcefMethod : wcefMethods) {
                    // If several methods are named setValue, the last one found is used.
                    if (wcefMethod.getName().trim().equals("setValue")) {

                        wcefSetValue = wcefMethod;
                    }
                }
            }

            Log.d("Acmewifi","Reflection magic here too,EAP Method");

            if (!noEnterpriseFieldType && wcefSetValue != null && wcefEap != null) {

                wcefSetValue.invoke(wcefEap.get(wifiConfig),eapMethod );
            }
            else if (wcefEap != null){
                wcefEap.set(wifiConfig, eapMethod);
            }

            if (!noEnterpriseFieldType && wcefPhase2 != null && wcefSetValue != null) {

                wcefSetValue.invoke(wcefPhase2.get(wifiConfig),phase2Method );
            }
            else if (wcefPhase2 != null) {
                wcefPhase2.set(wifiConfig, phase2Method);
            }

            // Unlike the other fields, this one is used without a null check, so if it is absent
            // the exception is caught by the outer catch and the fields after it stay unset.
            if (!noEnterpriseFieldType && wcefSetValue != null ){

                wcefSetValue.invoke(wcefAnonymousId.get(wifiConfig), info.anonymousIdentity);

            }  else{

                wcefAnonymousId.set(wifiConfig, info.anonymousIdentity);
            }

            if (!noEnterpriseFieldType && wcefIdentity != null && wcefSetValue != null ){

                wcefSetValue.invoke(wcefIdentity.get(wifiConfig), info.identity);

            }  else if (wcefIdentity != null){

                wcefIdentity.set(wifiConfig, info.identity);
            }

            if (!noEnterpriseFieldType && wcefPassword != null && wcefSetValue != null) {

                wcefSetValue.invoke(wcefPassword.get(wifiConfig),info.password );

            }  else if (wcefPassword != null) {

                wcefPassword.set(wifiConfig, info.password);
            }

            // Kept in its own try so that missing adhoc or frequency fields only log and the EAP
            // values set above stay in place.
            try {
                Field wcAdhoc = WifiConfiguration.class.getField("adhocSSID");
                Field wcFreq = WifiConfiguration.class.getField("frequency");
                wcAdhoc.setBoolean(wifiConfig, false);
                wcFreq.setInt(wifiConfig, 2462);
            } catch (Exception ex) {
                Log.e("WifiConfigManager","processEAPWifiReflection: ",ex);

            }

        } catch (Exception e) {
            Log.e("WifiConfigManager", "processEAPWifiReflection: ",e);
            Log.d("Acmewifi","Reflection magic here too,EAP in exceppttttiiiion");
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // The network is added even when reflection failed, with only the ciphers, protocols and
        // priority set.
        int netId = wifiManager.addNetwork(wifiConfig);
        Log.d("Acmewifi", "add Network returned " + netId );
        // Passing false enables this network without disabling the other saved networks.
        Log.d("Acmewifi", "enableNetwork returned " + wifiManager.enableNetwork(netId, false));
        Log.d("Acmewifi", "Save configuration returned " + wifiManager.saveConfiguration());
    }

    /**
     * Returns the first entry whose name equals certName, or null when there is no match or certs
     * is null or malformed. A missing name reads as "", so an empty certName matches an unnamed
     * entry, and keyStore defaults to 1.
     */
    public final ParcelableItem getCertificateInfo(JSONArray certs, String certName){

        try {
            for (int j = 0; j < certs.length(); j++) {
                JSONObject certDetails = certs.getJSONObject(j);
                String name = MdmUtil.optJsonString(certDetails, "name", "");
                if (name.equals(certName)) {
                    return new ParcelableItem(MdmUtil.optJsonString(certDetails, "name", ""),
                            MdmUtil.optJsonString(certDetails, "certificate", ""),
                            MdmUtil.optJsonString(certDetails, "type", ""),
                            MdmUtil.optJsonString(certDetails, "Password", ""),
                            MdmUtil.getJsonInt(certDetails, "keyStore", 1));
                }
            }
        }catch (Exception exception){
            Log.d("WifiConfigManager","getCertificateInfo: ",exception);
        }

        return null;
    }


    /**
     * The constructor is private, so instances come only from parseP12Certificate; as an inner
     * class each one holds a reference to its WifiConfigManager.
     */
    public class CertificateKeyPair {
        public X509Certificate certificate = null;
        public PrivateKey privateKey = null;

        private CertificateKeyPair(X509Certificate certificate,
                           PrivateKey privateKey) {
            this.certificate = certificate;
            this.privateKey = privateKey;
        }
    }

    /**
     * Compares against the quoted form, e.g. Office matches "Office". Returns the first match, or
     * -1 when the list is null, ssid is empty or nothing matches.
     */
    public int getNetworkId(String ssid){
        Log.d("Acmewifi", "get networkID:" + ssid);
        WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wlist = mWifiManager.getConfiguredNetworks();
        if (wlist != null && !ssid.isEmpty()) {
            for (int i = 0; i < wlist.size(); i++) {
                Log.e("Acmewifi", "config ssid" + wlist.get(i).SSID);
                Log.e("Acmewifi", "main ssid:" + ssid);
                WifiConfiguration wifi = wlist.get(i);
                if (wifi.SSID.equals("\"" + ssid + "\"")) {
                    Log.d("Acmewifi", "equaalll:" + wifi.networkId);
                    return wifi.networkId;

                }
            }

        }
        else
            Log.d("Acmewifi", "wifii null");
        return -1;
    }

    /**
     * Loads the stream as PKCS#12 and uses the first alias with the same password for the key. Any
     * failure, including an empty keystore where nextElement throws, is logged and null is
     * returned.
     */
    public final CertificateKeyPair parseP12Certificate(InputStream p12,
                                                   char[] passWord) {
        try {

            KeyStore keystore = KeyStore.getInstance("pkcs12");
            if (keystore != null) {
                keystore.load(p12, passWord);
                String alias = keystore.aliases().nextElement();
                X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                PrivateKey privatekey = (PrivateKey) keystore.getKey( alias, passWord);
                return new CertificateKeyPair(cert, privatekey);
            }
        } catch (Exception exception) {
            Log.d("WifiConfigManager","getP12CertInfo:ex ",exception);
        }
        return null;
    }

    /**
     * Always returns true; below Q or without a WifiManager nothing is removed.
     */
    public Boolean removeNetworkSuggestion(WifiNetworkSuggestion suggestion) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiManager.removeNetworkSuggestions(Collections.singletonList(suggestion));
            }
        }
        return true;
    }

    public Boolean removeWifiNetwork(String SSID) {
        Log.d("Acmewifi", "remove policy deleteeee in removeWifiNetwork");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // On this path createWifiNetwork added a suggestion, so the suggestion is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !MdmUtil.isDeviceOwner(context)) {
            // Every suggestion whose SSID equals the argument is removed; a suggestion with a null
            // SSID never matches.
            for (WifiNetworkSuggestion suggestion : wifiManager.getNetworkSuggestions()) {
                if (SSID.equals(suggestion.getSsid())) {
                    removeNetworkSuggestion(suggestion);
                }
            }
            return true;
        }
        // If no saved network matches, networkId is -1, both calls report false, and the method
        // still returns true.
        int networkId = getNetworkId(SSID);
        Boolean disabled = wifiManager.disableNetwork(networkId);
        Boolean removed = wifiManager.removeNetwork(networkId);
        LogUtil.logDebug("WifiConfigManager","WIFI WIFI remove wifi id " + networkId + disabled + removed);
        wifiManager.saveConfiguration();
        return true;
    }

}
