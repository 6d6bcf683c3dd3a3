/*
 * Sends InstallPolicy and RemovePolicy commands, each carrying one payload under a common
 * identifier, through the shared send helper. It reads the outcome from the shadowed
 * DevicePolicyManager, UserManager, NotificationManager and preferences. Apps are faked in
 * Robolectric's package manager, some with a launcher activity, and each one is recorded so that
 * hide checks cover every faked app. Permission grants run on their own threads and are polled;
 * the other payloads are checked as soon as send returns. Removal tests also check that
 * ConfigFetcher no longer finds the stored policy.
 */
package app.policy;

import static app.policy.NetworkPoliciesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserManager;
import android.util.Base64;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.ServerCommandsTest;
import com.velvivel.mdm.ui.CertificateActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Permission, certificate, app-list and lockdown payloads installed and removed as the server sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCaCertDevicePolicyManager.class)
public class AppPoliciesTest {
    /**
     * Identifier that every payload here is sent under, and the one ConfigFetcher looks policies
     * up by.
     */
    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String PERMISSION = "com.velvivel.mdm.app.permission";
    private static final String CERTIFICATE = "com.velvivel.android.certificate";
    private static final String BLACKLIST = "com.velvivel.mdm.blacklist";
    private static final String LOCKDOWN = "com.velvivel.android.lockdown";
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    /**
     * Packages faked by the running test. JUnit builds a new instance per test, so it starts
     * empty, and assertHidden checks all of them.
     */
    private final List<String> installed = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);
    }

    @Test
    public void permissionPayloadSetsEachGrantStateAndRemovalResetsThem() throws Exception {
        // Permission grants act only with device ownership set here.
        shadowOf(dpm).setDeviceOwner(admin);
        installApp("com.example.notes", false);
        // Grant state 1 leads to GRANTED and 2 to DENIED, as the waits below expect.
        install(payload(PERMISSION, "\"AppPermissionList\":[{\"com.example.notes\":["
                + grant(CAMERA, 1) + "," + grant(AUDIO, 2) + "]}]"));
        awaitGrantState("com.example.notes", CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        awaitGrantState("com.example.notes", AUDIO, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

        remove(PERMISSION);
        awaitGrantState("com.example.notes", CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
        awaitGrantState("com.example.notes", AUDIO, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
        // Removal also deletes the stored payload, so a later fetch finds nothing.
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, PERMISSION));
    }

    /** A package left out of the next payload goes back to default; one not installed is skipped. */
    @Test
    public void permissionRulesAcrossPayloads() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        installApp("com.example.notes", false);
        installApp("com.example.maps", false);
        install(payload(PERMISSION, "\"AppPermissionList\":[{\"com.example.notes\":[" + grant(CAMERA, 1)
                + "]},{\"com.example.maps\":[" + grant(CAMERA, 2) + "]},{\"com.example.absent\":[" + grant(CAMERA, 1) + "]}]"));
        // Waiting on the last installed app in the list lets the applying thread reach it before
        // the stored set is read.
        awaitGrantState("com.example.maps", CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
        // Only installed packages are recorded; com.example.absent is skipped.
        assertEquals(new HashSet<>(Arrays.asList("com.example.notes", "com.example.maps")),
                PreferenceStore.getInstance(app).preferences.getStringSet("permissionRestrictedAppSet", null));

        // The new payload omits maps, so its camera grant returns to default and the set shrinks
        // to notes alone.
        install(payload(PERMISSION, "\"AppPermissionList\":[{\"com.example.notes\":[" + grant(CAMERA, 1) + "]}]"));
        awaitGrantState("com.example.maps", CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, "com.example.notes", CAMERA));
        assertEquals(Collections.singleton("com.example.notes"),
                PreferenceStore.getInstance(app).preferences.getStringSet("permissionRestrictedAppSet", null));
    }

    @Test
    public void certificatePayloadInstallsItsCasDropsStaleOnesAndRemovalUninstallsThem() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // A user CA that is present before any payload arrives.
        dpm.installCaCert(admin, "user-ca".getBytes());
        // With uninstallAllUserCaCerts true, the pre-existing user CA is removed and only the two
        // listed CAs remain.
        install(payload(CERTIFICATE, "\"uninstallAllUserCaCerts\":true,\"CertificateList\":[" + cert("ca-a") + "," + cert("ca-b") + "]"));
        assertCaCerts("ca-a", "ca-b");

        // Without that flag, ca-a is still removed because it is missing from the new list; ca-c
        // is added and ca-b is kept.
        install(payload(CERTIFICATE, "\"CertificateList\":[" + cert("ca-b") + "," + cert("ca-c") + "]"));
        assertCaCerts("ca-b", "ca-c");

        remove(CERTIFICATE);
        // With no arguments, no CA may remain installed.
        assertCaCerts();
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, CERTIFICATE));
    }

    /**
     * Without ownership the user is told once per new list (no CA goes through the DPM; with the
     * Knox licence refused, the Knox path goes on only where a password policy exists); as owner the
     * restriction payload's allowConfigureCredentials=false locks credentials after the install.
     */
    @Test
    public void certificateRulesForOwnerAndUser() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String certs = payload(CERTIFICATE, "\"CertificateList\":[" + cert("ca-a") + "]");
        // The password policy goes in before the certificates so the non-owner path runs.
        install(payload("com.apple.mobiledevice.passwordpolicy", "\"passwordType\":3"));
        install(certs);
        assertCaCerts();
        // Exactly one notification, and tapping it opens CertificateActivity.
        assertEquals(1, shadowOf(notifications).size());
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CertificateActivity.class.getName(), tap.getComponent().getClassName());
        // Clearing it first means a zero count below shows that the same list posted nothing new.
        notifications.cancelAll();
        install(certs);
        assertEquals(0, shadowOf(notifications).size());

        shadowOf(dpm).setDeviceOwner(admin);
        // Ownership from here on, with a restriction payload that forbids credential setup.
        install(payload("com.velvivel.android.restriction", "\"allowConfigureCredentials\":false"));
        install(certs);
        assertCaCerts("ca-a");
        UserManager users = app.getSystemService(UserManager.class);
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS));
        remove(CERTIFICATE);
        // Removing the certificate payload lifts the credential restriction, although the
        // restriction payload stays installed.
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS));
    }

    @Test
    public void blacklistHidesTheListedAppsAndRemovalShowsThem() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        installApp("com.example.game", true);
        installApp("com.example.chat", true);
        installApp("com.example.mail", true);
        // Type 0 hides only the listed apps; mail stays visible.
        install(payload(BLACKLIST, "\"BlacklistType\":0,\"BlacklistAppIdentifiers\":[\"com.example.game\",\"com.example.chat\"]"));
        assertHidden("com.example.game", "com.example.chat");

        remove(BLACKLIST);
        // An empty argument list means every faked app is visible again.
        assertHidden();
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, BLACKLIST));
    }

    /**
     * On a Samsung device whose Knox licence is not active, Knox refuses the restrictions' Knox part,
     * which ends their install after the owner restrictions applied before it, and the app list,
     * whose command fails before any app is hidden.
     */
    @Test
    public void knoxRefusesRestrictionsAndAppListsOnASamsungDevice() throws Exception {
        // The manufacturer is changed for this test only; Robolectric's ShadowBuild resets it
        // between tests.
        ShadowBuild.setManufacturer("samsung");
        shadowOf(dpm).setDeviceOwner(admin);
        installApp("com.example.game", true);
        // These commands go through a served command exchange rather than the send helper, so the
        // Status of each answer can be read.
        MdmServer server = ServerCommandsTest.serve(app);
        try {
            assertEquals("Acknowledged", ServerCommandsTest.answer(server, "c-1", "InstallPolicy", "{\"PayloadContent\":["
                    + payload("com.velvivel.android.restriction", "\"allowNonGoogleplayApp\":false,\"allowUsbMtp\":false") + "]}").getString("Status"));
            UserManager users = app.getSystemService(UserManager.class);
            assertTrue(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER));
            // One refusal is logged under the restriction policy's tag.
            assertEquals(1, NetworkPoliciesTest.refusals(RestrictionPolicy.TAG));

            assertEquals("Error", ServerCommandsTest.answer(server, "c-2", "InstallPolicy", "{\"PayloadContent\":["
                    + payload(BLACKLIST, "\"BlacklistType\":0,\"BlacklistAppIdentifiers\":[\"com.example.game\"]") + "]}").getString("Status"));
            assertHidden();
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /**
     * A whitelist shows its apps and hides every other launchable one except the agent's
     * companions; a following blacklist shows again what it no longer lists.
     */
    @Test
    public void appListRulesAcrossPayloads() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        installApp("com.example.game", true);
        installApp("com.example.chat", true);
        installApp("com.example.mail", true);
        installApp("com.velvivel.mdm.work", true);
        // A blacklist followed by a whitelist (type 1) of the same app. Game, first hidden, is
        // shown again, every other launchable app is hidden, and the companion package stays
        // visible.
        install(payload(BLACKLIST, "\"BlacklistType\":0,\"BlacklistAppIdentifiers\":[\"com.example.game\"]"));
        install(payload(BLACKLIST, "\"BlacklistType\":1,\"BlacklistAppIdentifiers\":[\"com.example.game\"]"));
        assertHidden("com.example.chat", "com.example.mail");

        // A blacklist that lists the companion still leaves it visible, and chat, which is no
        // longer covered, is shown again.
        install(payload(BLACKLIST, "\"BlacklistType\":0,\"BlacklistAppIdentifiers\":[\"com.example.mail\",\"com.velvivel.mdm.work\"]"));
        assertHidden("com.example.mail");
    }

    @Test
    public void lockdownSettingsAreStoredAndRemoved() throws Exception {
        install(payload(LOCKDOWN, "\"disableStatusBar\":true"));
        // The stored settings are the payload's keys plus its PayloadType.
        JSONObject stored = new JSONObject(PreferenceStore.getInstance(app).getString("policyLockDownSettings"));
        assertTrue(stored.getBoolean("disableStatusBar"));
        assertEquals(LOCKDOWN, stored.getString("PayloadType"));

        remove(LOCKDOWN);
        assertNull(PreferenceStore.getInstance(app).getString("policyLockDownSettings"));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, LOCKDOWN));
    }

    /**
     * Wraps the keys as a payload of the given type under COMMON.
     */
    private static String payload(String type, String keys) {
        return NetworkPoliciesTest.payload(type, COMMON, keys);
    }

    /**
     * One permission entry together with its grant state.
     */
    private static String grant(String permission, int state) {
        return "{\"permission\":\"" + permission + "\",\"grantState\":" + state + "}";
    }

    /**
     * The certificate field is the Base64 of the name's bytes, so assertCaCerts can match
     * installed CA bytes against body.getBytes().
     */
    private static String cert(String body) {
        return "{\"name\":\"" + body + "\",\"certificate\":\"" + Base64.encodeToString(body.getBytes(), Base64.NO_WRAP) + "\"}";
    }

    private void install(String payload) throws Exception {
        send("InstallPolicy", payload);
    }

    /**
     * A removal carries a payload with a type and identifier but no keys.
     */
    private void remove(String type) throws Exception {
        send("RemovePolicy", payload(type, ""));
    }

    /**
     * Registers a package. Launchable ones also get a MAIN/LAUNCHER activity named after the
     * package plus .Main, and those are the apps a whitelist hides.
     */
    private void installApp(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        installed.add(packageName);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The grants run on their own threads, as on the device. */
    private void awaitGrantState(String packageName, String permission, int state) throws InterruptedException {
        // Polls up to 500 times at 10 ms, five seconds in all, then asserts so that a timeout
        // fails showing the observed state.
        for (int i = 0; i < 500 && dpm.getPermissionGrantState(admin, packageName, permission) != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, dpm.getPermissionGrantState(admin, packageName, permission));
    }

    private void assertCaCerts(String... expected) {
        // The count is checked first, so extra certificates fail even when every expected one is
        // present.
        assertEquals(expected.length, dpm.getInstalledCaCerts(admin).size());
        for (String body : expected) {
            assertTrue(body, dpm.hasCaCertInstalled(admin, body.getBytes()));
        }
    }

    /** Exactly these of the installed apps are hidden. */
    private void assertHidden(String... hidden) {
        List<String> expected = Arrays.asList(hidden);
        for (String pkg : installed) {
            // The package name is the assertion message, naming the app whose hidden state is
            // wrong.
            assertEquals(pkg, expected.contains(pkg), dpm.isApplicationHidden(admin, pkg));
        }
    }
}
