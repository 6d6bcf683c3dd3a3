/*
 * Runs the agent's home screen: it shows the enrolled user's name, email and last report time,
 * plus a column of action cards. updateLayoutVisibility recomputes which cards show on each resume
 * and whenever actionReceiver gets one of its broadcasts; the receiver is registered in onResume
 * and unregistered in onPause. Permission prompts come from onStart and onResume. Card clicks
 * start flows that return through callbacks: request code 159 carries VPN consent and 1001
 * credential confirmation into onActivityResult. The work-account request returns in
 * onReceiveResult and then the account callbacks, all sharing workAccountManager.state.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.navigation.NavigationView;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.service.HexVpnService;
import com.velvivel.mdm.views.ArrowButton;
import com.velvivel.uem.androidtv.R;
import com.samsung.android.knox.EnterpriseDeviceManager;
import core.platform.common.util.DeviceCapabilities;

import app.mdm.core.ServiceResultReceiver;
import app.mdm.core.callback.LocationResolutionListener;
import app.devicemanager.AppInstallHelper;
import app.mdm.core.gcm.GcmRegistrar;
import app.location.LocationUtil;
import app.logging.LogUtil;
import app.policy.BasePasscodePolicy;
import app.policy.RestrictionPolicy;
import app.mdm.core.ui.BaseActivity;
import app.mdm.core.ui.BluetoothPermissionCallback;
import app.mdm.core.ui.KioskActivateClickListener;
import app.mdm.core.ui.KioskCancelClickListener;
import app.mdm.core.ui.LocationSettingsResultCallback;
import app.mdm.core.ui.MainDrawerToggle;
import app.mdm.core.ui.MainNavigationListener;
import app.mdm.core.ui.NearbyDevicesPermissionCallback;
import app.mdm.core.ui.OverlayPermissionClickListener;
import app.mdm.core.ui.PendingPolicyTask;
import app.mdm.core.ui.StorageAccessClickListener;
import app.mdm.core.ui.UnknownSourcesClickListener;
import app.mdm.core.ui.UsageAccessClickListener;
import app.util.AfwUtil;
import app.util.ComplianceHolder;
import app.util.DeviceUtils;
import app.util.MdmUtil;
import app.mdm.core.util.RuntimePermissionHelper;
import app.util.PreferenceStore;
import app.util.SystemUpdateUtil;
import app.util.WorkAccountManager;

import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import core.device.ConnectivityUtils;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the service result callback and both work-account listener interfaces, so this one
 * instance receives the token reply and then the account creation outcome.
 */
public class MainActivity extends BaseActivity implements ServiceResultReceiver.Callback, WorkAccountManager.WorkEnvironmentListener,
        WorkAccountManager.AccountCallback {

    private static final String TAG = "MainActivity";

    /**
     * loadUserInfo sets isNameTruncated when either the name or the email is shortened, and the
     * two Show* toggles do nothing until it is set; the expanded flags record which form each view
     * currently shows.
     */
    public Boolean isNameTruncated = false, ownerNameExpanded = false, emailExpanded = false;

    /**
     * Card, button and separator views bound in onCreate; updateLayoutVisibility reads and writes
     * their visibility, so every one must be bound before onResume first runs.
     */
    public View separatorLine, separatorLine1, separatorLine3,  separatorLine4, separatorLine5, separatorLine6, separatorLine7;
    public TextView userNameView, userEmailView ,  reportedView, headerUserName, headerUserEmail, remoteAppTitle, remoteInstallMsg, locationContent;
    public Button workPasscodeButton, passwordButton, passwordTokenButton, workAccountButton;
    public LinearLayout passwordPromptLayout, workPasscodeLayout, workAccountLayout, locationEnforceLayout,postNotificationsLayout;
    public ArrowButton  vpnButton, kioskButton, remoteViewButton, locationEnforceButton, postNotificationsButton;
    /**
     * Filled from the "token" field of an acknowledged service reply in onReceiveResult and passed
     * to addWorkAccount.
     */
    public String workUserToken = null;
    /**
     * Kept so onPause can dismiss them and onResume can check whether a storage dialog is already
     * showing before building another.
     */
    public AlertDialog batteryDialog, storageDialog;
    public NavigationView navigationView;
    public TextView passwordTokenContent;
    public DrawerLayout drawerLayout;
    /**
     * Holds the result of MdmUtil.isTelevision taken once in onCreate; when true it removes the
     * certificates menu item, hides the password-token card, and opens location settings directly
     * instead of the resolution flow.
     */
    public boolean isDeviceOwner = false;
    /**
     * Holds the most recent rationale or notification dialog built in onStart or
     * onRequestPermissionsResult; onPause cancels it.
     */
    public AlertDialog permissionDialog;

    /**
     * Full values are read from preferences in loadUserInfo; the short forms are what the views
     * show until a tap expands them.
     */
    public String emailShort, fullEmail, ownerNameShort, fullOwnerName;
    public Toolbar toolbar;
    public Button gcmRetryButton;
    public Button upgradeButton;
    /**
     * Assigned in the constructor; it starts the location status resolution with request code 1.
     */
    public LocationResolutionListener locationResolutionListener;
    /**
     * Shared singleton whose state field goes to 1 when a token request is sent, to 2 when an
     * acknowledged token arrives, and back to 0 on any failure along the way.
     */
    public WorkAccountManager workAccountManager = WorkAccountManager.getInstance();


    public LinearLayout kioskLayout, gcmRetryLayout, remoteLayout,
            vpnEnableLayout, passwordTokenLayout, upgradeLayout;

    public Status locationStatus;
    /**
     * Kept between calls so updateLocationLayout can disconnect the previous client before
     * building a new one.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Set by the first back press and cleared 3000 ms later by a posted runnable; a second press
     * inside that window finishes the activity.
     */
    public Boolean backPressedOnce = false;
    public BroadcastReceiver actionReceiver;

    /**
     * Stops checkNearbyDevicesPermission from stacking a second dialog; cleared by the dialog's
     * dismiss listener and when the policy stops controlling Bluetooth.
     */
    public boolean nearbyDevicesDialogShown = false;
    public AlertDialog nearbyDevicesDialog = null;

    /**
     * Creates the location listener and broadcast receiver as instance fields, so both exist
     * before onCreate, onResume or enforceLocation use them.
     */
    public MainActivity() {
        locationResolutionListener = status -> {
            try {
                // onActivityResult does not match request code 1, so the resolution outcome goes
                // to the superclass.
                status.startResolutionForResult(this, 1);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "LocationResolutionListener - listener: ", e);
            }
        };

        // Only receives while registered, which is between onResume and onPause, so the screen
        // reacts to these broadcasts only in the foreground.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.velvivel.mdm.GCM_FAILED":
                        getLogTag();
                        Log.e(TAG, "GCM_FAILED..");
                        updateGcmLayout();
                        break;
                    // A VPN stop or a global settings change can alter both the cards and the
                    // stored user details, so both are refreshed.
                    case "com.velvivel.mdm.vpn.service.stopped":
                    case "com.velvivel.mdm.GLOBAL_SETTINGS_UPDATED":
                        refreshLayouts(MainActivity.this);
                        loadUserInfo();
                        break;
                    // OS update and work-account changes only affect card visibility, so the user
                    // details are not reloaded.
                    case "com.velvivel.mdm.OS_UPDATE_CHANGED":
                    case "com.velvivel.mdm.WORK_ACCOUNT_ADDED":
                        refreshLayouts(MainActivity.this);
                        break;
                    // Raises agent alert 3 without touching the layout.
                    case "com.velvivel.IGNORE_BATTERY_OPT":
                        VelvivelApplication.showAgentAlert(3);
                        break;
                    // A launcher stop or a platform location mode change re-checks the
                    // nearby-devices permission on Android 12 and later, then the location card.
                    case "com.velvivel.launcher.stop":
                    case LocationManager.MODE_CHANGED_ACTION:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            recheckNearbyDevices(MainActivity.this);
                        }
                        if (MdmUtil.shouldEnforceHighAccuracy()) {
                            refreshLocationLayout(MainActivity.this);
                        } else {
                            // When high accuracy is not enforced the card is hidden directly,
                            // skipping updateLocationLayout and its settings check.
                            locationEnforceLayout.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        // Unknown actions are only logged at debug level.
                        getLogTag();
                        LogUtil.logDebug(TAG, "onReceive: unknown: " + action);
                }
            }
        };
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Static helpers that take the activity and forward to its instance methods, so code holding
     * only a MainActivity reference can call them.
     */
    public static void recheckNearbyDevices(MainActivity activity) {
        activity.checkNearbyDevicesPermission();
    }

    public static void refreshLocationLayout(MainActivity activity) {
        activity.updateLocationLayout();
    }

    /**
     * Creates the token first, then on Android 8 and later asks for the device credential under
     * request code 1001; onActivityResult hides the card on RESULT_OK. Below Android 8 only the
     * token is created, and any exception from the keyguard step is logged and swallowed.
     */
    public static void activatePasswordToken(MainActivity activity) {
        MdmUtil.createPasswordToken(activity);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = activity.getSystemService(KeyguardManager.class);
                Intent confirmIntent = km.createConfirmDeviceCredentialIntent(null, null);
                activity.startActivityForResult(confirmIntent, 1001);
            }
        } catch (Exception e) {
            Log.e(TAG, "activatePasswordToken: " + e.getMessage());
        }
    }

    /**
     * Shows the same dialog as showMessageDialog: a single OK button that runs the listener, and
     * cancelable controls whether back or an outside tap closes it.
     */
    public static void showConfirmDialog(MainActivity activity, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        activity.showMessageDialog(message, cancelable, listener);
    }

    /**
     * With GPS disabled, only alert 5 is shown. The two isSupportedVendor() branches below are exclusive, so
     * exactly one of them runs.
     */
    public static void enforceLocation(MainActivity activity) {
        Context appContext = activity.getApplicationContext();
        if (MdmUtil.isGpsDisabled(appContext)) {
            VelvivelApplication.showAgentAlert(5);
        } else {
            if (!ConnectivityUtils.isSupportedVendor()) {
//          Android 4.4 and above devices are checked for location enable or not
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (LocationUtil.isPlayServicesAvailable(appContext)) {
                        // The isDeviceOwner flag (TV devices) opens location settings directly;
                        // other devices go through the Play services check, whose listener starts
                        // the resolution dialog.
                        if (activity.isDeviceOwner) {
                            MdmUtil.openLocationSettings(activity);
                        } else {
                            LocationUtil.checkLocationSettings(appContext, activity.locationResolutionListener);
                        }
                    } else if (MdmUtil.isActionAvailable(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity)) {
                        LocationUtil.goToLocationSettings(appContext);
                    } else {
                        Log.d(TAG, "enforceLocation: location settings unavailable");
                    }
                } else {
                    // Below Android 4.4 the settings screen opens only when no location provider
                    // is enabled.
                    if (!LocationUtil.isLocationProviderEnabled(appContext)) {
                        LocationUtil.goToLocationSettings(appContext);
                    }
                }
            }

            // The vendor path decides by SDK level: before 7.1 any enabled provider is enough,
            // from 7.1 high-accuracy mode is required, and either gap just opens location
            // settings.
            if (ConnectivityUtils.isSupportedVendor()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
//            Sdk 24 and below devices should enable location from same screen
                    if (!LocationUtil.isLocationProviderEnabled(appContext)) {
                        LocationUtil.goToLocationSettings(appContext);
                    }
                } else {
//            Sdk 25 and above devices should be able to configure the location accuracy
                    if (!LocationUtil.isHighAccuracyMode(appContext)) {
                        LocationUtil.goToLocationSettings(appContext);
                    }
                }
            }
        }

    }

    /**
     * Opens the platform's set-new-password screen; the work passcode card uses it.
     */
    public static void openSetNewPassword(MainActivity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        activity.startActivity(intent);
    }

    public static void refreshLayouts(MainActivity activity) {
        activity.updateLayoutVisibility();
    }

    /**
     * Each tap swaps between the full and the shortened email, once loadUserInfo has shortened
     * something; a 45-character email shows its first 39 characters plus "..." and all 45 after a
     * tap. Because isNameTruncated is shared, a long name alone also enables this toggle.
     */
    public void ShowFullEmailAddress(View view) {
        if (isNameTruncated) {
            if (!emailExpanded) {
                userEmailView.setText(fullEmail);
                emailExpanded = true;
            } else {
                userEmailView.setText(emailShort);
                emailExpanded = false;
            }
        }
    }

    /**
     * Same toggle for the owner name: a 25-character name shows its first 19 characters plus
     * "...", 22 characters in all, and the full 25 after a tap.
     */
    public void ShowFullOwnerName(View view) {
        if (isNameTruncated) {
            if (!ownerNameExpanded) {
                userNameView.setText(fullOwnerName);
                ownerNameExpanded = true;
            } else {
                userNameView.setText(ownerNameShort);
                ownerNameExpanded = false;
            }
        }
    }

    /**
     * VpnService.prepare returns null when consent is already given; the result is then fed
     * straight into onActivityResult with RESULT_OK, so both paths end in HexVpnService.start.
     */
    public static void startVpn(MainActivity activity) {
        Log.i(TAG, "Switch on");

        Intent prepare = VpnService.prepare(activity);
        if (prepare == null) {
            Log.e(TAG, "Prepare done");
            activity.onActivityResult(159, RESULT_OK, null);

        } else {
            Log.i(TAG, "Start intent=" + prepare);
            try {

                // The system consent dialog answers through onActivityResult under request code
                // 159.
                activity.startActivityForResult(prepare, 159);

            } catch (Throwable ex) {
                // Prepare failed
                Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
                // A failure to launch consent is passed on as RESULT_CANCELED, which
                // onActivityResult hands to the superclass, so the VPN service does not start.
                activity.onActivityResult(159, RESULT_CANCELED, null);
            }
        }
    }

    public static void openRemoteView(MainActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), RemoteViewActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Needs three grants at once: usage stats, overlay (waived when the app cannot change Wi-Fi
     * state) and installing from unknown sources; if any is missing it shows the permissions
     * dialog instead of activating.
     */
    public void activateKiosk() {


        if (MdmUtil.hasUsageStatsPermission(this) && (MdmUtil.hasOverlayPermission(this) || !MdmUtil.canChangeWifiState(this)) && MdmUtil.canInstallUnknownSources(this)) {
            // When MdmUtil reports device owner but the TV flag is false, only the kiosk lock flag
            // is set, and control still reaches the launcher handling below.
            if (MdmUtil.isDeviceOwner(this) && !isDeviceOwner) {
                DeviceUtils.setKioskLockEnabled(this, true);
            } else
                // If kiosk already activated deactivate it else activate it
                if (DeviceCapabilities.isKnoxSupported()) {
                // On Knox devices the button toggles: an active kiosk is stopped and the method
                // returns. Otherwise the Knox kiosk is activated only at Knox API level 15 or
                // above, and the launcher handling below still runs.
                try {
                    if (DeviceUtils.getInstance().isKioskActive(this)) {
                        DeviceUtils.stopKiosk(this);
                        return;
                    }
                    if (EnterpriseDeviceManager.getAPILevel() >= 15) {
                        DeviceUtils.activateKnoxKiosk(this);

                    }
                } catch (Exception e) {
                    Log.e(TAG, "activateKiosk exception " + e.getMessage());
                }
            } else {
                // A supported vendor with its service available, or a TV, locks through the kiosk
                // controller and closes this screen; all other devices continue to the launcher
                // handling.
                if ((ConnectivityUtils.isSupportedVendor() && ConnectivityUtils.isVendorServiceAvailable()) || isDeviceOwner) {
                    DeviceUtils.getKioskController().lockDevice(this);
                    finish();
                    return;
                }
            }

            // If this app is already the home launcher, kiosk mode is stored in default
            // preferences and the home intent is fired so the launcher takes over, then this
            // screen closes.
            if (DeviceUtils.isCurrentLauncher(this)) {
                Log.d("kiosklock", "current launcher true");
                Log.d("kiosklock", "loading main activity");
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_kiosk_mode", true).apply();
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                finish();

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                DeviceUtils.getKioskController().lockDevice(this);
            } else {
                Log.d("kiosklock", "current launcher false");
                String defaultLauncherPackage = DeviceUtils.getDefaultLauncherPackage(this);
                // A default launcher package of "android" leads to resetting the launcher and
                // storing the activation flag; any other package is named in an alert instead.
                if (defaultLauncherPackage.equals("android")) {
                    DeviceUtils.resetLauncher(this);
                    final PreferenceStore preferenceStore = new PreferenceStore(this.getApplicationContext());
                    preferenceStore.putBoolean("isHexLauncherActivated", true);
                } else {
                    VelvivelApplication.showDefaultLauncherAlert(this, defaultLauncherPackage);
                }

            }
        } else {
//					Inflate layout
            View dialoglayout = LayoutInflater.from(this).inflate(R.layout.alert_permissions, null);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dialoglayout);
            final ArrowButton btnUsage = dialoglayout.findViewById(R.id.btn_usage);
            final ArrowButton btnOverlay = dialoglayout.findViewById(R.id.btn_overlay);
            final ArrowButton unknownSource = dialoglayout.findViewById(R.id.btn_unknown_source);


            final Button activate = dialoglayout.findViewById(R.id.btn_activate);
            final Button cancel = dialoglayout.findViewById(R.id.btn_cancel);

            View viewOverlay = dialoglayout.findViewById(R.id.viewOverlay);
            View viewUnknownSource = dialoglayout.findViewById(R.id.viewUnknownSource);
            LinearLayout layoutOverlay = dialoglayout.findViewById(R.id.layoutOverlay);
            LinearLayout layoutUnknownSource = dialoglayout.findViewById(R.id.layoutUnknownSource);

            // The overlay row is hidden below Android 6 and the unknown-sources row below Android
            // 8, the levels from which those grants are separate per-app settings.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                viewOverlay.setVisibility(View.GONE);
                layoutOverlay.setVisibility(View.GONE);
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                viewUnknownSource.setVisibility(View.GONE);
                layoutUnknownSource.setVisibility(View.GONE);
            }

            btnUsage.setOnClickListener(new UsageAccessClickListener(this));
            btnOverlay.setOnClickListener(new OverlayPermissionClickListener(this));
            unknownSource.setOnClickListener(new UnknownSourcesClickListener(this));

            // Not cancelable, so the dialog closes only through the activate or cancel buttons,
            // whose listeners are given this dialog.
            final AlertDialog alertDialog = alertDialogBuilder.setCancelable(
                    false).create();

            activate.setOnClickListener(new KioskActivateClickListener(this, alertDialog));
            cancel.setOnClickListener(new KioskCancelClickListener(this, alertDialog));
            alertDialog.show();

        }
    }



    /**
     * Binds every card view into the fields that updateLayoutVisibility and the location methods
     * use, and wires the click handlers; the card visibility itself is first decided in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MdmUtil.isWorkProfileApp(this)) {
            this.setTitle(R.string.title_activity_main_work);
        } else {
            this.setTitle(R.string.title_activity_main);
        }

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        Log.e(TAG,"checkProvisionStatus: ");
        // finish only takes effect after onCreate returns, so the rest of the setup below still
        // runs for an unprovisioned device.
        if (!AfwUtil.isProvisioned(this)) {
            finish();
        }
        userNameView = findViewById(R.id.user_name);
        userEmailView = findViewById(R.id.user_email);

        reportedView = findViewById(R.id.user_reported);

        navigationView = findViewById(R.id.navigation_view);
        final View headerView = navigationView.getHeaderView(0);
        headerUserName = headerView.findViewById(R.id.header_user_name);
        headerUserEmail = headerView.findViewById(R.id.header_user_email);
        // isDeviceOwner is set only here, and later methods read it without re-checking.
        isDeviceOwner = MdmUtil.isTelevision(this);
        try {
            if (isDeviceOwner) {
                navigationView.getMenu().removeItem(R.id.item_certificates);
            }
            // Without touch mode, such as keyboard or D-pad navigation, both drawer groups are
            // made non-checkable.
            if (!navigationView.isInTouchMode()) {
                navigationView.getMenu().setGroupCheckable(R.id.group_items, false, true);
                navigationView.getMenu().setGroupCheckable(R.id.group_terms, false, true);
            }
            navigationView.setNavigationItemSelectedListener(new MainNavigationListener(this));

            // Initialize drawer layout and drawer toggle
            drawerLayout = findViewById(R.id.drawer);
            ActionBarDrawerToggle drawerToggle = new MainDrawerToggle(this, this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();

        } catch (Exception e) {
            Log.e(TAG, "initNavigationDrawer exception " + e.getMessage());
        }

        // A policy that arrived before permissions were granted is re-applied once: the flag is
        // cleared first, then PendingPolicyTask runs on a plain background thread.
        if (MdmUtil.isPolicyAppliedBeforePermission(this) && AfwUtil.isProvisioned(this)) {
            final PreferenceStore preferenceStore = new PreferenceStore(this.getApplicationContext());
            preferenceStore.putBoolean("isPolicyAppliedBeforePermission", false);
            Thread t = new Thread(new PendingPolicyTask(this));
            t.start();


        }


        kioskLayout = (LinearLayout) findViewById(R.id.kiosk_layout);
        gcmRetryLayout = (LinearLayout) findViewById(R.id.layout_gcm_try);
        remoteLayout = (LinearLayout) findViewById(R.id.remoteLayout);
        remoteAppTitle = (TextView) findViewById(R.id.remote_app_title);
        remoteInstallMsg = (TextView) findViewById(R.id.remote_install_msg);
        passwordPromptLayout = (LinearLayout) findViewById(R.id.password_prompt_layout);
        workPasscodeLayout = (LinearLayout) findViewById(R.id.workpasscodeLayout);
        workAccountLayout = findViewById(R.id.workAccountLayout);
        passwordTokenLayout = findViewById(R.id.password_token_layout);
        upgradeLayout = findViewById(R.id.upgrade_layout);
        locationEnforceLayout = findViewById(R.id.location_enforce_layout);
        postNotificationsLayout = findViewById(R.id.post_notifications_permission_layout);
        kioskButton = findViewById(R.id.btn_kiosk);
        workPasscodeButton = (Button) findViewById(R.id.btn_work_passcode);
        workAccountButton = (Button) findViewById(R.id.btn_work_account);
        remoteViewButton = (ArrowButton) findViewById(R.id.btn_remote_view);
        passwordButton = (Button) findViewById(R.id.btn_password);
        passwordTokenButton = findViewById(R.id.btn_password_token);
        upgradeButton = findViewById(R.id.btn_upgrade);
        gcmRetryButton = (Button) findViewById(R.id.gcm_retry);
        vpnEnableLayout = findViewById(R.id.vpn_enable_layout);
        vpnButton = findViewById(R.id.btn_vpn);
        locationEnforceButton = findViewById(R.id.btn_location_enforce);
        postNotificationsButton = findViewById(R.id.btn_permission_post_notifications);
        passwordTokenContent = findViewById(R.id.password_token_content);
        locationContent = findViewById(R.id.location_enforce_content);
        separatorLine = (View) findViewById(R.id.separate_line);
        separatorLine1 = (View) findViewById(R.id.separate_line1);
        separatorLine3 = (View) findViewById(R.id.separate_line3);
        separatorLine4 = (View) findViewById(R.id.separate_line4);
        separatorLine5 = (View) findViewById(R.id.separate_line5);
        separatorLine6 = (View) findViewById(R.id.separate_line6);
        separatorLine7 = (View) findViewById(R.id.separate_line7);

        // Needs locationEnforceButton and locationContent bound above, since updateLocationTexts
        // writes to both.
        updateLocationTexts();
        if (MdmUtil.isProfileOwner(this)) {
            passwordTokenContent.setText(getResources().getString(R.string.password_token_contant_profile_owner));
        } else {
            passwordTokenContent.setText(getResources().getString(R.string.password_token_contant));
        }
        kioskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateKiosk();

            }
        });


        // Starts registration again and hides the retry card at once; updateGcmLayout shows it
        // again if a later GCM failure broadcast arrives.
        gcmRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoMessage("FCM registration initiated");
                GcmRegistrar.register(getApplicationContext());
                gcmRetryLayout.setVisibility(View.GONE);

            }
        });

        remoteViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemoteView(MainActivity.this);
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MdmUtil.openPasswordSettings(MainActivity.this);
            }
        });
        vpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVpn(MainActivity.this);
            }
        });

        // The card is re-evaluated right away from isPasswordTokenActive; onActivityResult also
        // hides it when the credential confirmation returns RESULT_OK.
        passwordTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activatePasswordToken(MainActivity.this);

                passwordTokenLayout.setVisibility(MdmUtil.isPasswordTokenActive(MainActivity.this) ? View.GONE : View.VISIBLE);
            }
        });

        // The dialog text depends on whether the device uses A/B updates, which install before a
        // later reboot, or needs an immediate reboot.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                String toastMsg;

                if (SystemUpdateUtil.isAbUpdateDevice()) {
                    message = "Device will reboot shortly to install the system updates. This might take a few minutes. Any unsaved work may be lost.";
                    toastMsg = "Update initiated...";
                } else {
                    message = "Device will reboot now to install updates. Any unsaved work may be lost.";
                    toastMsg = "Rebooting the device to install system updates...";
                }

                showConfirmDialog(MainActivity.this, message, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored upgrade flag is cleared before the update is applied, so
                        // updateLayoutVisibility keeps the card hidden afterwards.
                        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                        preferenceStore.putBoolean("isUpgradeAvailable", false);

                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();

                        SystemUpdateUtil.applySystemUpdate();
                        upgradeLayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        // The button is disabled after one tap; updateLocationLayout is what enables it again.
        locationEnforceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.enforceLocation(MainActivity.this);
                locationEnforceButton.setEnabled(false);
            }
        });

        passwordButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getCompatDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        workAccountButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getCompatDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        workPasscodeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getCompatDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        passwordTokenButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getCompatDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        locationEnforceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getCompatDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        workPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetNewPassword(MainActivity.this);
            }
        });

        // canSafelyAddAccount gates the flow; when it returns false the cards are re-evaluated,
        // which hides this card because its visibility check also requires canSafelyAddAccount.
        workAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workAccountManager.canSafelyAddAccount()) {
                    // Request the work user token from the enrollment service
                    try {
                        // State 1 marks a token request in flight, and the button stays disabled
                        // until onReceiveResult enables it again.
                        workAccountManager.state = 1;
                        workAccountButton.setEnabled(false);
                        showProgress("Configuring work account", false);
                        // The callback field routes the service reply to onReceiveResult on this
                        // activity.
                        ServiceResultReceiver tokenReceiver = new ServiceResultReceiver(new Handler());
                        tokenReceiver.callback = MainActivity.this;
                        Intent intent = new Intent("com.velvivel.mdm.GET_AFW_USER");
                        intent.putExtra("receiver", tokenReceiver);
                        // From Android 8 the request is queued as JobIntentService work under job
                        // id 927541, since background service starts are restricted there; older
                        // versions start EnrollmentService directly with the same intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JobIntentService.enqueueWork(MainActivity.this, EnrollmentJobService.class, 927541, intent);
                        } else {
                            intent.setClass(MainActivity.this, EnrollmentService.class);
                            startService(intent);
                        }
                    } catch (Exception e) {
                        workAccountManager.state = 0;
                        Log.e(TAG, "getAfwUserToken: ", e);
                    }
                } else {
                    updateLayoutVisibility();
                }
            }
        });

        // On Android 12 and later the Bluetooth permissions are requested here only when they are
        // missing, the stored flag shows no earlier request, and the policy does not control
        // Bluetooth; checkNearbyDevicesPermission covers the policy-controlled case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            PreferenceStore defaultInstance = PreferenceStore.getInstance();
            boolean hasRequestedBluetoothPermission = defaultInstance.getBoolean("hasRequestedBluetoothPermisison", false);
            if (!MdmUtil.hasBluetoothPermissions() && !hasRequestedBluetoothPermission) {
                RestrictionPolicy restrictionPolicy = BasePasscodePolicy.loadPolicy(
                        RestrictionPolicy.class,
                        "com.velvivel.mdm.android.common",
                        "com.velvivel.android.restriction"
                );
                // A missing policy counts as not controlling Bluetooth.
                boolean isRestrictionPolicyEnabled = (restrictionPolicy != null) && restrictionPolicy.isBluetoothControlled();
                if (!isRestrictionPolicyEnabled) {
                    RuntimePermissionHelper requester = new RuntimePermissionHelper(VelvivelApplication.appContext);
                    requester.requestPermissions(
                        new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                        },
                        new BluetoothPermissionCallback(this, defaultInstance),
                        false
                    );
                }
            }
        }

        postNotificationsButton.setOnClickListener(view -> MdmUtil.openOwnAppSettings(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sync also spins the toolbar item's view with the rotate animation.
        if (id == R.id.action_sync_now) {
            MdmUtil.syncDevice();
            findViewById(id).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_sync));

        }
        // With GPS off, alert 6 is raised. Otherwise, if not in high accuracy and Play services
        // exist, TV devices open settings directly and others get the resolution flow; every
        // remaining case shows the location note dialog.
        if (id == R.id.action_location) {
            try {
                Context appContext = getApplicationContext();
                if (MdmUtil.isGpsDisabled(appContext)) {
//                    GPS location disabled
                    VelvivelApplication.showAgentAlert(6);
                } else {
                    if (!LocationUtil.isHighAccuracyMode(appContext) && LocationUtil.isPlayServicesAvailable(appContext)) {
                        if (isDeviceOwner) {
                            MdmUtil.openLocationSettings(appContext);
                        } else {
                            LocationUtil.checkLocationSettings(appContext, locationResolutionListener);
                        }
                    } else {
                        //show prompt dialog
                        LocationUtil lu = new LocationUtil();
                        lu.showLocationNoteDialog(MainActivity.this);
                    }
                }

            } catch (Exception e) {
                Log.d("LocationUtil", "pushLocation Exception ", e);
            }
        }
        // Every item, including the two handled above, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Cancelling it here means onStart builds a fresh one if permissions are still missing.
        if (permissionDialog != null) {
            permissionDialog.cancel();
        }
        try {
            // Pairs with the registration in onResume.
            unregisterReceiver(actionReceiver);
            if (batteryDialog != null && batteryDialog.isShowing()) {
                batteryDialog.dismiss();

            }
            if (storageDialog != null && storageDialog.isShowing()) {
                storageDialog.dismiss();
            }
        } catch (Exception e) {
            // Receiver may not be registered
        }

    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On Android 13 and later a missing notification permission takes priority: a dialog
        // pointing to the app settings is shown and the general denial check below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isPostNotificationAllowed = MdmUtil.hasNotificationPermission();
            if (!isPostNotificationAllowed) {
                permissionDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.Theme_AlertDialog)
                ).setMessage(
                    "Starting Android 13, " + getResources().getString(R.string.permission_post_notifications_msg)
                ).setPositiveButton(
                    "CONTINUE",
                    (dialogInterface, i) -> MdmUtil.openOwnAppSettings(this)
                ).setCancelable(true).create();
                permissionDialog.show();
                return;
            }
        }

        // Any single denied entry opens this app's details page in system settings; an empty
        // results array, as from a cancelled request, matches nothing and opens nothing.
        if (Arrays.stream(grantResults).anyMatch(result -> result == PackageManager.PERMISSION_DENIED)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());

        // A stored count above 3 (4 or more failed attempts) makes the retry card follow the
        // current registration state.
        if (preferenceStore.getInt("gcmEnableRetryAttempt", 0) > 3) {
            updateGcmLayout();
        }

        // Runs before the dialogs and receiver below, so the cards reflect state as of this
        // resume.
        updateLayoutVisibility();

        // On Android 11 and later, devices other than TVs without all-files access get a
        // non-cancelable storage dialog, built only when none is already showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !MdmUtil.isTelevision(getApplicationContext()) && !MdmUtil.hasAllFilesAccess()) {

//           Enable storage permission
            if (storageDialog == null || !storageDialog.isShowing()) {
                String storageTitle = getString(R.string.permission_manage_external_storage);
                String message = getString(R.string.manage_external_storage_message_home);
                SpannableStringBuilder ss = new SpannableStringBuilder(message);
                String grantAccess = getString(R.string.grant_access);

                // Make bold substring
                try {
                    // Every occurrence of the phrase is bolded, because each search restarts at
                    // index plus length. With the phrase at 10 and 50, spans cover 10 to 26 and 50
                    // to 66, and the next search from 66 returns -1.
                    if (message.contains("All Files access")) {
                        int index = 0, length = 0;
                        while ((index = message.indexOf("All Files access", index + length)) != -1) {
                            length = "All Files access".length();
                            ss.setSpan(new StyleSpan(Typeface.BOLD), index, index + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog));
                // Set the dialog title
                builder.setTitle(storageTitle)

                        // Set the dialog message
                        .setMessage(ss)

                        // Add action buttons
                        .setPositiveButton(grantAccess, new StorageAccessClickListener(this))
                        .setCancelable(false);
                storageDialog = builder.create

                        ();
                storageDialog.show();
            }
        }


        loadUserInfo();
        try {
            // The filter must list every action that the switch in actionReceiver handles; an
            // action handled there but missing here is never delivered.
            IntentFilter actionFilter = new IntentFilter();

            actionFilter.addAction("com.velvivel.mdm.GCM_FAILED");
            actionFilter.addAction("com.velvivel.mdm.GLOBAL_SETTINGS_UPDATED");
            actionFilter.addAction("com.velvivel.mdm.OS_UPDATE_CHANGED");
            actionFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
            actionFilter.addAction("com.velvivel.launcher.stop");
            actionFilter.addAction("com.velvivel.IGNORE_BATTERY_OPT");
            actionFilter.addAction("com.velvivel.mdm.vpn.service.stopped");
            actionFilter.addAction("com.velvivel.mdm.WORK_ACCOUNT_ADDED");
            MdmUtil.registerNotExported(this, actionReceiver, actionFilter);

        } catch (Exception e) {
            // Ignore
        }

        // Location mode may have changed while the screen was paused, so the texts are computed
        // again.
        updateLocationTexts();

        // Shown only when admin settings require it, the app is still battery-optimised, and the
        // user has not pressed IGNORE before; IGNORE stores the skip flag so later resumes do not
        // show it.
        if (MdmUtil.isBatteryOptDisabledForAdmin(this) && !MdmUtil.isBatteryOptimizationIgnored(this)) {
            if (!MdmUtil.isBatteryOptimizationSkipped(this)) {
                View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_generic_msg, null);

                TextView title = contentView.findViewById(R.id.pTitle);
                TextView msg = contentView.findViewById(R.id.pMessage);
                msg.setTypeface(null, Typeface.NORMAL);

                title.setText(R.string.permission_battery_optimisation);
                msg.setText(R.string.battery_optimisation_message);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)

                        .setView(contentView)
                        .setPositiveButton("OK", (dialog, which) ->
                                MdmUtil.requestIgnoreBatteryOptimization(this))
                        .setNegativeButton("IGNORE", (dialog, which) ->
                                PreferenceStore.getInstance(this)
                                        .putBoolean("isBatteryOptimizationSkipped", true));

                batteryDialog = builder.create();
                batteryDialog.show();
            }
        }

        // Checked on every resume, so a permission granted or revoked in settings is picked up on
        // return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkNearbyDevicesPermission();
        }
    }

    /**
     * Defaults are set first, and each later matching check overwrites them, so the last match
     * wins. The GPS-only and isSupportedVendor() checks at the end decide the final text on older versions.
     */
    public final void updateLocationTexts() {
        Context applicationContext = getApplicationContext();
        locationEnforceButton.setText(getResources().getString(R.string.enable_accuracy_btn));
        locationContent.setText(getResources().getString(R.string.loc_with_gplay));

        // MIUI on Android 9 and later: location on but not in high accuracy switches to the
        // improve-accuracy wording.
        if (MdmUtil.isMiuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (LocationUtil.isLocationProviderEnabled(applicationContext)
                    && !LocationUtil.isHighAccuracyMode(applicationContext)) {
//                        Android 9 and above
                locationContent.setText(getResources().getString(R.string.loc_enabled_without_gplay));
                locationEnforceButton.setText(getResources().getString(R.string.improve_accuracy_btn));
            }
        }

        // Without Play services below Android 9, only the content text changes, and the button
        // keeps the default label.
        if (!LocationUtil.isPlayServicesAvailable(applicationContext) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
            locationContent.setText(getResources().getString(R.string.loc_without_gplay));
        }

        // Because of the else-if, the vendor override applies only when GPS-only mode is not in
        // effect; on Android 8 with GPS-only, the improve-accuracy text wins even on a supported
        // vendor.
        if (LocationUtil.isGpsOnlyEnabled(applicationContext) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            locationContent.setText(getResources().getString(R.string.loc_enabled_without_gplay));
            locationEnforceButton.setText(getResources().getString(R.string.improve_accuracy_btn));
        } else if (ConnectivityUtils.isSupportedVendor() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            locationContent.setText(getResources().getString(R.string.loc_with_gplay));
        }
    }

    /**
     * The retry card shows only while GCM registration is missing; an exception leaves it as it
     * was.
     */
    public void updateGcmLayout() {
        try {
            if (LocationUtil.isGcmRegistered(this)) {
                gcmRetryLayout.setVisibility(View.GONE);
            } else {
                gcmRetryLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    public void loadUserInfo() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());

        fullOwnerName = preferenceStore.getString("UserName", "");
        fullEmail = preferenceStore.getString("Email", "");

        ownerNameShort = fullOwnerName;
        emailShort = fullEmail;
        // A name of exactly 20 characters stays whole; at 21 it becomes its first 19 plus "...",
        // 22 characters in all. Emails are cut the same way above 40, to 39 plus "...".
        if (fullOwnerName.length() > 20) {
            isNameTruncated = true;

            ownerNameShort = fullOwnerName.substring(0, 19) + "...";
        }
        if (fullEmail.length() > 40) {
            isNameTruncated = true;
            emailShort = fullEmail.substring(0, 39) + "...";
        }
        userNameView.setText(ownerNameShort);

        userEmailView.setText(emailShort);
        // The stored email can be the literal text "null"; the email view is then hidden and the
        // header shows a single space.
        if (fullEmail.equals("null")) {
            userEmailView.setVisibility(View.GONE);
        } else {
            userEmailView.setVisibility(View.VISIBLE);
        }
        // The last report time defaults to 0 when never stored and is passed to formatReportedTime
        // for display.
        reportedView.setText(formatReportedTime(preferenceStore.getLong("lsatReported", 0L)));
        headerUserName.setText(ownerNameShort);
        if (fullEmail.equals("null")) {
            headerUserEmail.setText(" ");
        } else {
            headerUserEmail.setText(emailShort);
        }
    }

    /**
     * Works in two passes: each card is set from its own condition, then the separators are
     * switched on from the resulting visibilities, so the separator checks must stay after every
     * card update. All separators start hidden so stale ones disappear; an exception silently
     * stops the pass part way.
     */
    public final void updateLayoutVisibility() {
        separatorLine.setVisibility(View.GONE);
        separatorLine1.setVisibility(View.GONE);
        separatorLine3.setVisibility(View.GONE);
        separatorLine4.setVisibility(View.GONE);
        separatorLine5.setVisibility(View.GONE);
        separatorLine6.setVisibility(View.GONE);
        separatorLine7.setVisibility(View.GONE);



        try {
            // The password prompt shows unless the device is compliant and no password is needed.
            if ((ComplianceHolder.getInstance().isCompliant(this) && !MdmUtil.isPasswordNeeded())) {
                passwordPromptLayout.setVisibility(View.GONE);
            } else {
                passwordPromptLayout.setVisibility(View.VISIBLE);
            }

            if (MainScreenChecks.isVpnCardDue(this)) {
                vpnEnableLayout.setVisibility(View.VISIBLE);
            } else {
                vpnEnableLayout.setVisibility(View.GONE);
            }

            // The work passcode card needs profile owner, no completed compliance check, the
            // work-profile app check and a non-TV device.
            if (MdmUtil.isProfileOwner(this) &&
                    !ComplianceHolder.getInstance().isComplianceChecked(this) && MdmUtil
                    .isWorkProfileAppCheck() && !isDeviceOwner) {

                workPasscodeLayout.setVisibility(View.VISIBLE);
            } else {
                workPasscodeLayout.setVisibility(View.GONE);
            }

            // The remote card shows only when remote control was requested, the device is not a
            // profile owner and the active remote package is missing; the two known packages get
            // matching texts, and any other keeps the layout's text.
            if (MainScreenChecks.isRemoteControlRequested(this) && !MdmUtil.isProfileOwner(this)) {
                String remoteViewPackage = DeviceCapabilities.getActivePackage();
                if (!AppInstallHelper.isAppInstalled(remoteViewPackage)) {
                    remoteLayout.setVisibility(View.VISIBLE);
                    if (remoteViewPackage.equals("com.velvivel.hexnoderemote")) {
                        remoteAppTitle.setText(getResources().getString(R.string.title_download_remote_view));
                        remoteInstallMsg.setText(getResources().getString(R.string.remote_download_msg));
                    } else if (remoteViewPackage.equals("com.velvivel.hexnodeassist")) {
                        remoteAppTitle.setText(getResources().getString(R.string.title_download_assist));
                        remoteInstallMsg.setText(getResources().getString(R.string.assist_download_msg));
                    }
                } else {
                    remoteLayout.setVisibility(View.GONE);
                }
            } else {
                remoteLayout.setVisibility(View.GONE);
            }

            DeviceUtils.getKioskController();
            if (DeviceUtils.isKioskEnabled(this)) {
                kioskLayout.setVisibility(View.VISIBLE);
            } else {
                kioskLayout.setVisibility(View.GONE);
            }

            // The work-account card is offered only in the "com.velvivel.mdm.work" package, and
            // only while the manager reports an account can still be added.
            if (MdmUtil.isLollipopOrNewer() && this.getPackageName().equals("com.velvivel.mdm.work") && !AfwUtil.isPersonalAfwType(this)
                    && !MdmUtil.isWorkAccountBlocked(this) && WorkAccountManager.getInstance().canSafelyAddAccount()) {
                workAccountLayout.setVisibility(View.VISIBLE);
            } else {
                workAccountLayout.setVisibility(View.GONE);
            }

            // TV devices never see the password token card.
            if(!isDeviceOwner && !MdmUtil.isPasswordTokenActive(this)) {
                passwordTokenLayout.setVisibility(View.VISIBLE);
            } else {
                passwordTokenLayout.setVisibility(View.GONE);
            }

            PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
            if(preferenceStore.getBoolean("isUpgradeAvailable", false)) {
                upgradeLayout.setVisibility(View.VISIBLE);
            } else {
                upgradeLayout.setVisibility(View.GONE);
            }

            // On the Play services path the location card is set later by the settings-check
            // callback, so the separator checks below read whatever visibility it had at this
            // moment.
            if(MdmUtil.shouldEnforceHighAccuracy()){
                updateLocationLayout();
            } else {
                locationEnforceLayout.setVisibility(View.GONE);
            }
            // Below Android 13 this card's visibility is not set here and keeps whatever it had.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean isPostNotificationsAllowed = MdmUtil.hasNotificationPermission();
                if (!isPostNotificationsAllowed) {
                    postNotificationsLayout.setVisibility(View.VISIBLE);
                } else {
                    postNotificationsLayout.setVisibility(View.GONE);
                }
            }

            // Each separator turns on when its own card and at least one card above it are
            // visible; with only kiosk and VPN showing, separatorLine3 alone turns on.
            if (remoteLayout.getVisibility() == View.VISIBLE && kioskLayout.getVisibility() == View.VISIBLE) {
                separatorLine.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE) && passwordPromptLayout.getVisibility() == View.VISIBLE) {
                separatorLine1.setVisibility(View.VISIBLE);
            }


            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE) && vpnEnableLayout.getVisibility() == View.VISIBLE) {
                separatorLine3.setVisibility(View.VISIBLE);
            }


            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE
                    ||vpnEnableLayout.getVisibility() == View.VISIBLE) && passwordTokenLayout.getVisibility() == View.VISIBLE) {
                separatorLine4.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE
                    || vpnEnableLayout.getVisibility() == View.VISIBLE || passwordTokenLayout.getVisibility() == View.VISIBLE) && upgradeLayout.getVisibility() == View.VISIBLE) {
                separatorLine5.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE
                    || vpnEnableLayout.getVisibility() == View.VISIBLE || passwordTokenLayout.getVisibility() == View.VISIBLE ) && locationEnforceLayout.getVisibility() ==View.VISIBLE) {
                separatorLine6.setVisibility(View.VISIBLE);
            }

            if ((kioskLayout.getVisibility() == View.VISIBLE || remoteLayout.getVisibility() == View.VISIBLE || passwordPromptLayout.getVisibility() == View.VISIBLE
                    || vpnEnableLayout.getVisibility() == View.VISIBLE || passwordTokenLayout.getVisibility() == View.VISIBLE || locationEnforceLayout.getVisibility() ==View.VISIBLE)
                    && postNotificationsLayout.getVisibility() == View.VISIBLE) {
                separatorLine7.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            // Ignore
        }
    }



    /**
     * Enables the location button and refreshes its texts, then picks the card's visibility by
     * vendor, SDK level and Play services availability.
     */
    public final void updateLocationLayout() {
        Context applicationContext = getApplicationContext();

        locationEnforceButton.setEnabled(true);
        updateLocationTexts();

        // Non-vendor devices on Android 4.4 and later with Play services: TV devices already in
        // high accuracy hide the card, and every other case goes through the asynchronous settings
        // check.
        if (!ConnectivityUtils.isSupportedVendor()) {
//          Android 4.4 and above devices are checked for location enable or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Context context = getApplicationContext();
                if (LocationUtil.isPlayServicesAvailable(context)) {
                    boolean highAccuracy = LocationUtil.isHighAccuracyMode(context);
                    if (highAccuracy && isDeviceOwner) {
                        locationEnforceLayout.setVisibility(View.GONE);
                    } else {
                        // Asks for high accuracy with a 10000 ms interval and a 5000 ms fastest
                        // interval. LocationSettingsResultCallback decides the card's visibility
                        // once the check completes.
                        // The client of the previous check is let go before a new one connects
                        if (googleApiClient != null) googleApiClient.disconnect();
                        googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
                        googleApiClient.connect();
                        LocationRequest locationRequest = new LocationRequest();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(10000L);
                        locationRequest.setFastestInterval(5 * 1000);
                        List<LocationRequest> locationRequests = new ArrayList<>();
                        locationRequests.add(locationRequest);
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addAllLocationRequests(locationRequests).setAlwaysShow(true);

                        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                                .setResultCallback(new LocationSettingsResultCallback(this));
                    }
                } else {
                    // Without Play services the card shows only when not in high accuracy and some
                    // activity can open location source settings, since its button leads to that
                    // screen.
                    if (LocationUtil.isHighAccuracyMode(this)) {
                        locationEnforceLayout.setVisibility(View.GONE);
                    } else {
                        if (MdmUtil.isActionAvailable(Settings.ACTION_LOCATION_SOURCE_SETTINGS, this)) {
                            locationEnforceLayout.setVisibility(View.VISIBLE);
                        } else {
                            locationEnforceLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Below Android 4.4 the card follows whether any location provider is enabled.
                if (!LocationUtil.isLocationProviderEnabled(applicationContext)) {
                    locationEnforceLayout.setVisibility(View.VISIBLE);
                } else {
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // Mirrors the vendor branch of enforceLocation: the card shows in exactly the cases
            // where that branch would open location settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
//          Sdk 24 and below devices should enable location from same screen
                if (!LocationUtil.isLocationProviderEnabled(applicationContext)) {
                    locationEnforceLayout.setVisibility(View.VISIBLE);
                } else {
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            } else {
//          Sdk 25 and above devices should be able to configure the location accuracy
                if (!LocationUtil.isHighAccuracyMode(applicationContext)) {
                    locationEnforceLayout.setVisibility(View.VISIBLE);
                } else {
                    locationEnforceLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each call builds and shows a new dialog and keeps no reference, so callers cannot dismiss it
     * afterwards.
     */
    public final void showMessageDialog(String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog))
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setCancelable(cancelable).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 159 with RESULT_OK starts the VPN service and 1001 with RESULT_OK hides the password
        // token card; everything else, including cancellations of those two and code 1, goes to
        // the superclass.
        if (requestCode == 159 && resultCode == RESULT_OK) {
            HexVpnService.start(this);
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            passwordTokenLayout.setVisibility(View.GONE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer absorbs the press and leaves the exit flag untouched.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView, true);
        } else {
            if (backPressedOnce) {
                finish();
            } else {
                Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
                // The Handler is created on the main thread, so the reset runs there 3000 ms
                // later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            backPressedOnce = false;
                    }
                }, 3000);
            }
        }
    }


    /**
     * Checks and requests the permissions required for the app
     */
    @Override
    public void onStart() {
        super.onStart();
        // A device that is not enrolled is sent to SplashActivity and this screen finishes, but
        // the permission checks below still run during this call.
        if (!MdmUtil.isEnrolled(this)) {
            Intent enrollIntent = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(enrollIntent);
            finish();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The overlay prompt appears only when overlay is missing, the app can change Wi-Fi
            // state and it is not a profile owner; the same Wi-Fi check waives overlay for kiosk
            // activation.
            if (!MdmUtil.hasOverlayPermission(this) && MdmUtil.canChangeWifiState(this) && !MdmUtil.isProfileOwner(this)) {
                //Ask for overlay permission in home screen
                showMessageDialog("Please give draw over the other app permission for Sample MDM", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MdmUtil.requestOverlayPermission(MainActivity.this);
                            }
                        });
            }

            List<String> permissionsList = new ArrayList<>();
            List<String> permissionsNeeded = new ArrayList<>();

            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
            permissionsList.add(Manifest.permission.WRITE_CONTACTS);

            // Legacy storage write is requested only below Android 11 or on TV; onResume's
            // all-files dialog covers other devices on 11 and later.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R || MdmUtil.isTelevision(this)) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                permissionsList.add(Manifest.permission.READ_CONTACTS);
                permissionsList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }

            // On Android 13 and later notifications are requested right away when missing, and the
            // permission also stays in the list, so it is requested again through the rationale
            // dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
                boolean isPostNotificationAllowed = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                if (!isPostNotificationAllowed) {
                    requestRuntimePermissions(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS));
                }
            }

            for (String perm : permissionsList) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }
            Log.d(TAG, "getPermissions: restricted runtime permissions " + permissionsNeeded);
            // The rationale button requests only the missing permissions; if MdmUtil cannot build
            // the rationale it throws InvalidObjectException, and the request is made directly
            // without a dialog.
            if (permissionsNeeded.size() > 0) {
                try {
                    String message = MdmUtil.buildPermissionRationale(new HashSet<>(permissionsNeeded));
                    DialogInterface.OnClickListener listener = (dialogInterface, i) -> requestRuntimePermissions(permissionsNeeded);

                    permissionDialog = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, R.style.Theme_AlertDialog)
                    ).setMessage(message).setPositiveButton("Got it!", listener).setCancelable(true).create();
                    permissionDialog.show();
                } catch (InvalidObjectException e) {
                    requestRuntimePermissions(permissionsNeeded);
                    Log.wtf(TAG, "getPermissions: ", e);
                }
            }
        }
    }

    /**
     * Every request uses code 124; onRequestPermissionsResult does not check the code, so it
     * treats this and any other request the same way.
     */
    public final void requestRuntimePermissions(List<String> permissions) {
        requestPermissions(permissions.toArray(new String[0]), 124);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // statusCode is read before the resultCode check; a missing key gives 0, which takes the
        // connection error path.
        int status = resultData.getInt("statusCode");
        // Only resultCode 3 is handled, and in every one of its outcomes the work account button
        // is enabled again at the end.
        if (resultCode == 3) {
            if (status == 200) {
                try {
                    JSONObject rootJsonObject = new JSONObject(resultData.getString("response"));
                    boolean acknowledged = rootJsonObject.getString("Status").equals("Acknowledge");
                    // Only a Status of "Acknowledge" counts as success; any other value, or a
                    // missing key or bad JSON caught below, resets state to 0 and reports token
                    // failure.
                    if (acknowledged) {
                        workUserToken = rootJsonObject.getString("token");
                        workAccountManager.state = 2;
                        // Account modification is restricted while the account is being added, and
                        // put back to the configured value on failure here or in onAccountAdded.
                        MdmUtil.setAccountModificationRestriction(true, MainActivity.this);
                        if (workAccountManager.canSafelyAddAccount()) {
                            try {
                                // This activity is passed as both the environment listener and the
                                // account callback, so the result arrives in onSetupError,
                                // onAccountError or onAccountAdded.
                                workAccountManager.addWorkAccount(MainActivity.this, workUserToken, this, MainActivity.this);
                            } catch (Exception e) {
                                LogUtil.logError(TAG, e);
                                workAccountManager.state = 0;
                                MdmUtil.setAccountModificationRestriction(MdmUtil.isModifyAccount(MainActivity.this), MainActivity.this);
                                hideProgress();
                                showErrorMessage("Work account creation failed");
                            }
                        }
                    } else {
                        workAccountManager.state = 0;
                        hideProgress();
                        showErrorMessage("Work user token creation failed");
                    }
                } catch (Exception e) {
                    workAccountManager.state = 0;
                    Log.e(TAG, "onReceiveResult: ", e);
                    hideProgress();
                    showErrorMessage("Work user token creation failed");
                }
            } else {
                workAccountManager.state = 0;
                hideProgress();
                showErrorMessage("Connection error");
            }
            workAccountButton.setEnabled(true);
        }
    }

    /**
     * Always lets the account flow continue, showing a toast as it does.
     */
    @Override
    public boolean shouldProceed() {
        Toast.makeText(this, "Work account creation initialised", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Setup errors end the flow: progress is hidden and the button is enabled so the user can
     * retry.
     */
    @Override
    public void onSetupError(WorkingEnvironmentCallback.Error errorCode) {
        hideProgress();
        workAccountButton.setEnabled(true);

        showErrorMessage("Work account not supported : " + errorCode.toString());
        LogUtil.logError("MainActivity", "Work account not supported " + errorCode.toString());
    }

    @Override
    public void onAccountError(WorkAccountAddedCallback.Error errorCode) {
        hideProgress();
        showErrorMessage("Work account creation failed : " + errorCode.toString());
        LogUtil.logError("MainActivity", "Work account creation failed " + errorCode.toString());
    }

    /**
     * Puts back the configured account-modification setting that onReceiveResult restricted, then
     * records the account as configured and clears androidIdUpdate before AfwUtil.refreshAndroidId
     * runs.
     */
    @Override
    public void onAccountAdded(Account account) {
        MdmUtil.setAccountModificationRestriction(
            MdmUtil.isModifyAccount(MainActivity.this),
            MainActivity.this
        );
        new PreferenceStore(getApplicationContext()).putBoolean("afwAccountConfigured", true);
        new PreferenceStore(getApplicationContext()).putBoolean("androidIdUpdate", false);
        workAccountLayout.setVisibility(View.GONE);
        AfwUtil.refreshAndroidId(MainActivity.this);
        hideProgress();
        Toast.makeText(MainActivity.this, "Work account successfully configured", Toast.LENGTH_LONG).show();
        MdmUtil.registerGservicesObserver(MainActivity.this);
    }

    /**
     * Acts only when the restriction policy controls Bluetooth; otherwise any open nearby-devices
     * dialog is closed and nothing else happens. With permissions granted the policy's
     * allowBluetooth is applied, and without them a single non-cancelable dialog asks for the
     * three Bluetooth permissions.
     */
    public final void checkNearbyDevicesPermission() {
        RestrictionPolicy restrictionPolicy = BasePasscodePolicy.loadPolicy(
            RestrictionPolicy.class,
            "com.velvivel.mdm.android.common",
            "com.velvivel.android.restriction"
        );
        boolean isRestrictionPolicyEnabled = (restrictionPolicy != null) && restrictionPolicy.isBluetoothControlled();
        if (!isRestrictionPolicyEnabled) {
            if (nearbyDevicesDialogShown) {
                nearbyDevicesDialogShown = false;
                if (nearbyDevicesDialog != null) {
                    nearbyDevicesDialog.dismiss();
                    nearbyDevicesDialog = null;
                }
            }
            return;
        }

        boolean hasBluetoothPermissions = MdmUtil.hasBluetoothPermissions();
        if (hasBluetoothPermissions) {
            // Reapplied on every check, so a policy change is enforced on the next resume or
            // broadcast.
            new ComplianceHolder().applyBluetoothState(restrictionPolicy.allowBluetooth);
        } else if (!nearbyDevicesDialogShown) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(
                MainActivity.this,
                R.style.Theme_AlertDialog
            );
            nearbyDevicesDialog = new AlertDialog.Builder(themeWrapper)
                .setTitle(R.string.permission_nearby_devices)
                .setMessage(R.string.permission_nearby_devices_msg)
                .setPositiveButton(
                    "GRANT PERMISSION",
                    (dialogInterface, i) -> {
                        RuntimePermissionHelper requester = new RuntimePermissionHelper(VelvivelApplication.getAppContext());
                        requester.requestPermissions(new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                        }, new NearbyDevicesPermissionCallback(this), true);
                    }
                )
                .setOnDismissListener(dialogInterface -> {
                    // Any dismissal, including the explicit one above, clears both fields so the
                    // next check can show the dialog again.
                    nearbyDevicesDialogShown = false;
                    nearbyDevicesDialog = null;

                })
                .setCancelable(false)
                .create();
            nearbyDevicesDialog.show();
            // The flag stays true until dismissal, so onResume and broadcasts do not show a second
            // copy.
            nearbyDevicesDialogShown = true;
        }
    }
}
