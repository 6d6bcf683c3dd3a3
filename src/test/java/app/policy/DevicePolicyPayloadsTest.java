/*
 * Sends restriction, passcode, work passcode, system update and app log payloads through
 * NetworkPoliciesTest's send helper. It then reads the result from the DevicePolicyManager,
 * UserManager, system settings and PreferenceStore. Tests that touch owner-only settings set the
 * agent as device owner or profile owner first. The OwnerDpm shadow keeps owner settings that
 * Robolectric's own shadow does not keep, so a value set by a payload can be read back within the
 * same test. Removal checks look for defaults and confirm that ConfigFetcher no longer finds the
 * stored policy.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.UserManager;
import android.provider.Settings;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Device policies installed and removed as the server sends them: InstallPolicy / RemovePolicy through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePolicyPayloadsTest.OwnerDpm.class)
public class DevicePolicyPayloadsTest {
    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String RESTRICTION = "com.velvivel.android.restriction";
    private static final String PASSCODE = "com.apple.mobiledevice.passwordpolicy";
    private static final String WORK_PASSCODE = "com.apple.mobiledevice.workpasswordpolicy";
    /**
     * User restrictions that the full restriction payload sets and its removal clears, checked one
     * by one in both directions.
     */
    private static final String[] RESTRICTIONS = {UserManager.DISALLOW_DATA_ROAMING, UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_USB_FILE_TRANSFER, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_AIRPLANE_MODE, UserManager.DISALLOW_SHARE_LOCATION, UserManager.DISALLOW_CONFIG_LOCATION,
            UserManager.DISALLOW_BLUETOOTH, UserManager.DISALLOW_CONFIG_TETHERING};

    /**
     * JUnit builds a new instance per test, so these handles are looked up again for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final UserManager users = app.getSystemService(UserManager.class);
    private final ComponentName admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);
    private final PreferenceStore prefs = PreferenceStore.getInstance(app);

    @Test
    public void restrictionsAreAppliedAsDeviceOwnerAndRemovalClearsThem() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // Wi-Fi is turned on first, so that allowWiFi false has something to turn off.
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        send("InstallPolicy", RESTRICTION, "\"allowCamera\":false,\"allowWiFi\":false,\"allowBluetooth\":false,"
                + "\"allowUsbMtp\":false,\"allowDataRoaming\":false,\"allowSafeMode\":false,\"allowNonGoogleplayApp\":false,"
                + "\"allowAirplaneMode\":false,\"allowGpsLocService\":false,\"enforceGpsLocation\":false,"
                + "\"wifiTethering\":0,\"allowWifiTethering\":false,\"screenTimeout\":30,\"screenRotation\":3,\"allowBackup\":true");

        assertTrue(dpm.getCameraDisabled(admin));
        assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
        for (String restriction : RESTRICTIONS) {
            assertTrue(restriction, users.hasUserRestriction(restriction));
        }
        assertFalse(app.getSystemService(LocationManager.class).isLocationEnabled());
        assertTrue(dpm.isBackupServiceEnabled(admin));
        // screenTimeout is in seconds: 30 × 1000 = 30000 ms, written through the shadowed
        // setSystemSetting.
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(RestrictionPolicy.isGpsBlocked());
        // Each default is the opposite of the expected value, so each check passes only if the key
        // was written: Wi-Fi state 0, rotation 3, tethering false.
        assertEquals(0, prefs.getInt("preferredWiFiState", 1));
        assertEquals(3, prefs.getInt("allowRotation", 0));
        assertFalse(prefs.getBoolean("allowTethering", true));

        send("RemovePolicy", RESTRICTION, "");
        assertFalse(dpm.getCameraDisabled(admin));
        for (String restriction : RESTRICTIONS) {
            assertFalse(restriction, users.hasUserRestriction(restriction));
        }
        assertFalse(dpm.isBackupServiceEnabled(admin));
        assertFalse(RestrictionPolicy.isGpsBlocked());
        // The rotation key is removed or set to -1, so the default comes back.
        assertEquals(-1, prefs.getInt("allowRotation", -1));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, RESTRICTION));
    }

    @Test
    public void isGpsBlockedFollowsTheInstalledPolicy() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // A payload without the GPS keys leaves GPS unblocked and records restrictionEnforceGps as
        // false.
        send("InstallPolicy", RESTRICTION, "\"allowCamera\":true");
        assertFalse(RestrictionPolicy.isGpsBlocked());
        assertFalse(prefs.getBoolean("restrictionEnforceGps", true));

        // Allowed and enforced: location is turned on, configuring it is restricted so it stays
        // on, and sharing is still allowed.
        send("InstallPolicy", RESTRICTION, "\"allowGpsLocService\":true,\"enforceGpsLocation\":true");
        assertFalse(RestrictionPolicy.isGpsBlocked());
        assertTrue(prefs.getBoolean("enforcedGps", false));
        assertTrue(app.getSystemService(LocationManager.class).isLocationEnabled());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION));

        // Forbidden: GPS is blocked and location sharing is restricted.
        send("InstallPolicy", RESTRICTION, "\"allowGpsLocService\":false,\"enforceGpsLocation\":false");
        assertTrue(RestrictionPolicy.isGpsBlocked());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION));
    }

    @Test
    public void profileOwnerRestrictionsLeaveRotationAndHotspotAlone() throws Exception {
        // Profile owner here rather than device owner.
        shadowOf(dpm).setProfileOwner(admin);
        // The rotation setting is preset to 0 so that any later change would show.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Only the USB restriction takes effect; screenRotation and wifiTethering are neither
        // applied nor stored.
        send("InstallPolicy", RESTRICTION, "\"screenRotation\":1,\"wifiTethering\":0,\"allowUsbMtp\":false");
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING));
        assertEquals(-1, prefs.getInt("allowRotation", -1));

        send("RemovePolicy", RESTRICTION, "");
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER));
        // Removal leaves the preset rotation setting untouched.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void devicePasscodeIsSetAsDeviceOwnerAndRemovalResetsIt() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // passwordType 4 gives high complexity, as asserted below. maxInactivity is in minutes and
        // maxPINAgeInDays in days.
        send("InstallPolicy", PASSCODE, "\"passwordType\":4,\"minLength\":8,\"maxFailedAttempts\":5,\"maxInactivity\":2,"
                + "\"maxPINAgeInDays\":30,\"pinHistory\":3,\"passwordPromptingInterval\":15");

        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH, dpm.getRequiredPasswordComplexity());
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin));
        // 2 minutes × 60000 = 120000 ms, used for both the lock timeout and the screen-off
        // timeout.
        assertEquals(120000L, dpm.getMaximumTimeToLock(admin));
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // 30 days in ms: 30 × 86400000 = 2592000000.
        assertEquals(30L * 24 * 60 * 60 * 1000, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(3, dpm.getPasswordHistoryLength(admin));
        // The prompt interval is kept in a JSON preference rather than in the DPM.
        assertEquals(15, new JSONObject(prefs.getString("passwordPromptEnabled", "{}")).getInt("promptingInterval"));

        send("RemovePolicy", PASSCODE, "");
        // Removal returns each value to none or zero and turns the prompt off.
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE, dpm.getRequiredPasswordComplexity());
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(0L, dpm.getMaximumTimeToLock(admin));
        assertEquals(0L, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(0, dpm.getPasswordHistoryLength(admin));
        assertFalse(new JSONObject(prefs.getString("passwordPromptEnabled", "{}")).getBoolean("passcodePolicyPrompt"));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, PASSCODE));
    }

    @Test
    public void passwordComplianceIsRecordedForTheServer() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // The shadow reports that the current password does not meet the policy.
        shadowOf(dpm).setActivePasswordSufficient(false);
        send("InstallPolicy", PASSCODE, "\"passwordType\":3,\"minLength\":4");
        assertTrue(prefs.getString("complianceIssues", "[]").contains("passwordNonCompliant"));

        shadowOf(dpm).setActivePasswordSufficient(true);
        // Sending the same payload again with a sufficient password clears the issue, so
        // compliance is recomputed on each install.
        send("InstallPolicy", PASSCODE, "\"passwordType\":3,\"minLength\":4");
        assertFalse(prefs.getString("complianceIssues", "[]").contains("passwordNonCompliant"));
    }

    @Test
    public void workPasscodeIsSetAsProfileOwnerAndRemovalArmsWorkDisabling() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(false);
        // minPasswordComplexity 3 gives medium complexity, as asserted below.
        send("InstallPolicy", WORK_PASSCODE, "\"minPasswordComplexity\":3,\"maxFailedAttempts\":4,\"maxInactivity\":-2,"
                + "\"maxPINAgeInDays\":10,\"pinHistory\":2");

        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, dpm.getRequiredPasswordComplexity());
        assertEquals(4, dpm.getMaximumFailedPasswordsForWipe(admin));
        // A negative maxInactivity sets no lock timeout, leaving it at 0.
        assertEquals(0L, dpm.getMaximumTimeToLock(admin));
        // 10 days in ms: 10 × 86400000 = 864000000.
        assertEquals(10L * 24 * 60 * 60 * 1000, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(2, dpm.getPasswordHistoryLength(admin));
        // The insufficient password is recorded as a compliance issue here as well.
        assertTrue(prefs.getString("complianceIssues", "[]").contains("passwordNonCompliant"));

        send("RemovePolicy", WORK_PASSCODE, "");
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE, dpm.getRequiredPasswordComplexity());
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(0L, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(0, dpm.getPasswordHistoryLength(admin));
        // Removing the work passcode arms a work disable after 60 × 60 × 1000 = 3600000 ms, one
        // hour.
        assertTrue(prefs.getBoolean("AfDisableWork", false));
        assertEquals(60 * 60 * 1000, prefs.getInt("AfTimeToDisable", 0));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, WORK_PASSCODE));
    }

    @Test
    public void systemUpdateWindowIsSetAsDeviceOwnerAndRemovalClearsIt() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // Window times are HH:mm strings, and type 2 gives a windowed policy.
        send("InstallPolicy", "com.velvivel.android.settings", "\"systemUpdatetype\":2,\"winStartTime\":\"22:15\",\"winEndTime\":\"06:00\"");

        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
        // Minutes after midnight: 22 × 60 + 15 = 1335 for the start and 6 × 60 = 360 for the end,
        // so this window runs past midnight.
        assertEquals(22 * 60 + 15, policy.getInstallWindowStart());
        assertEquals(6 * 60, policy.getInstallWindowEnd());

        send("RemovePolicy", "com.velvivel.android.settings", "");
        // Removal clears the policy entirely rather than setting another type.
        assertNull(dpm.getSystemUpdatePolicy());
    }

    @Test
    public void appLogSettingsAreStoredAndRemovalResetsThem() throws Exception {
        // retainperiod goes to logStoringTime and loglevel goes to MinimumLogLevelPolicy.
        send("InstallPolicy", "com.velvivel.android.applogsettings", "\"applogsettings\":{\"loglevel\":5,\"retainperiod\":7}");
        assertEquals(7, prefs.getInt("logStoringTime", 0));
        assertEquals(5, prefs.getInt("MinimumLogLevelPolicy", -1));

        send("RemovePolicy", "com.velvivel.android.applogsettings", "");
        // Both keys return to the -1 default after removal.
        assertEquals(-1, prefs.getInt("logStoringTime", -1));
        assertEquals(-1, prefs.getInt("MinimumLogLevelPolicy", -1));
    }

    /** Sends one payload of this type under the common identifier, as the server does, and expects it acknowledged. */
    private void send(String requestType, String payloadType, String keys) throws Exception {
        NetworkPoliciesTest.send(requestType, NetworkPoliciesTest.payload(payloadType, COMMON, keys));
    }

    /** Owner calls Robolectric's DevicePolicyManager leaves to the (absent) system service, kept as the platform keeps them. */
    @Implements(DevicePolicyManager.class)
    public static class OwnerDpm extends ShadowDevicePolicyManager {
        /**
         * Starts at 0, which is PASSWORD_COMPLEXITY_NONE, the value the removal tests expect.
         */
        private int requiredComplexity;
        /**
         * Starts false until a payload enables backup.
         */
        private boolean backupEnabled;

        @Implementation
        protected void setRequiredPasswordComplexity(int complexity) {
            // Takes no admin argument, so one value is kept for the whole manager.
            requiredComplexity = complexity;
        }

        @Implementation
        protected int getRequiredPasswordComplexity() {
            return requiredComplexity;
        }

        @Implementation
        protected void setBackupServiceEnabled(ComponentName admin, boolean enabled) {
            // Keeps one flag, whichever admin sets it.
            backupEnabled = enabled;
        }

        @Implementation
        protected boolean isBackupServiceEnabled(ComponentName admin) {
            return backupEnabled;
        }

        @Implementation
        protected void setSystemSetting(ComponentName admin, String setting, String value) {
            // Writes straight into Settings.System, so the test can read SCREEN_OFF_TIMEOUT back
            // from the content resolver.
            Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
        }

        @Implementation
        protected void setLocationEnabled(ComponentName admin, boolean enabled) {
            // Forwards to the LocationManager shadow so that isLocationEnabled reports what the
            // payload chose.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(enabled);
        }
    }
}
