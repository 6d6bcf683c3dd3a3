/*
 * Runs a setup screen where the user turns on device admin and a set of special permissions, one
 * switch row each, before enrolment continues. onCreate finds the rows and hides those that do not
 * apply to the SDK level, device type, package name or device-owner state. It then wires each
 * switch to its toggle listener and a shared focus highlighter. onResume syncs every switch with
 * live system state through refreshToggleStates and locks the ones already granted. gotoNext gates
 * progress by scrolling to the first ungranted row or by walking the notification and
 * battery-optimisation prompts in order. proceedToNextScreen then finishes setup work and launches
 * the next activity, while showingWarningDialog survives recreation so a pending prompt reappears.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.views.ArrowButton;
import com.velvivel.uem.androidtv.R;

import app.logging.ErrorLogger;
import app.logging.LogUtil;
import app.sync.SyncScheduler;
import app.ui.AdminToggleListener;
import app.mdm.core.ui.BaseActivity;
import app.ui.BatteryOptimisationToggleListener;
import app.ui.ExternalStorageToggleListener;
import app.ui.NotificationToggleListener;
import app.ui.OverlayToggleListener;
import app.ui.PasswordTokenToggleListener;
import app.ui.PermissionRationaleDialog;
import app.ui.UnknownSourceToggleListener;
import app.ui.UsageToggleListener;
import app.ui.WriteSettingsToggleListener;
import app.util.DeviceUtils;
import app.util.DevicePolicyController;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminActivationActivity extends BaseActivity {
    public SwitchCompat adminSwitch;
    public SwitchCompat usageSwitch;
    public SwitchCompat overlaySwitch;
    public SwitchCompat writeSettingsSwitch;
    public SwitchCompat notificationSwitch;
    public SwitchCompat unknownSourceSwitch;
    public SwitchCompat passwordTokenSwitch;
    public SwitchCompat batteryOptimisationSwitch;
    public SwitchCompat appLogsSwitch;
    public SwitchCompat externalStorageSwitch;

    public LinearLayout adminLayout;
    public LinearLayout usageLayout;
    public LinearLayout overlayLayout;
    public LinearLayout writeSettingsLayout;
    public LinearLayout notificationLayout;
    public LinearLayout unknownSourceLayout;
    public LinearLayout passwordTokenLayout;
    public LinearLayout batteryOptimisationLayout;
    public LinearLayout appLogsLayout;
    public LinearLayout externalStorageLayout;

    public View usageView;
    public View overlayView;
    public View writeSettingsView;
    public View notificationView;
    public View unknownSourceView;
    public View passwordTokenView;
    public View batteryOptimisationView;
    public View externalStorageView;

    public ScrollView scrollView;
    /**
     * Keyed by the switch's view id, not the layout's id, because the focus listener receives the
     * switch view and must find the row around it; a switch with no entry gets no highlight.
     */
    public Map<Integer, LinearLayout> layoutsById;

    /**
     * Set in onCreate from the television check, so on TV the admin row is hidden and
     * activateAdministration does nothing.
     */
    public boolean adminActivated = false;
    /**
     * True while a gotoNext prompt is on screen; saved in onSaveInstanceState so onCreate can call
     * gotoNext again and re-show the prompt after recreation.
     */
    public boolean showingWarningDialog = false;
    public ArrowButton nextButton;

    /**
     * Shared by the switches so that focus, as on a D-pad device, shows which row is current:
     * gaining focus paints the row light_white and losing it paints it back to white.
     */
    public View.OnFocusChangeListener focusChangeListener= (view, b) -> {
        int id = view.getId();
        // Context.getColor(int) exists only from API 23, so older devices skip the highlight
        // rather than fail.
        if (layoutsById.get(id) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (b) {
                layoutsById.get(id).setBackgroundColor(getColor(R.color.light_white));
            } else {
                layoutsById.get(id).setBackgroundColor(getColor(R.color.white));
            }
        }
    };

    /**
     * Launches the system prompt that asks the user to make the app's receiver a device
     * administrator; request code 1 is what onActivityResult matches to tick and lock the admin
     * switch.
     */
    public static void activateAdministration(AdminActivationActivity activity) {
        try {
            if (!activity.adminActivated) {
                Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                intent.putExtra("android.app.extra.DEVICE_ADMIN",
                        new ComponentName(activity, VelvivelDeviceAdminReceiver.class));
                activity.startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            // Launch failures are only logged, so the switch stays unticked and the user can try
            // again.
            Log.e("AdminActivationActivity", "activateAdministration: ", e);
        }
    }

    /**
     * Shows a how-to message for permissions that must be granted in the system's special app
     * access screens; permissionType 0 to 4 picks usage, overlay, write settings, notification or
     * energy optimisation, and any other value leaves the message empty.
     */
    public static void showSpecialAccessDialog(AdminActivationActivity activity, int permissionType) {
        SpannableStringBuilder message = new SpannableStringBuilder();
        switch (permissionType) {
            case 0:
                message = activity.buildInstructionText("Go to", "Special app access > usage access",
                        "and grant usage access permission for Acme.");
                break;
            case 1:
                message = activity.buildInstructionText("Go to", "Special app access > Display over other apps",
                        "and grant overlay permission for Acme.");
                break;
            case 2:
                message = activity.buildInstructionText("Go to", "Special app access > Modify system settings",
                        "and grant write settings permission for Acme.");
                break;
            case 3:
                message = activity.buildInstructionText("Go to", "Special app access > notification access",
                        "and grant notification access permission for Acme.");
                break;
            case 4:
                message = activity.buildInstructionText("Go to", "Special app access > energy optimization",
                        "and disable energy optimization for Acme.");
                break;
            default:
                break;
        }
        // The dialog is built on a themed wrapper so it takes the app's alert style instead of the
        // activity theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_AlertDialog);
        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper).setMessage(message)
                .setPositiveButton("OK", (dialogInterface, i) -> MdmUtil.openSpecialAppAccessSettings(activity))
                .create();
        dialog.show();
        // Cancelling with back or an outside tap re-reads every permission, so the switches match
        // whatever the user changed; the listener is set after show but still applies to later
        // cancels.
        dialog.setOnCancelListener(dialogInterface -> activity.refreshToggleStates());
    }

    /**
     * Creates the password token first, then on API 26 and up asks the user to confirm the device
     * credential; request code 1001 is matched in onActivityResult to tick and lock the token
     * switch.
     */
    public static void activatePasswordToken(AdminActivationActivity activity) {
        MdmUtil.createPasswordToken(activity);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startActivityForResult(activity.getSystemService(KeyguardManager.class)
                        .createConfirmDeviceCredentialIntent(null, null), 1001);
            }
        } catch (Exception e) {
            // Any failure to build or start the credential screen is logged and the switch stays
            // as it was.
            ErrorLogger.logError(e, ErrorLogger.builder("activatePasswordToken: "), "AdminActivationActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_activation);

        // On TV the admin step is treated as already done, which hides its row below and disables
        // activateAdministration.
        adminActivated = MdmUtil.isTelevision(this);
        nextButton = findViewById(R.id.btn_next);

        adminSwitch = findViewById(R.id.toggle_admin);
        usageSwitch = findViewById(R.id.toggle_usage);
        overlaySwitch = findViewById(R.id.toggle_overlay);
        writeSettingsSwitch = findViewById(R.id.toggle_write_settings);
        notificationSwitch = findViewById(R.id.toggle_notification_access);
        unknownSourceSwitch = findViewById(R.id.toggle_unknown_source);
        passwordTokenSwitch = findViewById(R.id.toggle_password_token);
        batteryOptimisationSwitch = findViewById(R.id.toggle_battery_optimisation);
        appLogsSwitch = findViewById(R.id.toggle_app_logs);
        externalStorageSwitch = findViewById(R.id.toggle_manage_external_storage);

        adminLayout = findViewById(R.id.layout_admin);
        writeSettingsLayout = findViewById(R.id.layout_write_settings);
        usageLayout = findViewById(R.id.layout_usage_access);
        overlayLayout = findViewById(R.id.layout_overlay);
        notificationLayout = findViewById(R.id.layout_notification_access);
        unknownSourceLayout = findViewById(R.id.layout_unknown_source);
        passwordTokenLayout = findViewById(R.id.layout_password_token);
        batteryOptimisationLayout = findViewById(R.id.layout_battery_optimisation);
        appLogsLayout = findViewById(R.id.layout_app_logs);
        externalStorageLayout = findViewById(R.id.layout_manage_external_storage);

        // Only switches with an entry here get the focus highlight.
        layoutsById=new HashMap<>();
        layoutsById.put(R.id.toggle_admin,adminLayout);
        layoutsById.put(R.id.toggle_usage,usageLayout);
        layoutsById.put(R.id.toggle_write_settings,writeSettingsLayout);
        layoutsById.put(R.id.toggle_overlay,overlayLayout);
        layoutsById.put(R.id.toggle_notification_access,notificationLayout);
        layoutsById.put(R.id.toggle_unknown_source,unknownSourceLayout);
        layoutsById.put(R.id.toggle_password_token,passwordTokenLayout);
        layoutsById.put(R.id.toggle_battery_optimisation,batteryOptimisationLayout);
        layoutsById.put(R.id.toggle_app_logs,appLogsLayout);

        usageView = findViewById(R.id.view_usage_access);
        overlayView = findViewById(R.id.view_overlay);
        writeSettingsView = findViewById(R.id.view_write_settings);
        notificationView = findViewById(R.id.view_notification_access);
        unknownSourceView = findViewById(R.id.view_unknown_source);
        passwordTokenView = findViewById(R.id.password_token);
        batteryOptimisationView = findViewById(R.id.view_battery_optimisation);
        findViewById(R.id.view_apps_logs);
        externalStorageView = findViewById(R.id.view_manage_external_storage);

        scrollView = findViewById(R.id.scrollView);
        // Rows are hidden where the permission does not exist on this SDK level or does not apply;
        // each hidden row also hides its companion view.
        if (adminActivated) {
            adminLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            usageView.setVisibility(View.GONE);
            usageLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            overlayView.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
            writeSettingsView.setVisibility(View.GONE);
            writeSettingsLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            notificationView.setVisibility(View.GONE);
            notificationLayout.setVisibility(View.GONE);
        }
        // Unknown-source installs are hidden below API 26 and when the app runs under the
        // hard-coded package name compared here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageName().equals("com.velvivel.mdm.work")) {
            unknownSourceView.setVisibility(View.GONE);
            unknownSourceLayout.setVisibility(View.GONE);
        }
        // The password token row appears only on API 26 and up, when the app is device owner and
        // not on TV.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !MdmUtil.isDeviceOwner(this) || adminActivated) {
            passwordTokenView.setVisibility(View.GONE);
            passwordTokenLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            batteryOptimisationView.setVisibility(View.GONE);
            batteryOptimisationLayout.setVisibility(View.GONE);
        }
        // When the wifi state cannot be changed the overlay row is hidden, and refreshToggleStates
        // reports overlay as granted in that case, so gotoNext does not stop on it.
        if (!MdmUtil.canChangeWifiState(this)) {
            overlayLayout.setVisibility(View.GONE);
        }
        // The battery row is shown only when isBatteryOptDisabledForAdmin is true, the same
        // condition gotoNext uses before prompting about battery optimisation.
        if(!MdmUtil.isBatteryOptDisabledForAdmin(this)){
            batteryOptimisationLayout.setVisibility(View.GONE);
        }
        // All-files access exists from API 30; TV is exempt, matching the TV exemption in
        // gotoNext.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R || MdmUtil.isTelevision(getApplicationContext())){
            externalStorageView.setVisibility(View.GONE);
            externalStorageLayout.setVisibility(View.GONE);
        }

        adminSwitch.setOnCheckedChangeListener(new AdminToggleListener(this));
        usageSwitch.setOnCheckedChangeListener(new UsageToggleListener(this));
        overlaySwitch.setOnCheckedChangeListener(new OverlayToggleListener(this));
        writeSettingsSwitch.setOnCheckedChangeListener(new WriteSettingsToggleListener(this));
        notificationSwitch.setOnCheckedChangeListener(new NotificationToggleListener(this));
        unknownSourceSwitch.setOnCheckedChangeListener(new UnknownSourceToggleListener(this));
        passwordTokenSwitch.setOnCheckedChangeListener(new PasswordTokenToggleListener(this));
        batteryOptimisationSwitch.setOnCheckedChangeListener(new BatteryOptimisationToggleListener(this));
        // The logs switch needs no system screen; it simply turns silent log sending on or off.
        appLogsSwitch.setOnCheckedChangeListener((compoundButton, b) -> LogUtil.setSendLogsSilently((b)));
        externalStorageSwitch.setOnCheckedChangeListener(new ExternalStorageToggleListener(this));

        adminSwitch.setOnFocusChangeListener(focusChangeListener);
        usageSwitch.setOnFocusChangeListener(focusChangeListener);
        overlaySwitch.setOnFocusChangeListener(focusChangeListener);
        writeSettingsSwitch.setOnFocusChangeListener(focusChangeListener);
        notificationSwitch.setOnFocusChangeListener(focusChangeListener);
        unknownSourceSwitch.setOnFocusChangeListener(focusChangeListener);
        passwordTokenSwitch.setOnFocusChangeListener(focusChangeListener);
        batteryOptimisationSwitch.setOnFocusChangeListener(focusChangeListener);
        appLogsSwitch.setOnFocusChangeListener(focusChangeListener);
        setupFocusListeners();
        // Restore saved state
        if (savedInstanceState != null && savedInstanceState.getBoolean("wasShowingWarningDialog")) {
            gotoNext(null);
        }
    }

    /**
     * Runs each time the user returns from a settings screen, so switches show what was granted
     * there.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshToggleStates();
        // A switch that is already on is made unclickable so the user cannot turn a granted
        // permission off from here.
        adminSwitch.setClickable(!adminSwitch.isChecked());
        usageSwitch.setClickable(!usageSwitch.isChecked());
        overlaySwitch.setClickable(!overlaySwitch.isChecked());
        writeSettingsSwitch.setClickable(!writeSettingsSwitch.isChecked());
        notificationSwitch.setClickable(!notificationSwitch.isChecked());
        unknownSourceSwitch.setClickable(!unknownSourceSwitch.isChecked());
        passwordTokenSwitch.setClickable(!passwordTokenSwitch.isChecked());
        // The all-files access switch is only synced on API 30 and up, matching
        // refreshToggleStates.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            externalStorageSwitch.setClickable(!externalStorageSwitch.isChecked());
        }
        batteryOptimisationSwitch.setClickable(!batteryOptimisationSwitch.isChecked());

        // Advances without a tap when the package is active, the device is ready and battery
        // optimisation either is not required or was ignored or skipped.
        if (MdmUtil.isMdmPackageActive(this)&&MdmUtil.isDeviceReady(this)&&(!MdmUtil.isBatteryOptDisabledForAdmin(this)||
                MdmUtil.isBatteryOptimizationIgnored(this)||MdmUtil.isBatteryOptimizationSkipped(this)))
            gotoNext(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasShowingWarningDialog", showingWarningDialog);
    }

    /**
     * Sets each switch from the live system state. setChecked fires the switch's checked-change
     * listener when the value changes, so the toggle listeners also run on these programmatic
     * updates.
     */
    public final void refreshToggleStates() {
        adminSwitch.setChecked(
                DeviceUtils.getInstance().isAdminActive(this));
        usageSwitch.setChecked(MdmUtil.hasUsageStatsPermission(this));
        // Overlay counts as granted when the app cannot change wifi state, the case where its row
        // is hidden in onCreate.
        overlaySwitch.setChecked(
                MdmUtil.hasOverlayPermission(this) || !MdmUtil.canChangeWifiState(this));
        writeSettingsSwitch.setChecked(MdmUtil.canWriteSettings(this));
        notificationSwitch.setChecked(
                MdmUtil.isNotificationAccessGranted(AdminActivationActivity.this));
        unknownSourceSwitch.setChecked(MdmUtil.canInstallUnknownSources(this));
        passwordTokenSwitch.setChecked(MdmUtil.isPasswordTokenActive(this));
        batteryOptimisationSwitch.setChecked(MdmUtil.isBatteryOptimizationIgnored(this));
        // All-files access is only queried on API 30 and up, where the permission exists.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            externalStorageSwitch.setChecked(MdmUtil.hasAllFilesAccess());
        }
    }

    /**
     * Wired as the next button's click handler and also called with null from onCreate and
     * onResume.
     */
    public void gotoNext(View view) {
        // Steps run in a fixed order. First device readiness plus all-files access (TV is exempt
        // from the latter), then notification access or its recorded skip, then battery
        // optimisation or its recorded skip. Only after all three does the flow call
        // proceedToNextScreen.
        if (MdmUtil.isDeviceReady(this)&&(MdmUtil.hasAllFilesAccess()||MdmUtil.isTelevision(getApplicationContext()))) {
            if (MdmUtil.isNotificationAccessGranted(this)||MdmUtil.isNotificationPermissionSkipped(this)) {
                // Battery optimisation is asked about only when required for admin and neither
                // ignored nor skipped; otherwise the flow goes straight on.
                if(MdmUtil.isBatteryOptDisabledForAdmin(this)&&!MdmUtil.isBatteryOptimizationIgnored(this)&&!MdmUtil.isBatteryOptimizationSkipped(this)) {
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
                    AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                            .setTitle(R.string.notification_permission_alert_title)
                            .setMessage(R.string.battery_dialog_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("DISABLE BATTERY OPTIMIZATION", (dialogInterface, i) -> {
                                showingWarningDialog = false;
                                MdmUtil.requestIgnoreBatteryOptimization(AdminActivationActivity.this);
                            })
                            .setNegativeButton("PROCEED", this::skipBatteryOptimisation)
                            .create();
                    // The dismiss listener clears the flag for every way the dialog closes,
                    // including the button clicks.
                    dialog.setOnDismissListener((dialogInterface) -> {
                        showingWarningDialog = false;
                    });
                    dialog.show();
                    // The flag is set after show so onSaveInstanceState can store it if the
                    // activity is recreated while the dialog is up.
                    showingWarningDialog = true;

                }
                else{
                    proceedToNextScreen();
                }
            }
            else{
                // The first callback records the skip and reruns gotoNext, which then reaches the
                // battery step; the second opens notification access settings.
                PermissionRationaleDialog dialog = new PermissionRationaleDialog(this,() -> {skipNotificationPermission(view);},() -> {
                    MdmUtil.openNotificationAccessSettings(AdminActivationActivity.this);
                    showingWarningDialog = false;
                });
                dialog.setOnDismissListener((dialogInterface) -> {
                    showingWarningDialog = false;
                });
                dialog.show();
                showingWarningDialog = true;
            }
        }
        else {
            // The list order decides which missing permission the user is sent to first; admin
            // goes to the front except on TV, where the password token is dropped because its row
            // is hidden there.
            List<SwitchCompat> switchCompatList = new ArrayList<>(
                    Arrays.asList(usageSwitch, overlaySwitch, writeSettingsSwitch,
                            notificationSwitch, unknownSourceSwitch, passwordTokenSwitch,externalStorageSwitch));
            if (!MdmUtil.isTelevision(getApplicationContext()))
                switchCompatList.add(0, adminSwitch);
            else switchCompatList.remove(passwordTokenSwitch);
            // Only the first unticked switch is handled: the view scrolls to its row's Y position
            // inside the scroll view and the loop stops.
            for (SwitchCompat switchCompat : switchCompatList) {
                if (!switchCompat.isChecked()) {
                    switch (switchCompat.getId()) {
                        case R.id.toggle_admin:
                            scrollView.scrollTo(0, (int) adminLayout.getY());
                            break;

                        case R.id.toggle_usage:
                            scrollView.scrollTo(0, (int) usageLayout.getY());
                            break;

                        case R.id.toggle_overlay:
                            scrollView.scrollTo(0, (int) overlayLayout.getY());
                            break;

                        case R.id.toggle_write_settings:
                            scrollView.scrollTo(0, (int) writeSettingsLayout.getY());
                            break;

                        case R.id.toggle_notification_access:
                            scrollView.scrollTo(0, (int) notificationLayout.getY());
                            break;

                        case R.id.toggle_unknown_source:
                            scrollView.scrollTo(0, (int) unknownSourceLayout.getY());
                            break;

                        case R.id.toggle_password_token:
                            scrollView.scrollTo(0, (int) passwordTokenLayout.getY());
                            break;
                        case R.id.toggle_manage_external_storage:
                            scrollView.scrollTo(0, (int) externalStorageLayout.getY());
                            break;
                        case R.id.toggle_battery_optimisation:
                            scrollView.scrollTo(0, (int) batteryOptimisationLayout.getY());
                            break;
                    }
                    //for tv........
                    if (MdmUtil.isTelevision(getApplicationContext())) {
                        // On TV the unticked switch also takes focus so the remote lands on it.
                        switchCompat.requestFocus();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Matches the dialog's click listener signature so it can be passed as a method reference. The
     * saved flag makes isBatteryOptimizationSkipped true, so later gotoNext and onResume checks
     * pass.
     */
    public void skipBatteryOptimisation(DialogInterface dialogInterface, int i) {
        new PreferenceStore(getApplicationContext()).putBoolean("isBatteryOptimizationSkipped",true);
        showingWarningDialog = false;
        proceedToNextScreen();
    }

    /**
     * Records the skip so the notification check in gotoNext passes, then reruns gotoNext to
     * continue to the battery step.
     */
    public void skipNotificationPermission(View view) {
        new PreferenceStore(getApplicationContext()).putBoolean("isNotificationPermissionSkipped",true);
        showingWarningDialog = false;
        gotoNext(view);
    }

    /**
     * Disabling the button first keeps later taps from starting this work again while it runs.
     */
    public void proceedToNextScreen() {
        nextButton.setEnabled(false);
        DevicePolicyController devicePolicyController = new DevicePolicyController(this);
        // Only on API 30 and up, Android Go devices and the hard-coded package name are storage
        // permissions granted through device policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && MdmUtil.isAndroidGoDevice(this) && getPackageName().equals("com.velvivel.mdm.work")) {
            boolean isFilePermissionNotGranted = false;
            try {
                int writePermission = devicePolicyController.getPermissionState(getPackageName(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = devicePolicyController.getPermissionState(getPackageName(), Manifest.permission.READ_EXTERNAL_STORAGE);
                // Grants are applied only when both permissions are still in the default state; if
                // either was already set, or the query throws, nothing is changed.
                if(writePermission==DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT && readPermission==DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT){
                    isFilePermissionNotGranted=true;
                }
            }
            catch (Exception e) {
                LogUtil.logError("AdminActivationActivity", "checkFilePermissionDefault", e);
            }
            if (isFilePermissionNotGranted){
                try {
                    devicePolicyController.setAppPermission(getPackageName(),Manifest.permission.WRITE_EXTERNAL_STORAGE,DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    devicePolicyController.setAppPermission(getPackageName(),Manifest.permission.READ_EXTERNAL_STORAGE,DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
                catch (Exception e){
                    LogUtil.logError("AdminActivationActivity"," Go enforceFilePermission",e);
                }
            }
        }
        // Devices enrolled by zero-touch or QR code run a sync at once, update auto-sync and
        // schedule later syncs before leaving this screen.
        if (MdmUtil.isZeroTouchEnrolled(this) || MdmUtil.isQrCodeEnrolment(this)) {
            MdmUtil.syncDevice();
            MdmUtil.updateAutoSyncState(this);
            SyncScheduler.schedule(this);
        }
        // The next screen's class comes from MdmUtil; finish removes this screen so back cannot
        // return to it.
        Class receiverClass = MdmUtil.getDefaultReceiverClass();
        try {
            Intent intent = new Intent(this, receiverClass);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e("AdminActivationActivity", "startActivity: ", e);
        }
    }


    /**
     * Builds prefix + space + target + space + suffix with only the target in bold. For "Go to"
     * and "Special app access > usage access", prefixWithSpace has length 6, so start is 6 and end
     * is 6 + 33 = 39.
     */
    public final SpannableStringBuilder buildInstructionText(String prefix, String target, String suffix) {
        String prefixWithSpace = ErrorLogger.concat(prefix," ");
        String fullText = (ErrorLogger.concat(prefixWithSpace,target,ErrorLogger.concat(" ",suffix)));

        // The span indices assume fullText begins with prefixWithSpace followed directly by
        // target.
        int start = prefixWithSpace.length();
        int end = start+target.length();

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the target from turning
        // bold.
        SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);
        spannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannable;
    }

    /**
     * Only successful results change anything: code 1 is the admin prompt and 1001 the credential
     * confirmation; the matching switch is ticked and locked, and other codes or a cancel leave
     * the switches for onResume to refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                adminSwitch.setChecked(true);
                adminSwitch.setClickable(false);
            }
            else if (requestCode == 1001) {
                passwordTokenSwitch.setChecked(true);
                passwordTokenSwitch.setClickable(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
        return;

    }
}
