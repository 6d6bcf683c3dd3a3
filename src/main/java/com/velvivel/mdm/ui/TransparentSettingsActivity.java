/*
 * Shows a bottom-sheet settings menu over a transparent screen and finishes once the chosen action
 * is done. launch starts it with "parent" and "fromLauncher" extras. onCreate reads those extras,
 * reads the kiosk restriction, resolves the mobile data and network type settings screens, and
 * then posts openBottomMenu. openBottomMenu builds either the lost mode sheet from its JSON policy
 * or the kiosk sheet from preferences and config, removing items that are not allowed. The
 * brightness, location check-in and Bluetooth permission flows set flags that keep the activity
 * open after the sheet is dismissed. Those flows later end through finishReceiver,
 * onActivityResult or onRequestPermissionsResult.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.bluetooth.BluetoothActivity;
import com.velvivel.uem.androidtv.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.cocosw.bottomsheet.BottomSheet;
import core.device.ConnectivityUtils;
import app.policy.ConfigFetcher;
import app.policy.RestrictionPolicy;
import app.logging.LogUtil;
import app.util.SettingsComponents;
import app.util.ComplianceHolder;
import app.util.FeatureFlags;
import app.util.MdmUtil;
import app.util.DeviceUtils;
import app.util.PreferenceStore;
import app.state.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Transparent activity that shows the kiosk or lost mode settings menu as a bottom sheet.
 */
public class TransparentSettingsActivity extends AppCompatActivity {
    private static final String LOG_CONTEXT = "TransparentSettingsActy";
    static {
        // Runs once when the class loads, before any instance inflates its layout or menu, so
        // vector drawables referenced from resources can be loaded on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * The default "statusBar" is replaced in onCreate by the "parent" extra. openBottomMenu
     * compares it with "lostModeOptions", "statusBar", "floatingIcon" and "customSettings", and
     * startActivityAndRecord also checks it for "customSettings".
     */
    public String parentScreen = "statusBar";

    /**
     * Set when the brightness item is clicked so that dismissing the sheet does not finish the
     * activity. The "BRIGHTNESS_SET" broadcast handled by finishReceiver ends it instead.
     */
    public boolean brightnessSelected = false;

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start
     * from it. Any exception is swallowed, so callers get no signal when the screen fails to open.
     */
    public static void launch(String parentScreen, Boolean fromLauncher) {
        try {
            Context context=VelvivelApplication.appContext;
            Intent intent = new Intent(context, TransparentSettingsActivity.class);
            intent.putExtra("parent", parentScreen);
            intent.putExtra("fromLauncher", fromLauncher);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception e){
            //fail quietly
        }
    }

    /**
     * Set when location check-in is chosen and GPS is not blocked. It keeps the sheet's dismissal
     * from finishing while the location check runs.
     */
    public boolean locationCheckSelected = false;
    /**
     * True from the moment the Bluetooth permission request is sent until
     * onRequestPermissionsResult receives request code 115. Meanwhile, dismissing the sheet leaves
     * the activity open.
     */
    public boolean bluetoothPermissionPending = false;
    /**
     * Read from the "fromLauncher" extra, default false. When it is true, or the parent is
     * "customSettings", screens opened from the menu start in a cleared new task.
     */
    public boolean fromLauncher = false;

    /**
     * All three nearby-device permissions must be granted. The loop returns false at the first one
     * that is not. It is only called on API 31 (S) and above, the level at which these permissions
     * exist.
     */
    public final boolean hasBluetoothPermissions() {
        List<String> currentPermissions = Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
        );

        ArrayList<String> requiredPermission = new ArrayList<>(currentPermissions);
        for (String permission: requiredPermission) {
            if(this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the same three permissions that hasBluetoothPermissions checks. The answer arrives
     * asynchronously in onRequestPermissionsResult.
     */
    public final void requestBluetoothPermissions() {
        List<String> permissions = Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
        );
        ArrayList<String> permissionList = new ArrayList<>(permissions);

        // This value must equal the code checked in onRequestPermissionsResult, or the answer
        // would go to the superclass and the activity would stay open.
        int requestCode = 115;
        String[] permissionArray = permissionList.toArray(new String[0]);
        this.requestPermissions(permissionArray, requestCode);
    }

    /**
     * This method starts an activity depending on the option clicked from the menu.
     *
     * @param value the Activity class to be launched
     */
    public void startActivityAndRecord(Class value) {
        try {
            Intent intent = new Intent(TransparentSettingsActivity.this, value);
            // With NEW_TASK and CLEAR_TASK, the target becomes the root of a fresh task and
            // anything already in that task is dropped. Without these flags, the target is stacked
            // above this activity.
            if (parentScreen.equals("customSettings") || fromLauncher) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            // The class name is recorded only when startActivity returned without throwing. A
            // failed start records nothing and is silently ignored.
            DeviceUtils.recordLastActivity(TransparentSettingsActivity.this, value.getName());
        } catch (Exception e) {
            //fail quietly
        }
    }

    /**
     * Registered in onResume for "BRIGHTNESS_SET" and "LOCATION_DIALOG_CLOSED" and unregistered in
     * onPause. Either broadcast ends a flow that kept the activity open after dismissal.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Holds "package" and "class" entries for a settings screen and is passed to
     * DeviceUtils.openNetworkSettings. When it is null, the mobile data item is removed from both
     * menus.
     */
    public HashMap<String, String> mobileDataOptions = null;
    /**
     * Filled in onCreate from the first settings screen found. It is null when the lookup threw,
     * which removes the network type item from the kiosk menu.
     */
    public HashMap<String, String> networkTypeOptions = null;

    /**
     * This method shows the bottom menu in both lockdown and lostmode, depending on the parent from
     * where the menu is launched.
     */
    public void openBottomMenu() {
        // The lost mode sheet is driven only by the JSON policy from getLostModeSettings. When
        // that value is null, no sheet is built or shown here.
        if (parentScreen.equals("lostModeOptions")) {
            BottomSheet.Builder builder = new BottomSheet.Builder(this);
            builder.sheet(R.menu.menu_lostmode);
            String policy = DeviceUtils.getLostModeSettings(this);
            if (policy != null) {
                try {
                    // getBoolean throws when a key is missing or not a boolean, and the catch
                    // below only logs, so no sheet appears. Example:
                    // {"EnableWifi":false,"EnableMobileData":true} removes Wi-Fi but keeps mobile
                    // data, provided mobileDataOptions is non-null and kioskMode is false.
                    JSONObject policyObj = new JSONObject(policy);
                    if (!policyObj.getBoolean("EnableWifi")) {
                        builder.remove(R.id.menu_wifi);
                    }
                    // Mobile data is removed if any one of these holds: the policy disallows it,
                    // no settings screen was found, or the device is kiosk restricted.
                    if (!policyObj.getBoolean("EnableMobileData") || mobileDataOptions==null || kioskMode) {
                        builder.remove(R.id.menu_mobile_data);
                    }
                    builder.listener((dialog, which) -> {
                        // The click time in milliseconds and the item id are stored only when
                        // isSupportedVendor() holds.
                        if (ConnectivityUtils.isSupportedVendor()) {
                            PreferenceStore.getInstance().putLong("optionClickFromTransparentActivityTime", new Date().getTime());
                            PreferenceStore.getInstance().putInt("optionClickFromTransparentActivityId", which);
                        }
                        // Every branch either opens another screen, toggles something, or sets a
                        // flag that the dismiss listener checks, so the activity ends through
                        // dismissal or through the flow that was started.
                        switch (which) {
                            case R.id.menu_wifi:
                                // For API 29+ (Non-DO), try to open Internet Panel
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MdmUtil.isDeviceOwner(TransparentSettingsActivity.this)) {
                                    try {
                                        // This is the platform's Wi-Fi settings panel action. If
                                        // no activity handles it, the failure is only logged and
                                        // dismissal then finishes the activity.
                                        Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
                                        startActivity(panelIntent);
                                    } catch (ActivityNotFoundException e) {
                                        LogUtil.logDebug(LOG_CONTEXT, "wifi panel", e);
                                    }
                                } else {
                                    startActivityAndRecord(WifiActivity.class);
                                }
                                break;
                            case R.id.menu_mobile_data:
                                // On devices whose manufacturer string is exactly "HUAWEI", the
                                // mobile data item opens the network type screen instead of the
                                // mobile data screen.
                                if(Build.MANUFACTURER.equals("HUAWEI")) {
                                    DeviceUtils.openNetworkSettings(this, networkTypeOptions);
                                } else {
                                    DeviceUtils.openNetworkSettings(this, mobileDataOptions);
                                }
                                break;
                            case R.id.menu_hotspot:
                                startActivityAndRecord(HotspotActivity.class);
                                break;
                            case R.id.menu_airplane:
                                DeviceUtils.toggleAirplaneMode(this);
                                break;
                            case R.id.menu_about:
                                startActivityAndRecord(MdmSettingsActivity.class);
                                break;
                            case R.id.menu_sync:
                                MdmUtil.syncDevice();
                                break;
                            case R.id.menu_bluetooth:
                                // On API 31 and above without the permissions, the request is sent
                                // and the break leaves the switch. BluetoothActivity is then
                                // opened later from onRequestPermissionsResult.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    if(!hasBluetoothPermissions()) {
                                        bluetoothPermissionPending = true;
                                        requestBluetoothPermissions();
                                        break;
                                    }
                                }
                                startActivityAndRecord(BluetoothActivity.class);
                                break;
                            case R.id.menu_brightness:
                                brightnessSelected = true;
                                DeviceUtils.openBrightnessSettings(this);
                                break;
                            case R.id.menu_torch:
                                DeviceUtils.toggleTorch();
                                break;
                            case R.id.menu_permissions:
                                startActivityAndRecord(PermissionsListActivity.class);
                                break;
                            case R.id.menu_loc_checkin:
                                if (!RestrictionPolicy.isGpsBlocked()) {
                                    locationCheckSelected = true;
                                    // locationCheckSelected keeps the activity alive. Request code
                                    // 1 must match onActivityResult, which finishes once the
                                    // resolution returns; with no resolution to start, the note or
                                    // a failed check ends the flow instead.
                                    checkInLocation();
                                } else {
                                    //GPS DISABLED SHOW DIALOG
                                    Log.d(LOG_CONTEXT, "enforceLocation: GPS Disabled show dialog!");
                                    // The return leaves the listener with locationCheckSelected
                                    // still false, so dismissing the sheet finishes the activity
                                    // behind the alert.
                                    VelvivelApplication.showAgentAlert(6);
                                    return;
                                }
                                break;
                            case R.id.menu_network_type:
                                DeviceUtils.openNetworkSettings(this, networkTypeOptions);
                                break;
                            case R.id.kiosk_exit:
                                // If the item is Kiosk Exit
                                startActivityAndRecord(KioskExitActivity.class);
                                // This case is last in the switch, so it needs no break. The
                                // activity finishes right after the exit screen is started.
                                finish();
                        }
                    });
                    // As in the kiosk menu, dismissal finishes unless brightness, location
                    // check-in or a Bluetooth permission request is still in progress; those
                    // flows finish the activity later.
                    builder.setOnDismissListener(dialog -> {
                        // Here finish runs immediately, while the kiosk sheet's dismissal waits
                        // 300 ms before finishing.
                        if (!brightnessSelected && !locationCheckSelected && !bluetoothPermissionPending)
                            finish();
                    });
                    builder.show();
                } catch (Exception e) {
                    Log.e(LOG_CONTEXT, "openLostModeBottomMenu: ", e);
                }
            }
        } else {
            BottomSheet.Builder builder = new BottomSheet.Builder(this);
            builder.sheet(R.menu.kiosk_menu);
            // The menu is built once so that the airplane item's title and icon can be changed
            // before the removals below run on the builder.
            Menu menu = builder.build().getMenu();

            // Example: when airplane mode is on, the item reads "Turn Airplane Mode OFF" with the
            // inactive icon. When it is off, the item offers to turn it on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                    || (ComplianceHolder.getInstance().isCompliant(this) && DeviceUtils.isAirplaneModeSupported(this))) {
                if (DeviceUtils.isAirplaneModeOn(this)) {
                    menu.findItem(R.id.menu_airplane).setTitle("Turn Airplane Mode OFF");
                    menu.findItem(R.id.menu_airplane).setIcon(R.drawable.ic_airplanemode_inactive);
                } else {
                    menu.findItem(R.id.menu_airplane).setTitle("Turn Airplane Mode ON");
                    menu.findItem(R.id.menu_airplane).setIcon(R.drawable.ic_airplane_mode);
                }
            }

            try {
                // Config values are compared as strings. Only an exact "false" from getConfigValue
                // hides the item.
                ConfigFetcher fetcher = new ConfigFetcher();

                if (!DeviceUtils.isSyncAllowed(this)) {
                    builder.remove(R.id.menu_sync);
                }
                //Enable Wifi/Mobile data according to device policy
                if ((DeviceUtils.isWifiAllowed(this)) || (DeviceUtils.isWifiConfigAllowed(this))) {
                    if (fetcher.getConfigValue("allowWiFi").equals("false")) {
                        builder.remove(R.id.menu_wifi);
                    }
                } else {
                    builder.remove(R.id.menu_wifi);
                }
                // The empty branch keeps the item. Removal happens unless all three conditions
                // hold together.
                if ((DeviceUtils.isMobileDataAllowed(this) && mobileDataOptions!=null && !kioskMode)) {
                    // Mobile data stays available
                } else {
                    builder.remove(R.id.menu_mobile_data);
                }
                // The network type item needs the policy check, a resolved screen in
                // networkTypeOptions, and kioskMode false.
                if(!(DeviceUtils.isNetworkTypeAllowed(this) && networkTypeOptions!=null && !kioskMode)){
                   builder.remove(R.id.menu_network_type);
                }
                // Hotspot check: also check if tethering is disabled from config settings
                if (DeviceUtils.isHotspotSupported(this)) {
                    boolean isTetheringDisabled = false;
                    Context ctx = getApplicationContext();
                    SharedPreferences preferencesDE = null;
                    SharedPreferences preferencesCE = null;
                    // Device-protected storage can be read before the user unlocks the device.
                    // Credential-encrypted preferences are read only once the user is unlocked, so
                    // either reference can stay null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Context deviceContext = ctx.createDeviceProtectedStorageContext();
                        preferencesDE = PreferenceManager.getDefaultSharedPreferences(deviceContext);
                    }
                    if (!MdmUtil.isUserLocked(ctx)) {
                        preferencesCE = PreferenceManager.getDefaultSharedPreferences(ctx);
                    }

                    // Which store "allowTethering" comes from depends on FeatureFlags. If the
                    // device-protected store is chosen but unavailable below API 24, the
                    // credential store is used. With the key missing, the default true leaves
                    // hotspot enabled.
                    if (FeatureFlags.isDeviceProtectedKey("allowTethering") && preferencesDE != null) {
                        isTetheringDisabled = !preferencesDE.getBoolean("allowTethering", true);
                    } else if (preferencesCE != null) {
                        isTetheringDisabled = !preferencesCE.getBoolean("allowTethering", true);
                    }
                    // If tethering is disabled or kiosk mode is on, remove the Hotspot menu item
                    if (isTetheringDisabled) {
                        builder.remove(R.id.menu_hotspot);
                    }
                    else if (kioskMode) {
                        builder.remove(R.id.menu_hotspot);
                    }
                } else {
                    // If hotspot is not supported, remove the Hotspot menu item
                    builder.remove(R.id.menu_hotspot);
                }
                //End of Hotspot check

                //Bluetooth check--Remove Bluetooth setting from kiosk menu if bluetooth is disabled
                if (!PreferenceStore.getInstance(getApplicationContext()).getBoolean("showBluetooth", false) || fetcher.getConfigValue("allowBluetooth").equals("false")) {
                    builder.remove(R.id.menu_bluetooth);
                }
                // Location check-in appears only when "KioskEnableLocationCheckIn" is stored as
                // true.
                if (!PreferenceStore.getInstance(getApplicationContext()).getBoolean("KioskEnableLocationCheckIn", false)) {
                    builder.remove(R.id.menu_loc_checkin);
                }
                // Brightness needs "allowBrightness" true and kioskMode false.
                if (!PreferenceStore.getInstance(getApplicationContext()).getBoolean("allowBrightness", false) || kioskMode) {
                    builder.remove(R.id.menu_brightness);
                }

                // check on KioskExit
                Context kiosk_context = getApplicationContext();
                // Kiosk Exit is read from the same two stores in the same order as tethering. Its
                // default is false, so the item is hidden unless the chosen store holds true.
                SharedPreferences preferencesDE = null;
                SharedPreferences preferencesCE = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Context deviceContext = kiosk_context.createDeviceProtectedStorageContext();
                    preferencesDE = PreferenceManager.getDefaultSharedPreferences(deviceContext);
                }
                if (!MdmUtil.isUserLocked(kiosk_context)) {
                    preferencesCE = PreferenceManager.getDefaultSharedPreferences(kiosk_context);
                }
                Boolean KioskExit = false;
                if (FeatureFlags.isDeviceProtectedKey("KioskExit") && preferencesDE != null) {
                    KioskExit = preferencesDE.getBoolean("KioskExit", false);
                } else if (preferencesCE != null) {
                    KioskExit = preferencesCE.getBoolean("KioskExit", false);
                }
                if (!KioskExit) {
                    builder.remove(R.id.kiosk_exit);
                }

                // The torch item needs "allowTorch" true and kioskMode false.
                if (!PreferenceStore.getInstance(getApplicationContext()).getBoolean("allowTorch", false) || kioskMode) {
                    builder.remove(R.id.menu_torch);
                }

                // The permissions item is removed below API 18 (JELLY_BEAN_MR2) or when
                // DeviceUtils.isPermissionsAllowed is false.
                if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || !DeviceUtils.isPermissionsAllowed(this))) {
                    builder.remove(R.id.menu_permissions);
                }

                // This applies only when settings access is not allowed. From "statusBar", About
                // is removed when the status bar menu is enabled and not restricted. From
                // "floatingIcon" or "customSettings", it is always removed. Example: "statusBar"
                // with a restricted status bar keeps About.
                if (!DeviceUtils.isSettingsAccessAllowed(this)) {
                    if (((parentScreen.equals("statusBar"))) ? (DeviceUtils.isStatusBarMenuEnabled(this) && !(DeviceUtils.isStatusBarRestricted(this))) : (parentScreen.equals("floatingIcon") || parentScreen.equals("customSettings"))) {
                        builder.remove(R.id.menu_about);
                    }
                }

                // The airplane item is removed when policy disallows it or the device is kiosk
                // restricted, even if its title was updated above.
                if (!DeviceUtils.isAirplaneModeAllowed(this) || kioskMode) {
                    builder.remove(R.id.menu_airplane);
                }


                // The handling matches the lost mode listener, except that Kiosk Exit is the first
                // case here and ends with a break.
                builder.listener((dialog, which) -> {
                    if (ConnectivityUtils.isSupportedVendor()) {
                        PreferenceStore.getInstance().putLong("optionClickFromTransparentActivityTime", new Date().getTime());
                        PreferenceStore.getInstance().putInt("optionClickFromTransparentActivityId", which);
                    }
                    switch (which) {
                        case R.id.kiosk_exit:
                            // If the item is Kiosk Exit
                            startActivityAndRecord(KioskExitActivity.class);
                            finish();
                            break;
                        case R.id.menu_wifi:
                            // For API 29+ (Non-DO), try to open Internet Panel
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MdmUtil.isDeviceOwner(this)) {
                                try {
                                    Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
                                    startActivity(panelIntent);
                                } catch (ActivityNotFoundException e) {
                                    LogUtil.logDebug(LOG_CONTEXT, "wifi panel", e);
                                }
                            } else {
                                startActivityAndRecord(WifiActivity.class);
                            }
                            break;
                        case R.id.menu_mobile_data:
                            if(Build.MANUFACTURER.equals("HUAWEI")) {
                                DeviceUtils.openNetworkSettings(this, networkTypeOptions);
                            } else {
                                DeviceUtils.openNetworkSettings(this, mobileDataOptions);
                            }
                            break;
                        case R.id.menu_hotspot:
                            startActivityAndRecord(HotspotActivity.class);
                            break;
                        case R.id.menu_airplane:
                            DeviceUtils.toggleAirplaneMode(this);
                            break;
                        case R.id.menu_about:
                            startActivityAndRecord(MdmSettingsActivity.class);
                            break;
                        case R.id.menu_sync:
                            MdmUtil.syncDevice();
                            break;
                        case R.id.menu_bluetooth:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(!hasBluetoothPermissions()) {
                                    bluetoothPermissionPending = true;
                                    requestBluetoothPermissions();
                                    break;
                                }
                            }
                            startActivityAndRecord(BluetoothActivity.class);
                            break;
                        case R.id.menu_brightness:
                            brightnessSelected = true;
                            DeviceUtils.openBrightnessSettings(this);
                            break;
                        case R.id.menu_torch:
                            DeviceUtils.toggleTorch();
                            break;
                        case R.id.menu_permissions:
                            startActivityAndRecord(PermissionsListActivity.class);
                            break;
                        case R.id.menu_loc_checkin:
                            if (!RestrictionPolicy.isGpsBlocked()) {
                                locationCheckSelected = true;
                                checkInLocation();
                            } else {
                                //GPS DISABLED SHOW DIALOG
                                Log.d(LOG_CONTEXT, "enforceLocation: GPS Disabled show dialog!");
                                VelvivelApplication.showAgentAlert(6);
                                return;
                            }
                            break;
                        case R.id.menu_network_type:
                            DeviceUtils.openNetworkSettings(this, networkTypeOptions);
                            break;
                    }
                });
                // The Handler is created on the UI thread, so finish runs on the main looper 300
                // ms after dismissal. The three flags keep the activity open for flows that finish
                // it later.
                builder.setOnDismissListener(dialog -> {
                    if((!brightnessSelected) && !(locationCheckSelected) && !bluetoothPermissionPending)
                        new Handler().postDelayed(() -> finish(), 300);
                });
                // This reads the menu built earlier from the builder. When it holds no items, a
                // toast is shown and the activity finishes instead of showing an empty sheet.
                if (menu.size()>0) {
                    builder.show();
                } else {
                    Toast.makeText(this, "No settings available. Please contact your administrator.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception e) {
                //fail quietly
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_settings);
        // kioskMode must be set before openBottomMenu runs, because most of its removal checks
        // read it.
        kioskMode = MdmUtil.isKioskRestricted(this);
        ViewGroup transparentLayout = (ConstraintLayout) findViewById(R.id.transparentLayout);
        try {
            // A missing "parent" extra makes getStringExtra return null, which replaces the
            // default "statusBar".
            parentScreen = getIntent().getStringExtra("parent");
            fromLauncher = getIntent().getBooleanExtra("fromLauncher", false);
        } catch (Exception e) {
            //fail quietly
        }
        mobileDataOptions = DeviceUtils.getMobileDataOptions(this);
        // Find the settings screen used to pick the preferred network type
        HashMap<String, String> networkOptions;
        try {
            networkOptions = new HashMap<>();
            // The settings screen is chosen in this order: SettingsComponents entry 2 with class
            // 2, then the phone app's preferred network screen, then entry 2 with class 6, and
            // finally whatever resolves the network operator settings action.
            if (DeviceUtils.isActivityPresent(this, SettingsComponents.packageNames.get(2), SettingsComponents.classNames.get(2))) {
                networkOptions.put("package", SettingsComponents.packageNames.get(2));
                networkOptions.put("class", SettingsComponents.classNames.get(2));
            } else if (DeviceUtils.isActivityPresent(this, "com.android.phone", "com.android.phone.settings.PreferredNetworkTypeListPreference")) {
                networkOptions.put("package", "com.android.phone");
                networkOptions.put("class", "com.android.phone.settings.PreferredNetworkTypeListPreference");
            } else if (DeviceUtils.isActivityPresent(this, SettingsComponents.packageNames.get(2), SettingsComponents.classNames.get(6))) {
                networkOptions.put("package", SettingsComponents.packageNames.get(2));
                networkOptions.put("class", SettingsComponents.classNames.get(6));
            } else {
                Intent operatorIntent = new Intent("android.settings.NETWORK_OPERATOR_SETTINGS");
                // If nothing resolves the operator settings action, resolveActivity returns null
                // and the call here throws. The catch then leaves networkTypeOptions null, which
                // hides the network type item.
                networkOptions.put("package", operatorIntent.resolveActivity(getPackageManager()).getPackageName());
                networkOptions.put("class", operatorIntent.resolveActivity(getPackageManager()).getClassName());
            }
        } catch (Exception e) {
            Log.d("KioskUtil", "isActivityPreferredNetworkPresent: ", e);
            networkOptions = null;
        }
        networkTypeOptions = networkOptions;
        // The menu opens 100 ms later through the layout's message queue, after onCreate has
        // returned and every field above is set.
        transparentLayout.postDelayed(this::openBottomMenu, 100L);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Lockdown is turned back on only when the launcher is not in the foreground, kiosk is
        // enabled, storage is unlocked, and the preferences ask for a kiosk restart. onResume
        // switches it off again.
        if (!LauncherActivity.isActivityInForeground &&
                DeviceUtils.isKioskEnabled(this) &&
                !DeviceUtils.isStorageLocked(getApplicationContext()) &&
                DeviceUtils.getAppPreferences().shouldRestartKiosk(TransparentSettingsActivity.this))
            DeviceUtils.setLockdownActive(true);

        if (finishReceiver != null) {
            // This pairs with the registration in onResume, so the receiver is active only while
            // this screen is resumed.
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Lockdown is switched off while the menu is in front, and onPause may turn it back
            // on.
            DeviceUtils.setLockdownActive(false);
            IntentFilter filter = new IntentFilter();
            filter.addAction("BRIGHTNESS_SET");
            filter.addAction("LOCATION_DIALOG_CLOSED");
            // The receiver is registered as not exported, which is why the location note's
            // broadcast sets this package explicitly.
            MdmUtil.registerNotExported(this, finishReceiver, filter);
        } catch (Exception e) {
            //fail quietly
        }
        // Without "hasKioskPolicy" stored as true, a stop broadcast with no target package is sent
        // each time the screen resumes.
        if(!(PreferenceStore.getInstance(getApplicationContext()).getBoolean("hasKioskPolicy", false)))
        {
            Intent stopIntent = new Intent();
            stopIntent.setAction("com.velvivel.launcher.stop");
            sendBroadcast(stopIntent);
        }
    }

    /**
     * Finishes the activity when the location resolution started from the menu returns.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the location resolution started in checkInLocation. Any result
        // code, including a cancelled dialog, finishes the activity.
        if (requestCode == 1)
            finish();
    }


    /**
     * Set once in onCreate from MdmUtil.isKioskRestricted. It hides mobile data, network type,
     * hotspot, brightness, torch and airplane mode in the kiosk menu, and mobile data in the lost
     * mode menu.
     */
    public boolean kioskMode= false;

    /**
     * Checks the location settings for a check-in: a resolution returns in onActivityResult; with
     * none to start, the location note (settings already fine) or a failed check ends the flow.
     */
    private void checkInLocation() {
        // Three callbacks are passed in order: start the resolution with request code 1, show the
        // location note, and finish. The note's dismissal sends "LOCATION_DIALOG_CLOSED" to this
        // package, where finishReceiver ends the activity.
        app.location.LocationUtil.checkLocationSettings(this, status -> {
            try {
                status.startResolutionForResult(TransparentSettingsActivity.this, 1);
            } catch (IntentSender.SendIntentException sie) {
                Log.e(LOG_CONTEXT, "onClick: ", sie);
            }
        }, () -> new app.location.LocationUtil().showLocationNoteDialog(this).setOnDismissListener(
                note -> sendBroadcast(new Intent("LOCATION_DIALOG_CLOSED").setPackage(getPackageName()))), this::finish);
    }

    /**
     * Once true, it is never reset. Later denials during this activity's life return without
     * showing the dialog again.
     */
    public boolean permissionDialogShown = false;

    /**
     * Opens Bluetooth settings and closes when the nearby devices permissions are granted,
     * otherwise shows a dialog leading to the app's settings page.
     *
     * @param requestCode   code for Response
     * @param permissions   permissions List
     * @param grantResults  grant result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 115 is handled here, and every other code goes to the superclass.
        if (requestCode == 115) {
            // Cleared first so that the flag no longer holds the activity open, whichever way the
            // result goes.
            bluetoothPermissionPending= false;
            boolean permissionGranted = true;
            // Each requested permission is re-checked through checkSelfPermission, and
            // grantResults is ignored. If the request was interrupted and permissions is empty,
            // the loop does not run, permissionGranted stays true, and the Bluetooth screen opens.
            for (String permission : permissions) {
                permissionGranted &= (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
            if (!permissionGranted) {
                if (permissionDialogShown) {
                    return;
                }
                View alertDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_generic_msg, null);
                TextView titleTV = alertDialogView.findViewById(R.id.pTitle);
                TextView messageTV = alertDialogView.findViewById(R.id.pMessage);

                messageTV.setTypeface(null, Typeface.NORMAL);

                // The themed wrapper styles the dialog. The builder's fields are set directly
                // before build.
                AppState.Builder builder = new AppState.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog));
                builder.contentView = alertDialogView;
                titleTV.setText(R.string.permission_nearby_devices);
                messageTV.setText(R.string.permission_nearby_devices_msg);
                // Opens the app's settings page so the permission can be granted there
                AppState.PermissionResultListener allow = (dialog) -> {
                    // The package URI for this app opens the app's own details page, where the
                    // nearby devices permission can be granted by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    finish();
                };
                builder.positiveText = "GRANT";
                builder.positiveListener = allow;
                // Cancelling the dialog finishes the activity without opening Bluetooth.
                AppState.PermissionResultListener cancel = (dialog) -> {
                    finish();

                };
                builder.negativeText = "CANCEL";
                builder.negativeListener = cancel;
                AppState permissionDialog = builder.build();
                permissionDialog.show();
                permissionDialogShown= true;
            } else {
                startActivityAndRecord(BluetoothActivity.class);
                // The menu's dismissal left this screen open for the request.
                finish();
            }
        } else {
            // Requests other than the Bluetooth one keep the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
