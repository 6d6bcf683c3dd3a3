package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.ServerCommandsTest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import wifi.WifiConfigManager;
import wifi.WifiProfile;

/**
 * APN, global proxy, VPN and Wi-Fi payloads installed and removed as the server sends them, on a
 * Samsung device whose Knox licence is not active: Knox refuses its part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkPoliciesTest.SuggestionWifi.class)
public class NetworkPoliciesTest {

    /** The Knox paths run on a Samsung device (on the Knox SDK stand-in); the Knox policies come through sync. */
    @Before
    public void samsungDevice() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        server = ServerCommandsTest.serve(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String APN = "com.velvivel.android.apn";
    private static final String PROXY = "com.velvivel.android.globalproxy";
    private static final String VPN = "com.velvivel.android.vpn";
    private static final String WIFI = "com.velvivel.android.wifi";
    private static final String PASSCODE = "com.apple.mobiledevice.passwordpolicy";

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private MdmServer server;

    @Test
    public void apnIsRefusedByKnoxWhileItsPayloadIsStoredAndRemoved() throws Exception {
        assertEquals("Acknowledged", sync("c-1", "InstallPolicy", payload(APN, COMMON, "\"name\":\"Work\",\"apn\":\"work.example\"")));
        assertEquals(1, refusals("ApnPolicy"));
        assertNotNull(new ConfigFetcher().fetchPolicy(COMMON, APN));

        assertEquals("Acknowledged", sync("c-2", "RemovePolicy", payload(APN, COMMON, "")));
        assertEquals(2, refusals("ApnPolicy"));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, APN));
    }

    /** The same configuration is not sent to Knox again; the removal lets Knox's refusal through. */
    @Test
    public void globalProxyIsRefusedByKnoxAndItsRemovalIsAnsweredWithAnError() throws Exception {
        String proxy = payload(PROXY, COMMON, "\"globalproxy\":{\"proxyType\":\"manual\",\"hostName\":\"proxy.example\",\"portNumber\":8080}");
        assertEquals("Acknowledged", sync("c-1", "InstallPolicy", proxy));
        assertEquals(1, refusals("GlobalProxyPolicy"));
        assertEquals("Acknowledged", sync("c-2", "InstallPolicy", proxy));
        assertEquals(1, refusals("GlobalProxyPolicy"));

        assertEquals("Error", sync("c-3", "RemovePolicy", payload(PROXY, COMMON, "")));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, PROXY));
    }

    /** Knox is asked only with a password policy in force (the licence is not active); a stale profile is removed first. */
    @Test
    public void vpnProfilesReachKnoxOnlyWithAPasswordPolicyAndAreRefused() throws Exception {
        String corp = "{\"name\":\"Corp\",\"server\":\"vpn.example\",\"type\":\"ipsec\",\"userName\":\"ann\"}";
        String both = payload(VPN, COMMON, "\"VpnList\":[" + corp + ",{\"name\":\"Lab\"}]");
        assertEquals("Acknowledged", sync("c-1", "InstallPolicy", both));
        assertEquals(0, refusals("VpnPolicy"));

        sync("c-2", "InstallPolicy", payload(PASSCODE, COMMON, "\"passwordType\":3") + "," + both);
        assertEquals(1, refusals("VpnPolicy"));
        assertEquals("Acknowledged", sync("c-3", "InstallPolicy", payload(VPN, COMMON, "\"VpnList\":[" + corp + "]")));
        assertEquals(3, refusals("VpnPolicy"));

        assertEquals("Acknowledged", sync("c-4", "RemovePolicy", payload(VPN, COMMON, "")));
        assertEquals(4, refusals("VpnPolicy"));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, VPN));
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

    /** Rule the jobs rest on: a Wi-Fi removal while on another network. */
    @Test
    public void networkRulesAcrossPayloads() throws Exception {
        send("InstallPolicy", wifiPayloads());
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setSSID("Guest");
        send("RemovePolicy", payload(WIFI, "wifi.office", ""));
        assertEquals(Arrays.asList("Guest"), suggestedSsids());
    }

    /**
     * A network the system does not take is not reported as added: without ownership a suggestion
     * that cannot be built, as owner a configuration that addNetwork rejects. As owner a PEAP
     * network checks the server against the CA certificate its payload names.
     */
    @Test
    public void wifiNetworksTheSystemRefusesAreNotReportedAddedAndPeapChecksTheServerCa() throws Exception {
        WifiConfigManager manager = new WifiConfigManager(app);
        String peap = wifiKeys("Corp", "7", ",\"eapClientConfiguration\":{\"eapMethod\":" + WifiEnterpriseConfig.Eap.PEAP
                + ",\"phase2\":3,\"userName\":\"ann\",\"password\":\"pw\",\"anonymousId\":\"\",\"caCertName\":\"wifi-ca\",\"userCertName\":\"\"}");
        assertFalse(manager.createWifiNetwork(new WifiProfile(new JSONObject("{" + peap + "}"))));
        assertTrue(wifi.getNetworkSuggestions().isEmpty());

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        send("InstallPolicy", payload("com.velvivel.android.certificate", COMMON,
                "\"CertificateList\":[{\"name\":\"wifi-ca\",\"certificate\":\"" + resource("ca.der") + "\"}]"));
        send("InstallPolicy", payload(WIFI, "wifi.corp", peap));
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/wifi/ca.der")),
                configured().get("\"Corp\"").enterpriseConfig.getCaCertificate());

        shadowOf(wifi).setAddNetworkFailure();
        assertFalse(manager.createWifiNetwork(new WifiProfile(new JSONObject("{" + wifiKeys("Lab", "2", ",\"encryptionKey\":\"lab-pass\"") + "}"))));
    }

    /** A Wi-Fi payload without its encryption type and a VPN payload without its list still have a summary. */
    @Test
    public void payloadsWithoutTheirTypeOrListHaveASummary() throws Exception {
        assertEquals(1, new WifiPolicy(new JSONObject(payload(WIFI, "wifi.guest", "\"SSID\":\"Guest\""))).getSummary().size());
        assertEquals("0", new VpnPolicy(new JSONObject(payload(VPN, COMMON, ""))).getSummary().get(0).value);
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

    /** The answer the server received for these payloads, sent through its queue and the app's sync. */
    private String sync(String uuid, String requestType, String payloads) throws Exception {
        return ServerCommandsTest.answer(server, uuid, requestType, "{\"PayloadContent\":[" + payloads + "]}").getString("Status");
    }

    /** How many refusals of Knox (no active licence) the policy of this log tag has logged. */
    static long refusals(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains("No active Knox licence")).count();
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
