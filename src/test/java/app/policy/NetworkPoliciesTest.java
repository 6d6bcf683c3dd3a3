package app.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.util.Base64;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * APN, global proxy, VPN and Wi-Fi payloads installed and removed as the server sends them. The
 * Knox SDK stand-in is present, and its licence is never active.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkPoliciesTest.SuggestionWifi.class)
public class NetworkPoliciesTest {

    /** The Knox paths run on a Samsung device (on the Knox SDK stand-in). */
    @Before
    public void samsungDevice() {
        ShadowBuild.setManufacturer("samsung");
    }

    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String APN = "com.velvivel.android.apn";
    private static final String PROXY = "com.velvivel.android.globalproxy";
    private static final String VPN = "com.velvivel.android.vpn";
    private static final String WIFI = "com.velvivel.android.wifi";

    private final Application app = RuntimeEnvironment.getApplication();
    private final EnterpriseDeviceManager knox = EnterpriseDeviceManager.getInstance(app);
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    @Test
    public void apnIsCreatedThenUpdatedByNameAndApnAndRemovalDeletesIt() throws Exception {
        send("InstallPolicy", payload(APN, COMMON, "\"name\":\"Work\",\"apn\":\"work.example\",\"user\":\"ann\",\"mcc\":\"310\",\"mnc\":\"260\""));
        ApnSettings created = onlyApn();
        assertEquals("ann", created.user);
        assertEquals("310", created.mcc);

        send("InstallPolicy", payload(APN, COMMON, "\"name\":\"Work\",\"apn\":\"work.example\",\"user\":\"bob\""));
        assertEquals(created.id, onlyApn().id);
        assertEquals("bob", onlyApn().user);
        assertEquals("310", onlyApn().mcc);

        send("RemovePolicy", payload(APN, COMMON, ""));
        assertTrue(knox.getApnSettingsPolicy().getApnList().isEmpty());
    }

    @Test
    public void globalProxyIsSetManualThenPacAndRemovalClearsIt() throws Exception {
        send("InstallPolicy", payload(PROXY, COMMON, "\"globalproxy\":{\"proxyType\":\"manual\",\"hostName\":\"proxy.example\","
                + "\"portNumber\":8080,\"exclusionList\":[\"intranet.example\"]}"));
        ProxyProperties proxy = knox.getGlobalProxy().getGlobalProxy();
        assertEquals("proxy.example", proxy.getHostname());
        assertEquals(8080, proxy.getPortNumber());
        assertEquals(Arrays.asList("intranet.example"), proxy.getExclusionList());

        send("InstallPolicy", payload(PROXY, COMMON, "\"globalproxy\":{\"proxyType\":\"automatic\",\"pacUrl\":\"http://pac.example/p.pac\"}"));
        assertEquals("http://pac.example/p.pac", knox.getGlobalProxy().getGlobalProxy().getPacFileUrl());
        assertNull(knox.getGlobalProxy().getGlobalProxy().getHostname());

        send("RemovePolicy", payload(PROXY, COMMON, ""));
        assertNull(knox.getGlobalProxy().getGlobalProxy());
    }

    @Test
    public void vpnProfilesNeedAPasswordPolicyWithTheLicenceRefusedAndRemovalRemovesThem() throws Exception {
        String vpn = payload(VPN, COMMON, "\"VpnList\":[{\"name\":\"Corp\",\"server\":\"vpn.example\",\"type\":\"ipsec\",\"userName\":\"ann\"}]");
        send("InstallPolicy", vpn);
        assertArrayEquals(new String[0], knox.getVpnPolicy().getVpnList());

        send("InstallPolicy", payload("com.apple.mobiledevice.passwordpolicy", COMMON, "\"passwordType\":3"));
        send("InstallPolicy", vpn);
        assertArrayEquals(new String[] {"Corp"}, knox.getVpnPolicy().getVpnList());

        send("RemovePolicy", payload(VPN, COMMON, ""));
        assertArrayEquals(new String[0], knox.getVpnPolicy().getVpnList());
    }

    /**
     * Without ownership (SDK 35) networks go in as suggestions and WEP is not offered; as device
     * owner open, WEP, WPA-PSK and EAP-TLS go in as configurations, EAP-TLS with the stored
     * certificate payload's CA and client key.
     */
    @Test
    public void wifiNetworksGoInAsTheOwnerStateChoosesAndRemovalRemovesThemBySsid() throws Exception {
        send("InstallPolicy", wifiPayloads());
        assertEquals(Arrays.asList("Guest", "Office"), suggestedSsids());
        send("RemovePolicy", payload(WIFI, "wifi.office", ""));
        assertEquals(Arrays.asList("Guest"), suggestedSsids());

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        send("InstallPolicy", payload("com.velvivel.android.certificate", COMMON, "\"CertificateList\":["
                + "{\"name\":\"wifi-ca\",\"certificate\":\"" + resource("ca.der") + "\"},"
                + "{\"name\":\"wifi-user\",\"certificate\":\"" + resource("user.p12") + "\",\"Password\":\"secret\"}]"));
        send("InstallPolicy", wifiPayloads() + "," + payload(WIFI, "wifi.corp", wifiKeys("Corp", "7",
                ",\"eapClientConfiguration\":{\"eapMethod\":" + WifiEnterpriseConfig.Eap.TLS + ",\"phase2\":0,\"userName\":\"ann\","
                + "\"password\":\"\",\"anonymousId\":\"\",\"caCertName\":\"wifi-ca\",\"userCertName\":\"wifi-user\"}")));
        Map<String, WifiConfiguration> networks = configured();
        assertEquals(4, networks.size());
        assertTrue(networks.get("\"Guest\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"lab-key\"", networks.get("\"Lab\"").wepKeys[0]);
        assertEquals("\"office-pass\"", networks.get("\"Office\"").preSharedKey);
        WifiEnterpriseConfig eap = networks.get("\"Corp\"").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/wifi/ca.der")),
                eap.getCaCertificate());
        assertNotNull(eap.getClientCertificate());
        assertEquals("ann", eap.getIdentity());

        send("RemovePolicy", payload(WIFI, "wifi.corp", ""));
        assertEquals(3, configured().size());
        assertNull(configured().get("\"Corp\""));
        assertNull(new ConfigFetcher().fetchPolicy("wifi.corp", WIFI));
    }

    /** Rules the jobs rest on: same proxy config not re-applied, stale VPNs dropped, Wi-Fi removal while on another network. */
    @Test
    public void networkRulesAcrossPayloads() throws Exception {
        String proxy = payload(PROXY, COMMON, "\"globalproxy\":{\"proxyType\":\"manual\",\"hostName\":\"proxy.example\",\"portNumber\":3128}");
        send("InstallPolicy", proxy);
        knox.getGlobalProxy().setGlobalProxy(null);
        send("InstallPolicy", proxy);
        assertNull(knox.getGlobalProxy().getGlobalProxy());

        send("InstallPolicy", payload("com.apple.mobiledevice.passwordpolicy", COMMON, "\"passwordType\":3"));
        send("InstallPolicy", payload(VPN, COMMON, "\"VpnList\":[{\"name\":\"Corp\"},{\"name\":\"Lab\"}]"));
        send("InstallPolicy", payload(VPN, COMMON, "\"VpnList\":[{\"name\":\"Corp\"}]"));
        assertArrayEquals(new String[] {"Corp"}, knox.getVpnPolicy().getVpnList());

        send("InstallPolicy", wifiPayloads());
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setSSID("Guest");
        send("RemovePolicy", payload(WIFI, "wifi.office", ""));
        assertEquals(Arrays.asList("Guest"), suggestedSsids());
    }

    /** Open, WEP and WPA-PSK networks, one payload each, as one profile. */
    private static String wifiPayloads() {
        return payload(WIFI, "wifi.guest", wifiKeys("Guest", "0", ""))
                + "," + payload(WIFI, "wifi.lab", wifiKeys("Lab", "1", ",\"encryptionKey\":\"lab-key\""))
                + "," + payload(WIFI, "wifi.office", wifiKeys("Office", "2", ",\"encryptionKey\":\"office-pass\""));
    }

    private static String wifiKeys(String ssid, String type, String more) {
        return "\"SSID\":\"" + ssid + "\",\"encryptionType\":\"" + type + "\",\"autoJoin\":true,\"isHidden\":false" + more;
    }

    public static String payload(String type, String identifier, String keys) {
        return "{\"PayloadType\":\"" + type + "\",\"PayloadIdentifier\":\"" + identifier + "\"" + (keys.isEmpty() ? "" : "," + keys) + "}";
    }

    /** Sends these payloads to the test's application as the server does, and expects them acknowledged. */
    public static void send(String requestType, String payloads) throws Exception {
        DeviceCommand command = new DeviceCommand(new JSONObject("{\"CommandUUID\":\"c-1\",\"RequestType\":\""
                + requestType + "\",\"CommandData\":{\"PayloadContent\":[" + payloads + "]}}"));
        assertTrue(new CommandDispatcher(RuntimeEnvironment.getApplication()).dispatch(command));
        assertEquals("Acknowledged", command.buildResponse().getString("Status"));
    }

    private ApnSettings onlyApn() {
        List<ApnSettings> apns = knox.getApnSettingsPolicy().getApnList();
        assertEquals(1, apns.size());
        assertEquals("Work", apns.get(0).name);
        assertEquals("work.example", apns.get(0).apn);
        return apns.get(0);
    }

    private List<String> suggestedSsids() {
        List<String> ssids = new ArrayList<>();
        for (WifiNetworkSuggestion suggestion : wifi.getNetworkSuggestions()) {
            ssids.add(suggestion.getSsid());
        }
        return ssids;
    }

    private Map<String, WifiConfiguration> configured() {
        Map<String, WifiConfiguration> bySsid = new HashMap<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            bySsid.put(network.SSID, network);
        }
        return bySsid;
    }

    private String resource(String name) throws Exception {
        return Base64.encodeToString(getClass().getResourceAsStream("/wifi/" + name).readAllBytes(), Base64.NO_WRAP);
    }

    /** Suggestions kept as the platform keeps them: Robolectric's shadow keeps only the last list and cannot remove. */
    @Implements(WifiManager.class)
    public static class SuggestionWifi extends ShadowWifiManager {
        private final List<WifiNetworkSuggestion> suggestions = new ArrayList<>();

        @Implementation
        protected int addNetworkSuggestions(List<WifiNetworkSuggestion> added) {
            suggestions.removeAll(added);
            suggestions.addAll(added);
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }

        @Implementation
        protected int removeNetworkSuggestions(List<WifiNetworkSuggestion> removed) {
            suggestions.removeAll(removed);
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }

        @Implementation
        protected List<WifiNetworkSuggestion> getNetworkSuggestions() {
            return new ArrayList<>(suggestions);
        }
    }
}
