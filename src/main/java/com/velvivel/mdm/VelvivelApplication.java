package com.velvivel.mdm;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velvivel.mdm.ui.PermissionsListActivity;
import com.velvivel.uem.androidtv.R;

import app.mdm.core.DeviceCommand;
import app.mdm.core.HexWallpaperManager;
import app.mdm.core.PolicyRepository;
import app.logging.LogUtil;
import app.mdm.core.managed.LgServiceManager;
import app.mdm.core.managed.ManagedStateChecker;
import app.policy.ConfigFetcher;
import app.policy.RestrictionPolicy;
import app.mdm.core.receiver.UserUnlockReceiver;
import app.mdm.core.startup.AppInitializer;
import app.mdm.core.util.ActionType;
import app.util.DeviceUtils;
import app.mdm.core.util.EventReporter;
import app.util.MdmUtil;
import app.util.OverlayCallback;
import app.util.PreferenceStore;
import app.util.ComplianceHolder;
import app.util.DevicePolicyController;
import app.mdm.core.util.RuntimePermissionHelper;
import app.state.AppState;
import core.device.ConnectivityUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide state and helpers for the device-management agent. onCreate stores the application
 * context in a static field, which the static alert, reporting and policy helpers read later, so
 * they must not be called before it runs. In direct boot (user locked), startup either stops early
 * or registers an unlock receiver. Work that needs unlocked storage is skipped while
 * directBootMode is set. The two alert builders put the dialog they build into a static field and
 * check AppState's static showing state first, so a new alert is not stacked on one already
 * showing. Button clicks route back through handleAlertClick by alert type.
 */
public class VelvivelApplication extends Application implements Configuration.Provider {
    /**
     * Null until onCreate runs; every static helper here dereferences it.
     */
    public static Context appContext;
    /**
     * Holds the most recent launcher dialog, used to decide whether the active dialog is dismissed
     * before a new one is built.
     */
    public static AppState defaultLauncherDialog;
    /**
     * Holds the most recent agent alert; with AppState.isShowing it stops a second alert from
     * being shown.
     */
    public static AppState alertDialog;
    /**
     * Set to true in onCreate when the user is locked on API 24+; nothing here sets it back to
     * false.
     */
    public static boolean directBootMode;
    /**
     * Holds whatever command was last passed to setPolicy.
     */
    public static DeviceCommand policy;

    public static Context getAppContext() {
        return appContext;
    }
    /**
     * Joins every applied policy name, each followed by a comma: policies A and B give "A,B,", and
     * an empty list gives "".
     */
    public static String getPolicyNames() {
        String names = "";
        try {
            for (PolicyRepository.Policy policy1 : PolicyRepository.getInstance(appContext).getPolicies()) {
                names = names + policy1.getName() + ",";
            }
        } catch (Exception e) {
            // On failure, the names gathered before the exception are still returned.
            Log.e("VelvivelApplication", "getPolicyNames: ", e);
        }
        return names;
    }

    /**
     * Dispatches the positive-button action for the alert types that showAgentAlert builds (1 to
     * 6). Types 1, 3 and 4 do not dismiss the dialog themselves.
     */
    public static void handleAlertClick(int id, AppState appState) {
        LogUtil.logDebug("VelvivelApplication", "onClick: positive");
        switch (id) {
            case 1://continue (‘password_prompt_title’).
                // The dialog closes only if the password already meets policy or a screensaver or
                // signage mode is active. Otherwise password settings open and the non-cancelable
                // dialog stays up.
                if (DeviceUtils.isPasswordCompliant(appContext) || HexWallpaperManager.isScreensaverActive() || HexWallpaperManager.isSignageActive()) {
                    appState.dismiss();
                    break;
                } else {
                    MdmUtil.openPasswordSettings(
                            appContext);
                }
                break;
            case 2://grant runtime permission
                Intent intent = new Intent(appContext, PermissionsListActivity.class);
                // Needed because the activity is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                break;
            case 3: //(“permission_battery_optimisation”).
                // The event is reported only while the device admin is active, but the
                // battery-optimisation request below is always made.
                if (DeviceUtils.getInstance().isAdminActive(appContext)) {
                    EventReporter.report(ActionType.BATTERY_OPTIMISATION_PROMPT);
                }
                MdmUtil.requestIgnoreBatteryOptimization(appContext);
                break;
            case 4:
                // The three nearby-device Bluetooth permissions exist only from Android 12, so on
                // earlier releases the click does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    return;
                }
                RuntimePermissionHelper permissionHelper = new RuntimePermissionHelper(appContext);
                permissionHelper.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, new OverlayCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        // Re-reads the restriction policy and reapplies Bluetooth, but only when
                        // the policy controls Bluetooth.
                        JSONObject policy = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.restriction");
                        RestrictionPolicy restrictionPolicy = new RestrictionPolicy(policy);
                        ComplianceHolder setupAppConfig = new ComplianceHolder();
                        if (restrictionPolicy.isBluetoothControlled()){
                            setupAppConfig.applyBluetoothState(restrictionPolicy.allowBluetooth);
                        }
                    }

                    @Override
                    public void onPermissionsDenied() {
                        Log.d("VelvivelApplication", "onPermissionDenied: do nothing for now");
                    }
                }, true);
                break;
            case 5://“location_restricted”, “location_restricted_body”.
            case 6://“location_restricted”, “location_restricted_body_cannot_send”.
                // Location alerts are informational, so the positive button only closes them.
                appState.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Tags crash reports with the MDM server as user id, the stored DeviceId ("" when unset) and
     * the comma-joined policy list.
     */
    public static void reportDeviceInfo() {
        // Without a Firebase project (no google_app_id) Crashlytics has no app to report to.
        if (FirebaseApp.getApps(appContext).isEmpty()) return;
        PreferenceStore appPref = PreferenceStore.getInstance(appContext);
        FirebaseCrashlytics.getInstance().setUserId(MdmUtil.getMdmServer());
        FirebaseCrashlytics.getInstance().setCustomKey("Device ID", appPref.getString("DeviceId", ""));
        FirebaseCrashlytics.getInstance().setCustomKey("Applied policies", getPolicyNames());
    }

    public static void setPolicy(DeviceCommand cmd) {
        policy = cmd;
    }


    /**
     * Builds and shows one non-cancelable alert for types 1 to 6; any other type returns before a
     * dialog is built. Exceptions are logged at debug level and do not propagate.
     */
    public static void showAgentAlert(int alertType) {
        LogUtil.logDebug("VelvivelApplication", "showFleetlyAlert: type=", alertType);
        String ok_button_title = "OK";
        String cancel_button_title = "";
        try {
            // No alert is shown while one is already showing or while a screensaver or signage
            // mode is active.
            if ((alertDialog != null && AppState.isShowing()) || (HexWallpaperManager.isScreensaverActive() || HexWallpaperManager.isSignageActive()))
                return;
            View dialogView = LayoutInflater.from(appContext).inflate(R.layout.dialog_generic_msg, null);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.pTitle);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.pMessage);
            tvMessage.setTypeface(null, Typeface.NORMAL);
            AppState.Builder dialogBuilder = new AppState.Builder(
                    new ContextThemeWrapper(appContext, R.style.Theme_AlertDialog));
            dialogBuilder.setView(dialogView);
            dialogBuilder.setAlertType(alertType);
            // Button titles start as "OK" and "". Type 1 sets both, types 2 and 4 set only the
            // positive title, and type 3 sets only the negative title, so its positive button
            // stays "OK".
            switch (alertType) {
                case 1://continue (‘password_prompt_title’).
                    cancel_button_title = "Ask Later";
                    ok_button_title = "Continue";
                    tvTitle.setText(R.string.password_prompt_title);
                    tvMessage.setText(R.string.password_prompt_text);
                    break;
                case 2:
                    ok_button_title = "Grant Permission";
                    tvTitle.setText(R.string.kiosk_permission_alert_tittle);
                    tvMessage.setText(R.string.kiosk_permission_alert_message);
                    break;
                case 3://(“permission_battery_optimisation”).
                    cancel_button_title = "IGNORE";
                    tvTitle.setText(R.string.permission_battery_optimisation);
                    tvMessage.setText(R.string.battery_optimisation_message);
                    break;
                case 4:
                    ok_button_title = "GRANT PERMISSION";
                    tvTitle.setText(R.string.permission_nearby_devices);
                    tvMessage.setText(R.string.permission_nearby_devices_msg);
                    break;
                case 5://“location_restricted”, “location_restricted_body”.
                case 6://“location_restricted”, “location_restricted_body_cannot_send”.
                    tvTitle.setText(R.string.location_restricted);
                    // Type 5 uses the plain body text and type 6 the "cannot send" variant.
                    tvMessage.setText(
                            alertType == 5
                                    ? R.string.location_restricted_body
                                    : R.string.location_restricted_body_cannot_send);
                    break;
                default:
                    return;
            }

            // The user cannot back out, so the dialog closes only through one of its buttons.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(ok_button_title, dialog -> handleAlertClick(alertType, dialog));
            dialogBuilder.setNegativeButton(cancel_button_title, dialog -> {
                // Only the battery alert records a skip flag when dismissed; other types just
                // close.
                if (alertType == 3) {
                    PreferenceStore.getInstance(appContext).putBoolean("isBatteryOptimizationSkipped", true);
                }
                dialog.dismiss();
            });
            alertDialog = dialogBuilder.build();
            alertDialog.show();

            // The permission alert hides its negative button after show, so granting is the only
            // way out. This relies on AppState.activeDialog pointing at the dialog just shown.
            if (alertType == 2 && AppState.activeDialog != null) {
                AppState.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogUtil.logDebug("VelvivelApplication", "showFleetlyAlert: type=", alertType, ex);
        }
    }

    /**
     * Shows one of two launcher prompts: with a null package it asks the user to set this app as
     * the default home app, and with a package name it offers to clear that package's launcher
     * defaults.
     */
    public static void showDefaultLauncherAlert(Context context, String packageName) {
        try {
            String dialogMessage;
            String dialogTitle;
            String positiveButton;

            // Any dialog already showing is dismissed first, so the new prompt replaces it.
            if(defaultLauncherDialog != null && AppState.isShowing()){
                AppState.dismissActive();
            }
            LogUtil.logDebug("VelvivelApplication", "showMakeFleetlyDefaultLauncherAlert: packageName=", packageName);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_generic_msg, null);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.pTitle);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.pMessage);
            tvMessage.setTypeface(null, Typeface.NORMAL);
            AppState.Builder dialogBuilder = new AppState.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_AlertDialog));
            dialogBuilder.setView(dialogView);
            // A null package means no other launcher was named, so the prompt asks for the default
            // to be set.
            if (packageName == null) {
                // set kiosk dialog
                positiveButton = "Set Default";
                dialogTitle = context.getString(R.string.kiosk_activation_incomplete_title);
                dialogMessage = context.getString(R.string.set_hex_launcher_message);
            } else{
                // wrong launcher
                positiveButton = "Clear Defaults";
                dialogTitle = context.getString(R.string.wrong_launcher_selected_title);
                dialogMessage = context.getString(R.string.wrong_launcher_selected_message);
            }

            tvTitle.setText(dialogTitle);
            tvMessage.setText(dialogMessage);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(
                    positiveButton, new AppState.PermissionResultListener() {
                        @Override
                        public void onClick(AppState dialog) {
                            if (packageName != null) {
                                MdmUtil.clearPackageDefaults(context, packageName);
                            } else {
                                // From Android 10 (above P) it opens the system home settings as a
                                // fresh task, after DeviceUtils.prepareHomeSettings. Older
                                // releases use the launcher chooser.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    DeviceUtils.prepareHomeSettings();
                                    Intent homeIntent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS, null);
                                    // CLEAR_TASK with NEW_TASK starts the settings screen in a
                                    // new, empty task; NEW_TASK is also needed when context is not
                                    // an activity.
                                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(homeIntent);
                                } else {
                                    DeviceUtils.openLauncherChooser(context);
                                }
                            }
                        }
                    }
            );
            dialogBuilder.setNegativeButton(
                    "Cancel", new AppState.PermissionResultListener() {
                        @Override
                        public void onClick(AppState dialog) {
                            dialog.dismiss();
                        }
                    }
            );


            defaultLauncherDialog = dialogBuilder.build();
            defaultLauncherDialog.show();

            // In set-default mode the Cancel button is hidden after show, so the user can only set
            // the default.
            if(packageName == null && AppState.activeDialog != null){
                AppState.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
            LogUtil.logDebug("VelvivelApplication", "showMakeFleetlyDefaultLauncherAlert: done");
        } catch (Exception ex) {
            LogUtil.logError("VelvivelApplication", "showMakeFleetlyDefaultLauncherAlert", ex);
        }
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Generate and store a unique uuid for the device.
     */
    public final void ensureUniqueId() {
        PreferenceStore pref = PreferenceStore.getInstance();
        // The id is created only on the first run and then reused, so it stays the same across
        // later starts.
        if (pref.getString("unique_id") == null) {
            pref.putString("unique_id", UUID.randomUUID().toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else, because every later step and the static helpers read
        // appContext.
        appContext = getApplicationContext();
        ensureUniqueId();

        boolean userLocked = MdmUtil.isUserLocked(appContext);
        // A locked user below API 24 is treated as a normal start.
        if (userLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("VelvivelApplication", "onCreate: in direct boot mode");
            directBootMode = true;

            // Until the direct-boot migration is current, every later step is skipped, including
            // channel creation and initialisation.
            if (!MdmUtil.isDirectBootVersionCurrent(appContext)) {
                Log.d("VelvivelApplication", "onCreate: waiting" +
                        " for direct boot migration");
                return;
            }
            // Registered only in direct boot, so the app learns when the user unlocks the device.
            UserUnlockReceiver unLockReceiver = new UserUnlockReceiver();
            registerReceiver(unLockReceiver, new IntentFilter(
                    Intent.ACTION_USER_UNLOCKED));
        }

        // Runs only once the user is unlocked, so a locked start never migrates here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !MdmUtil.isUserLocked(appContext)) {
            MdmUtil.migrateToDirectBoot(appContext);
        }

        // The vendor service manager starts only when ConnectivityUtils.isLgDevice is true, before
        // the general initialisers.
        if (ConnectivityUtils.isLgDevice()) {
            Log.d("lghexmdm", "Initialising LG service");
            LgServiceManager.initialize();
        }

        AppInitializer.initialize();

        ManagedStateChecker.initialize();

        try {
            // Notification channels exist only from API 26. Creating a channel that already exists
            // keeps the settings it was first created with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                NotificationChannel serviceChannel = new NotificationChannel(
                        "serviceChannel",
                        "Fleetly MDM Service",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                NotificationChannel locationChannel = new NotificationChannel(
                        "HexLocationNotificationChannel",
                        "Location services",
                        NotificationManager.IMPORTANCE_LOW
                );

                NotificationChannel syncChannel =
                        new NotificationChannel("VelvivelSyncChannel",
                                "Periodic Sync Service",
                                NotificationManager.IMPORTANCE_LOW);
                NotificationChannel messageChannel =
                        new NotificationChannel("VelvivelMessagingChannel",
                                "Messaging Channel",
                                NotificationManager.IMPORTANCE_HIGH);
                // The sync channel is set to be silent and badge-free before it is created,
                // because an app cannot change these settings on an existing channel.
                syncChannel.setSound(null, null);
                syncChannel.setShowBadge(false);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(serviceChannel);
                    notificationManager.createNotificationChannel(locationChannel);
                    notificationManager.createNotificationChannel(syncChannel);
                    notificationManager.createNotificationChannel(messageChannel);
                }
            }
        } catch (Exception ex) {
            Log.e("VelvivelApplication", "createNotificationChannel: ", ex);
        }
        // The rest of app initialisation needs the unlocked user's storage, so it waits while
        // directBootMode is set.
        if (!directBootMode) {
            MdmUtil.initializeApp();
        }

        // Runs in both modes, after initialisation when the user is unlocked.
        MdmUtil.updateAutoSyncState(appContext);

        // apply protective policies when app installation is disallowed
        if (!directBootMode && MdmUtil.isDeviceOwner(appContext)
                && !PreferenceStore.getInstance(appContext).getBoolean("appInstallAllowed", true)) {
            DevicePolicyController rManager = new DevicePolicyController(appContext);
            rManager.applyProtectivePolicies();
        }

        // Admin policies are applied only on a supported vendor whose service is available, and
        // only while the device admin is active.
        if (!directBootMode && ConnectivityUtils.isSupportedVendor() &&
                ConnectivityUtils.isVendorServiceAvailable()) {
            if (DeviceUtils.getInstance().isAdminActive(
                    appContext)) {
                DeviceUtils.getInstance().applyAdminPolicies(appContext);
            }
        }
    }
}
