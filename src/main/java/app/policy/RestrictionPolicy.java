/*
 * Turns a restriction policy JSON into device settings and back. The constructor reads every flag
 * once into final fields, and most default to "allowed" so an absent key imposes nothing. install
 * pushes the flags out through ComplianceHolder, LicenseInfo, DevicePolicyController user
 * restrictions and PreferenceStore keys, and registers one shared settings observer. remove undoes
 * these steps, unregisters the observer and the connectivity receiver, deletes the stored
 * preference keys and finally the payload. Which steps run depends on API level and on
 * device-owner or profile-owner status, and the "allowGps" key written by install is what
 * isGpsBlocked reads.
 */
package app.policy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.uem.androidtv.R;

import app.mdm.core.DeviceCommand;
import app.logging.LogUtil;
import app.model.SummaryItem;
import app.network.NetworkStateHelper;
import app.manager.LicenseInfo;
import app.vendor.BrowsingDataManager;
import app.util.ComplianceHolder;
import app.util.DeviceUtils;
import app.util.DevicePolicyController;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import core.device.ConnectivityUtils;
import core.platform.common.util.DeviceCapabilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Restriction payload: flags are parsed once from the policy JSON, applied by install and undone
 * by remove. The Boolean fields are boxed. The GPS and MDM-admin flags are read with a null
 * default, so a missing key can leave them null.
 */
public class RestrictionPolicy extends BasePasscodePolicy {

    static final String TAG = "RestrictionPolicy";
    // device restriction settings
    public final Boolean allowCamera;
    public final Boolean allowWifiTethering;
    public final Boolean allowUsbTethering;
    public final Boolean allowBluetoothTethering;
    public final Boolean allowSafeMode;
    public final Boolean allowTethering;
    /**
     * Passed to LicenseInfo.setUsbMtpAllowed on every install that finds a LicenseInfo, and also
     * applied as an inverted DISALLOW_USB_FILE_TRANSFER when the app is device or profile owner.
     */
    public final Boolean allowUsbMtp;
    public final Boolean allowUsbMassStorage;
    public final Boolean allowBluetooth;
    public final Boolean enforceBluetooth; // status of enforcing bluetooth
    // 0: wifi disallowed, 1: wifi allowed, 2: wifi enforced
    public final int wifiState;
    public final Boolean allowDataNetwork;
    public final Boolean allowDataRoaming;
    public final Boolean allowMockLocations;
    /**
     * When false, install registers the shared observer on INSTALL_NON_MARKET_APPS, and on API 21+
     * the flag becomes an inverted DISALLOW_INSTALL_UNKNOWN_SOURCES.
     */
    public final Boolean allowNonGoogleplayApp;
    public final Boolean ensureVerifyApps;
    public final Boolean allowHomeKey;
    public final Boolean allowPowerOff;
    public final Boolean allowLockScreenWidget;
    public final Boolean allowLockScreenShortcut;
    public final Boolean allowAirplaneMode;
    /**
     * Only a present key reaches LicenseInfo.setAdminAllowed, keyed by this app's package name.
     */
    public final Boolean allowMdmAdmin;
    /**
     * -1 (key absent) makes install leave the hotspot alone; 2 is shown as "always on" in the
     * summary.
     */
    public final int wifiTethering;
    public final Boolean enforceDeviceEncryption;
    /**
     * LicenseInfo and the location restriction are touched only when both GPS flags are non-null;
     * the preferences written by install treat null as not enforced.
     */
    public final Boolean enforceGpsLocation;
    /**
     * install stores null as allowed under "allowGps", so isGpsBlocked reports false for a policy
     * without this key.
     */
    public final Boolean allowGpsLocation;
    /**
     * 0 means no rotation restriction, so install applies nothing and the summary adds no line.
     */
    public final int screenRotation;
    /**
     * Seconds: install multiplies by 1000, treats 0 as Integer.MAX_VALUE and leaves the timeout
     * untouched on -1.
     */
    public final int screenTimeout;
    public final String safePassword;
    /**
     * Stored by install under "wifiPromptDelay"; the value is 500 when the key is absent.
     */
    public final long wifiPromptDelay;
    /**
     * Defaults to false, so for a device or profile owner on API 26+ the backup service is
     * disabled unless the policy sets the key to true.
     */
    public final Boolean allowBackup;

    /**
     * One shared observer is registered for several settings URIs in install; remove unregisters
     * it from all of them in a single call.
     */
    public final SettingsObserver settingsObserver = SettingsObserver.getInstance(null);
    public final Context context = VelvivelApplication.appContext;

    /**
     * creates new from json
     *
     * @param policyJson : json of the policy
     */
    public RestrictionPolicy(JSONObject policyJson) {
        super(policyJson);
        // Most allow flags default to true and enforce flags to false, so a missing key leaves
        // that feature unrestricted. Some JSON keys differ from the field names, such as
        // "allowUsbMassstorage", "enforceDeviceEncrypt" and "allowLockScreenShortCut", so renaming
        // a field must not change its key.
        allowCamera = optBoolean(policyJson, "allowCamera", true);
        allowUsbMassStorage = optBoolean(policyJson, "allowUsbMassstorage", true);
        allowUsbMtp = optBoolean(policyJson, "allowUsbMtp", true);
        // Two keys collapse into one state. allowWiFi false gives 0 whatever enforceWiFi says.
        // allowWiFi true or absent gives 2 when enforceWiFi is true, and 1 when enforceWiFi is
        // false or absent.
        if (optBoolean(policyJson, "allowWiFi", true)) {
            if (optBoolean(policyJson, "enforceWiFi", false)) {
                wifiState = 2;
            } else {
                wifiState = 1;
            }
        } else {
            wifiState = 0;
        }
        allowBluetooth = optBoolean(policyJson, "allowBluetooth", true);
        enforceBluetooth = optBoolean(policyJson, "enforceBluetooth", false);
        allowDataNetwork = optBoolean(policyJson, "allowDataNetwork", true);
        allowMockLocations = optBoolean(policyJson, "allowMockLocations", true);
        allowNonGoogleplayApp = optBoolean(policyJson, "allowNonGoogleplayApp", true);
        ensureVerifyApps = optBoolean(policyJson, "ensureVerifyApps", false);
        allowDataRoaming = optBoolean(policyJson, "allowDataRoaming", true);
        enforceDeviceEncryption = optBoolean(policyJson, "enforceDeviceEncrypt", false);
        // These three use a null default so that "not in the policy" stays distinct from an
        // explicit false; install and enforceAdvancedRestrictions check for null before acting on
        // them.
        enforceGpsLocation = optBoolean(policyJson, "enforceGpsLocation", null);
        allowGpsLocation = optBoolean(policyJson, "allowGpsLocService", null);
        allowMdmAdmin = optBoolean(policyJson, "allowMdmAdmin", null);
        // Instance field initializers run after super(policyJson) returns, so context is already
        // set here; without the key, the fallback is MdmUtil.getGsfAndroidId(context).
        safePassword = optString(policyJson, "safePassword", MdmUtil.getGsfAndroidId(context));
        allowSafeMode = optBoolean(policyJson, "allowSafeMode", true);
        allowBluetoothTethering = optBoolean(
                policyJson, "allowBluetoothTethering", true);
        wifiTethering = optInt(policyJson, "wifiTethering", -1);
        allowWifiTethering = optBoolean(policyJson, "allowWifiTethering", true);
        allowTethering = optBoolean(policyJson, "allowTethering", true);
        allowUsbTethering = optBoolean(policyJson, "allowUsbTethering", true);
        allowHomeKey = optBoolean(policyJson, "allowHomeKey", true);
        allowPowerOff = optBoolean(policyJson, "allowPowerOff", true);
        allowAirplaneMode = optBoolean(policyJson, "allowAirplaneMode", true);
        allowLockScreenWidget = optBoolean(policyJson, "allowLockScreenWidget", true);
        allowLockScreenShortcut = optBoolean(policyJson, "allowLockScreenShortCut", true);
        screenRotation = optInt(policyJson, "screenRotation", 0);
        optBoolean(policyJson, "allowCurrentRotation", true);
        // The -1 default also means install registers no observer on the System settings tree.
        screenTimeout = optInt(policyJson, "screenTimeout", -1);
        // The int read is widened to long; install stores it unchanged under "wifiPromptDelay".
        wifiPromptDelay = optInt(policyJson, "wifiPromptDelay", 500);
        allowBackup = optBoolean(policyJson, "allowBackup", false);
    }

    /**
     * returns whether device gps location has been blocked for toggling.
     *
     * @return true if gps location cannot be changed by user. returns false if gps is allowed
     */
    public static Boolean isGpsBlocked() {
        // Reads the preference install writes; with nothing stored, GPS counts as not blocked.
        return !PreferenceStore.getInstance().getBoolean("allowGps", true);
    }

    /**
     * Get the summary of resources enforced by this payload
     *
     * @return list of summary items
     */
    @Override
    public List<SummaryItem> getSummary() {
        // Items are added in the order of the checks below, each with an empty value string; with
        // no restriction active the list is empty rather than null.
        ArrayList<SummaryItem> items = new ArrayList<>();
        if (!allowCamera)
            items.add(new SummaryItem(context.getResources().getString(R.string.key_camera_disabled),
                    ""));
        if (!allowUsbMtp)
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_usb_filetransfer_disabled), ""));
        if (!allowUsbMassStorage)
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_usbmassstorage_disabled), ""));
        // Only the disallowed state is shown; an enforced Wi-Fi state (2) adds no line.
        if (wifiState == 0)
            items.add(new SummaryItem(context.getResources().getString(R.string.key_wifi_disabled),
                    ""));
        if (!allowBluetooth)
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_bluetooth_disabled), ""));
        if (!allowDataNetwork)
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_cellular_data_disabled), ""));
        if (!allowMockLocations)
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_mocklocation_disabled), ""));
        if (!allowNonGoogleplayApp) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_non_marketapp_disabled), ""));
        }
        if (ensureVerifyApps) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_ensure_verify_app), ""));
        }

        if (!allowDataRoaming) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_data_roaming_disabled), ""));
        }
        if (enforceDeviceEncryption) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_device_encryption_enforced), ""));
        }
        if (!allowUsbTethering) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.usb_tethering_disabled),"")
            );
        }
        if (!allowBluetoothTethering) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.bluetooth_tethering_disabled), "")
            );
        }
        // Because of the else-if, the always-on line appears only when the disabled line does not.
        // For example, allowWifiTethering false on a profile owner with wifiTethering 2 skips the
        // first branch and shows "always on".
        if (!allowWifiTethering && !MdmUtil.isProfileOwner(context)) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.wifi_tethering_disabled), "")
            );
        } else if (wifiTethering == 2) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.wifi_tethering_always_on), "")
            );
        }

        // This general tethering line is separate from the USB, Bluetooth and Wi-Fi tethering
        // lines, so one policy may add several tethering lines.
        if (!allowTethering) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.key_tethering_disabled), ""));
        }

        if (!allowHomeKey) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.home_key_disabled), "")
            );
        }
        if (!allowPowerOff){
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.power_off_disabled), "")
            );
        }
        if (!allowSafeMode){
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.safe_mode_disabled), "")
            );
        }
        if (!allowAirplaneMode) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.airplane_mode_disabled), "")
            );
        }
        if (!allowLockScreenWidget) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.lock_screen_widget_disabled), "")
            );
        }
        if (!allowLockScreenShortcut) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.lock_screen_shortcuts_disabled), "")
            );
        }
        // Matches install, which only applies rotation when not a profile owner.
        if (!MdmUtil.isProfileOwner(context) && screenRotation != 0) {
            items.add(new SummaryItem(context.getResources().getString(
                    R.string.rotation_disabled), ""));
        }

        return items;
    }

    /**
     * Applies the restrictions on the device
     */
    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug(TAG, "install: ");
        // The connectivity receiver is registered before the try block; remove unregisters the
        // same singleton instance.
        NetworkStateHelper.register(NetworkStateHelper.getInstance());
        ComplianceHolder complianceHolder = new ComplianceHolder();
        // Written outside the try, so the delay is stored even when a later step throws.
        PreferenceStore.getInstance().putLong("wifiPromptDelay", wifiPromptDelay);

        if (allowCamera != null) {
            complianceHolder.setCameraAllowed(context, allowCamera);
        }
        // One try covers every remaining step. An exception in any of them skips all later steps,
        // including the GPS preferences at the end, and is only logged.
        try {
            // Wi-Fi is requested only on API 29+. State 1 (allowed) requests nothing and leaves
            // Wi-Fi as the user set it, 0 requests it off and 2 requests it on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (wifiState == 2) {
                    MdmUtil.requestWifiState(context, true);
                } else if (wifiState != 1) {
                    MdmUtil.requestWifiState(context, false);
                }
            }

            // Stored on every API level, unlike the request above.
            PreferenceStore.getInstance().putInt("preferredWiFiState", wifiState);

            // Bluetooth is driven only when the policy disallows or enforces it; with the defaults
            // isBluetoothControlled returns false.
            if (isBluetoothControlled()) {
                complianceHolder.applyBluetoothState(allowBluetooth);
            }
            // Each observer registration below happens only for an explicit false. All of them
            // share settingsObserver, so the single unregisterContentObserver in remove detaches
            // it from every URI at once.
            if (allowMockLocations != null && !allowMockLocations) {
                LogUtil.logDebug(TAG, "registering mocklocation  content  resolver");
                context.getContentResolver().registerContentObserver(
                        Settings.Secure.getUriFor(Settings.Secure.ALLOW_MOCK_LOCATION),
                        false, settingsObserver);
            }
            if (allowNonGoogleplayApp != null && !allowNonGoogleplayApp) {
                LogUtil.logDebug(TAG, "allowNonGoogleplayApp  content  resolver");
                context.getContentResolver().registerContentObserver(
                        Settings.Secure
                                .getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS),
                        false, settingsObserver);
            }
            if (allowDataRoaming != null && !allowDataRoaming) {
                LogUtil.logDebug(TAG, "allowDataRoaming  content  resolver");
                context.getContentResolver().registerContentObserver(
                        Settings.Secure
                                .getUriFor(Settings.Secure.DATA_ROAMING),
                        false, settingsObserver);
            }
            // Passed through for both true and false, so an explicit false also reaches
            // ComplianceHolder.
            if (enforceDeviceEncryption != null) {
                complianceHolder.setEncryptionEnforced(context, enforceDeviceEncryption);
            }

            // Safe-mode settings go to preferences only when DeviceCapabilities reports no
            // support, the app is neither device nor profile owner, and the API level is below 24.
            // Owners on API 23+ get DISALLOW_SAFE_BOOT in enforceDeviceOwnerRestrictions instead.
            if (!DeviceCapabilities.isKnoxSupported() && !MdmUtil.isDeviceOwner(context)
                    && !MdmUtil.isProfileOwner(context) &&
                    allowSafeMode != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
                    preferenceStore.beginEdit();
                    preferenceStore.putBoolean("isSafeModeConfigured", allowSafeMode);
                    preferenceStore.putString("safeModePassword", safePassword);
                    preferenceStore.apply();
                }
            }
            // Skipped when the key is absent, when Wi-Fi is enforced, or for a profile owner. For
            // example, wifiTethering 2 with wifiState 1 stores 2 under "hotspotSettings" and calls
            // setHotspotState(context, 2, -1).
            if (wifiTethering != -1 && wifiState != 2 && !MdmUtil.isProfileOwner(context)) {
                PreferenceStore.getInstance(context).putInt("hotspotSettings", wifiTethering);
                complianceHolder.setHotspotState(context, wifiTethering, -1);
            }
            // Written regardless of owner status; remove deletes this key.
            PreferenceStore.getInstance(context).putBoolean("allowTethering", allowWifiTethering);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyDeviceOwnerRestrictions(complianceHolder);
            }
            // When MdmUtil.isMaxInactivityReached(screenTimeout) is true no timeout is written,
            // but the observer below is still registered. Otherwise a value of 30, for example,
            // becomes setScreenOffTimeout(context, 30000).
            if (screenTimeout != -1) {
                if (!MdmUtil.isMaxInactivityReached(screenTimeout)) {
                    MdmUtil.setScreenOffTimeout(context,
                            screenTimeout == 0 ? Integer.MAX_VALUE : screenTimeout * 1000);
                }
                // notifyForDescendants is true, so the observer hears changes to any System
                // setting, not only the screen timeout.
                context.getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, settingsObserver);

            }

            // The rotation value is stored even when it is 0, overwriting any earlier value, but
            // only a non-zero value is applied.
            if (!MdmUtil.isProfileOwner(context)) {

                PreferenceStore.getInstance(context).putInt("allowRotation", screenRotation);
                if (screenRotation != 0) {
                    complianceHolder.applyScreenRotation(context);
                }
            }
            // Runs on every install that gets this far; it returns at once when LicenseInfo has no
            // instance.
            enforceAdvancedRestrictions();
            // User restrictions that need device or profile ownership are applied only for an
            // owner.
            if (MdmUtil.isDeviceOwner(context) || MdmUtil.isProfileOwner(context)) {
                enforceDeviceOwnerRestrictions();
            }

            // Null counts as allowed here and as not enforced on the next line, so a policy
            // without GPS keys stores allowGps true and enforcedGps false.
            PreferenceStore.getInstance(context).putBoolean("allowGps", !Boolean.FALSE.equals(allowGpsLocation));
            PreferenceStore.getInstance(context).putBoolean("enforcedGps", Boolean.TRUE.equals(enforceGpsLocation));
        } catch (Exception e) {
            LogUtil.logError(TAG, "Exception in applying restrictions: ", e);
        }
    }

    /**
     * Deletes the stored restriction payload data
     */
    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.restriction", payloadIdentifier);
    }

    /**
     * Removes the restrictions applied on the device
     */
    @Override
    public void remove() {
        // unregister receiver that is listening to connectivity changes
        NetworkStateHelper networkStateHelper = NetworkStateHelper.getInstance();
        // unregisterReceiver throws when the receiver is not registered, for example when install
        // never ran; that exception is swallowed so removal continues.
        if (networkStateHelper != null) {
            try {
                VelvivelApplication.appContext.unregisterReceiver(networkStateHelper);
            } catch (Exception ignored) {
                // Do nothing
            }
        }
        ComplianceHolder complianceHolder = new ComplianceHolder();
        // The camera is re-allowed unconditionally, unlike install, which only sets it when the
        // flag is non-null.
        complianceHolder.setCameraAllowed(context, true);
        // Each restriction is cleared only if the policy carried the matching flag, except
        // airplane mode, which is cleared on every API 28+ device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (allowMockLocations != null) {
                    complianceHolder.setUserRestriction(context,
                            UserManager.DISALLOW_DEBUGGING_FEATURES, false);
                }
                if (allowNonGoogleplayApp != null) {
                    complianceHolder.setUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                            false);
                }
                if (ensureVerifyApps != null) {
                    complianceHolder.setUserRestriction(context, UserManager.ENSURE_VERIFY_APPS,
                            false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    complianceHolder.setUserRestriction(context, UserManager.DISALLOW_AIRPLANE_MODE, false);
                }
            } catch (Exception e) {
                LogUtil.logError(TAG, "Exception in resetDeviceOwnerRestriction: ", e);
            }

        }

        // Encryption is relaxed only when this policy enforced it; false or null leaves it as it
        // is.
        if (enforceDeviceEncryption != null && enforceDeviceEncryption) {
            complianceHolder.setEncryptionEnforced(context, false);
        }
        // One call detaches the observer from every URI that install registered it on.
        context.getContentResolver().unregisterContentObserver(settingsObserver);
        // The four keys are removed in one batched edit between beginEdit and apply.
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        preferenceStore.beginEdit();
        preferenceStore.remove("isSafeModeConfigured");
        preferenceStore.remove("allowRotation");
        preferenceStore.remove("hotspotSettings");
        preferenceStore.remove("allowTethering");
        preferenceStore.apply();

        try {
            // Auto-rotation is switched back on for anything but a profile owner, matching
            // install, which handles rotation only in that case. Writing a system setting can
            // throw, so this step has its own try and the steps after it still run.
            if (!MdmUtil.isProfileOwner(context)) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "removePolicy: ", e);
        }
        // deletePayload is the last step of this try, so an exception from LicenseInfo,
        // BrowsingDataManager or the owner reset leaves the stored payload in place.
        try {
            LicenseInfo licenseInfo = LicenseInfo.getInstance();
            if (licenseInfo != null) {
                licenseInfo.removeRestrictions();
            }
            // Browsing-data restrictions are lifted only on a supported vendor where
            // DeviceCapabilities reports no support.
            if (!DeviceCapabilities.isKnoxSupported() && ConnectivityUtils.isSupportedVendor()) {
                BrowsingDataManager.getInstance().removeRestrictions();
            }

            if (MdmUtil.isDeviceOwner(context) || MdmUtil.isProfileOwner(context)) {
                resetDeviceOwnerRestrictions();
            }

            // Removing "allowGps" makes isGpsBlocked fall back to its default and report false.
            PreferenceStore.getInstance(context).remove("allowGps");
            PreferenceStore.getInstance(context).remove("enforcedGps");

            deletePayload();
        } catch (Exception e) {
            LogUtil.logError(TAG, "removePolicy: ", e);
        }
    }

    /**
     * Save the restriction payload data
     */
    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * There are three outcomes. allowGpsLocation false turns location off and sets
     * DISALLOW_SHARE_LOCATION, plus DISALLOW_CONFIG_LOCATION on API 28+, whatever
     * enforceGpsLocation is. True with enforce true clears the restrictions, turns location on
     * and, except for a profile owner, locks it with DISALLOW_CONFIG_LOCATION. True with enforce
     * false only clears. Both arguments are unboxed, so callers must pass non-null values, as
     * enforceDeviceOwnerRestrictions does. Controller exceptions propagate to the caller.
     */
    public final void applyLocationRestriction(Boolean allowGpsLocation, Boolean enforceGpsLocation) {
        DevicePolicyController policyController = new DevicePolicyController(context);
        if (!allowGpsLocation) {
            policyController.setLocationEnabled(false);
            policyController.setUserRestriction(context, UserManager.DISALLOW_SHARE_LOCATION, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                policyController.setUserRestriction(context, UserManager.DISALLOW_CONFIG_LOCATION, true);
            }
        } else {
            if (enforceGpsLocation) {
                // Clearing first drops any earlier share or config restriction; the config lock is
                // then added back only for the enforced case.
                clearLocationRestriction();
                policyController.setLocationEnabled(true);
                if (!MdmUtil.isProfileOwner(context) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    policyController.setUserRestriction(context, UserManager.DISALLOW_CONFIG_LOCATION, true);
                }
            } else {
                clearLocationRestriction();
            }
        }
    }

    /**
     * Allow flags are inverted into DISALLOW_* values, ensureVerifyApps is passed as is, and mock
     * locations map to DISALLOW_DEBUGGING_FEATURES. install calls this on API 21+ whatever the
     * owner status.
     */
    public final void applyDeviceOwnerRestrictions(ComplianceHolder complianceHolder) {
        try {
            if (allowMockLocations != null) {
                complianceHolder.setUserRestriction(context,
                        UserManager.DISALLOW_DEBUGGING_FEATURES,
                        !allowMockLocations);
            }
            if (allowNonGoogleplayApp != null) {
                complianceHolder.setUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                        !allowNonGoogleplayApp);
            }
            if (ensureVerifyApps != null) {
                complianceHolder.setUserRestriction(context, UserManager.ENSURE_VERIFY_APPS,
                        ensureVerifyApps);
            }
            // The airplane-mode restriction needs API 28; below that level nothing is applied for
            // it here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                complianceHolder.setUserRestriction(context, UserManager.DISALLOW_AIRPLANE_MODE,
                        !allowAirplaneMode);
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "Exception in device owner restriction: ", e);
        }
    }

    /**
     * Errors are logged, not thrown, so callers such as applyLocationRestriction and
     * resetDeviceOwnerRestrictions continue afterwards.
     */
    public final void clearLocationRestriction() {
        try {
            DevicePolicyController policyController = new DevicePolicyController(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                policyController.setUserRestriction(context, UserManager.DISALLOW_CONFIG_LOCATION, false);
            }
            policyController.setUserRestriction(context, UserManager.DISALLOW_SHARE_LOCATION, false);
        } catch (Exception e) {
            LogUtil.logError(TAG, "clearDeviceOwnerLocationRestriction: ", e);
        }
    }

    /**
     * returns whether the bluetooth state is controlled by this policy
     *
     * @return true if bluetooth is disallowed or enforced. false otherwise
     */
    public boolean isBluetoothControlled() {
        // With the defaults (allow true, enforce false) this returns false and install leaves
        // Bluetooth untouched; allow false or enforce true returns true.
        if (!allowBluetooth || enforceBluetooth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enforces The Advanced Restrictions
     */
    public final void enforceAdvancedRestrictions() {
        LogUtil.logDebug("hexoem: hexoem enforceAdvancedRestriction");

        // Without a LicenseInfo instance the method returns before anything is written, including
        // the "dataNetworkToggleStateOnEndSync" preference.
        LicenseInfo licenseInfo = LicenseInfo.getInstance();
        if (licenseInfo == null) {
            return;
        }

        // GPS is sent only when both flags are present. Allow true with enforce false calls
        // setGpsAllowed(true) and setGpsEnforced(false). Allow true with enforce true calls only
        // setGpsEnforced(true). Allow false calls only setGpsAllowed(false) and ignores enforce.
        if (allowGpsLocation != null && enforceGpsLocation != null) {
            if (allowGpsLocation) {
                if (!enforceGpsLocation) {
                    licenseInfo.setGpsAllowed(allowGpsLocation);
                }
                licenseInfo.setGpsEnforced(enforceGpsLocation);
            } else {
                licenseInfo.setGpsAllowed(allowGpsLocation);
            }
        }
        // Data network goes to a preference rather than to LicenseInfo.
        if (allowDataNetwork != null) {
            PreferenceStore.getInstance(context).putBoolean(
                    "dataNetworkToggleStateOnEndSync",
                    allowDataNetwork);
        }
        if (allowBluetooth != null) {
            licenseInfo.setBluetoothAllowed(allowBluetooth);
        }
        if (allowUsbMassStorage != null) {
            licenseInfo.setUsbMassStorageAllowed(
                    allowUsbMassStorage);
        }
        if (allowUsbMtp != null) {
            licenseInfo.setUsbMtpAllowed(allowUsbMtp);
        }
        if (allowMockLocations != null) {
            licenseInfo.setMockLocationAllowed(allowMockLocations);
        }
        // The admin permission is tied to this app's own package name.
        if (allowMdmAdmin != null) {
            licenseInfo.setAdminAllowed(context.getPackageName(), allowMdmAdmin);
        }
        if (allowTethering != null) {
            licenseInfo.setTetheringAllowed(allowTethering);
        }
        if (allowUsbTethering != null) {
            licenseInfo.setUsbTetheringAllowed(allowUsbTethering);
        }
        if (allowBluetoothTethering != null) {
            licenseInfo.setBluetoothTetheringAllowed(allowBluetoothTethering);
        }
        if (allowWifiTethering != null) {
            licenseInfo.setWifiTetheringAllowed(allowWifiTethering);
        }

        if (allowDataRoaming != null) {
            licenseInfo.setDataRoamingAllowed(allowDataRoaming);
        }
        if (allowHomeKey != null) {
            licenseInfo.setHomeKeyAllowed(allowHomeKey);
        }
        if (allowPowerOff != null) {
            licenseInfo.setPowerOffAllowed(allowPowerOff);
        }
        if (allowSafeMode != null) {
            licenseInfo.setSafeModeAllowed(allowSafeMode);
        }
        if (allowAirplaneMode != null) {
            licenseInfo.setAirplaneModeAllowed(allowAirplaneMode);
        }
        if (allowLockScreenWidget != null) {
            licenseInfo.setLockScreenWidgetAllowed(allowLockScreenWidget);
        }
        if (allowLockScreenShortcut != null) {
            licenseInfo.setLockScreenShortcutAllowed(allowLockScreenShortcut);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void enforceDeviceOwnerRestrictions() {
        // install calls this only for a device or profile owner. The steps run in order inside one
        // try, so an exception from an earlier step skips the preference, backup and location
        // steps after it.
        DevicePolicyController policyController = new DevicePolicyController(context);
        try {
            // Data roaming needs API 24 and safe boot API 23; USB file transfer is set on every
            // level this runs on.
            if (MdmUtil.isNougatOrNewer()) {
                policyController.setUserRestriction(context, UserManager.DISALLOW_DATA_ROAMING, !allowDataRoaming);
            }
            if (MdmUtil.isMarshmallowOrNewer()) {
                policyController.setUserRestriction(context, UserManager.DISALLOW_SAFE_BOOT, !allowSafeMode);
            }
            policyController.setUserRestriction(context, UserManager.DISALLOW_USB_FILE_TRANSFER, !allowUsbMtp);
            // Absent GPS flags (null) store "not enforced" and leave location alone.
            PreferenceStore.getInstance(context).putBoolean("restrictionEnforceGps", Boolean.TRUE.equals(enforceGpsLocation));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // allowBackup true enables the backup service, and false disables it.
                policyController.setBackupServiceEnabled(allowBackup);
            }
            // Location is left alone unless both GPS flags were present.
            if (allowGpsLocation != null && enforceGpsLocation != null)
                applyLocationRestriction(allowGpsLocation, enforceGpsLocation);
        } catch (Exception e) {
            LogUtil.logError(TAG, "Exception in enforceDeviceOwnerRestriction: ", e);
        }
    }

    /**
     * Clears what enforceDeviceOwnerRestrictions and ComplianceHolder set, with the same API
     * gates. The backup service is left disabled, and location restrictions are cleared through
     * clearLocationRestriction. Any exception skips the remaining clears and is only logged.
     */
    public final void resetDeviceOwnerRestrictions() {
        try {
            DevicePolicyController policyController = new DevicePolicyController(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                policyController.clearUserRestriction(UserManager.DISALLOW_DATA_ROAMING);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                policyController.clearUserRestriction(UserManager.DISALLOW_SAFE_BOOT);
            }
            policyController.clearUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);
            // install locks these through ComplianceHolder (applyBluetoothState, setHotspotState)
            policyController.clearUserRestriction(UserManager.DISALLOW_BLUETOOTH);
            policyController.clearUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                policyController.setBackupServiceEnabled(false);
            }
            clearLocationRestriction();
        } catch (Exception e) {
            LogUtil.logError(TAG, "Exception in resetDeviceOwnerRestriction: ", e);
        }
    }
}
