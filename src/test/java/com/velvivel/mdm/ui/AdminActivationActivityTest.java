/*
 * Tests for the permission screen of AdminActivationActivity. Each test first sets device state:
 * app-op modes, an active admin or device owner, the provisioned flag and preference flags. It
 * then builds the activity, which reads that state to decide which rows show and which switches
 * lock. Switch clicks are checked by the intent or dialog they produce. A pause and resume makes
 * the screen read the state again after the user returns. The helpers set this app's op mode,
 * check a dialog's wording, check that a switch is locked, and check which rows are visible.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import androidx.appcompat.widget.SwitchCompat;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.uem.androidtv.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Permission onboarding: the rows shown, what each switch asks for, locked rows and Next. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same component is compared with the admin extra in the request intent and is set as the
     * active admin or device owner.
     */
    private final ComponentName admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);

    @Before
    public void sharedStorage() {
        // All-files access is asked of the first shared storage volume, which Robolectric lacks.
        ShadowEnvironment.addExternalDir("emulated");
        // Robolectric keeps this flag across tests; this device has not allowed unknown sources.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void switchesAskForTheirPermissionGrantedRowsLockAndNextGoesOn() {
        // IGNORED leaves these rows ungranted, so their switches start unchecked and clickable.
        setAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_IGNORED);
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_IGNORED);
        // setup takes the activity through create, start and resume, so the rows are laid out
        // before any assertion.
        ActivityController<AdminActivationActivity> controller = Robolectric.buildActivity(AdminActivationActivity.class).setup();
        AdminActivationActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // Not an owner yet, on a phone: no overlay row (Wi-Fi is out of reach), no password token,
        // and the battery step is not asked for by the server.
        assertVisible(activity, true, R.id.layout_admin, R.id.layout_usage_access, R.id.layout_write_settings,
                R.id.layout_notification_access, R.id.layout_unknown_source, R.id.layout_manage_external_storage);
        assertVisible(activity, false, R.id.layout_overlay, R.id.layout_password_token, R.id.layout_battery_optimisation);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the hidden overlay row asks nothing

        // Adding a device admin is requested through ACTION_ADD_DEVICE_ADMIN with request code 1,
        // not through a dialog.
        activity.adminSwitch.performClick();
        ShadowActivity.IntentForResult adminRequest = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.intent.getAction());
        assertEquals(admin, adminRequest.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(1, adminRequest.requestCode);
        // Clearing the record drops the admin request so later getNextStartedActivity calls see
        // only the intents below.
        shadow.clearNextStartedActivities();
        // Each helper call dismisses its dialog, so the next getLatestAlertDialog refers to the
        // next switch's dialog.
        assertDialogNames(activity.usageSwitch, "usage access");
        assertDialogNames(activity.writeSettingsSwitch, "Modify system settings");
        assertDialogNames(activity.notificationSwitch, "notification access");
        activity.unknownSourceSwitch.performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadow.getNextStartedActivity().getAction());
        activity.externalStorageSwitch.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadow.getNextStartedActivity().getAction());

        // The user grants admin and usage access and comes back: those rows lock, the rest reset.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        setAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        // Resuming makes the screen read the grants again; write-settings is still IGNORED, so
        // that switch stays unchecked and clickable.
        controller.pause().resume();
        assertLocked(activity.adminSwitch, true);
        assertLocked(activity.usageSwitch, true);
        assertLocked(activity.writeSettingsSwitch, false);

        // Next before set-up has finished stays on this screen.
        activity.nextButton.performClick();
        // No screen is started because the provisioned flag is not yet set.
        assertNull(shadow.getNextStartedActivity());
        // Once the device is provisioned, notification access may be skipped, and the flow goes on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED);
        PreferenceStore.getInstance(app).putBoolean("Authenticated", true);
        activity.nextButton.performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button skips notification access.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work posted by the dialog click, which records the skip and starts the
        // next screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceStore.getInstance(app).getBoolean("isNotificationPermissionSkipped", false));
        assertEquals(RegisterDeviceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The screen finishes after starting registration, so Back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSkippedBatteryStepIsNotAskedAgainOnTheNextVisit() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED);
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        // disableBatteryOptimization true means the battery step applies; with it already marked
        // as skipped, no dialog should appear.
        prefs.putBoolean("disableBatteryOptimization", true);
        prefs.putBoolean("isNotificationPermissionSkipped", true);
        prefs.putBoolean("isBatteryOptimizationSkipped", true);
        prefs.putBoolean("Authenticated", true);
        // Every step is granted or skipped, so setup alone moves on to RegisterDeviceActivity.
        AdminActivationActivity activity = Robolectric.buildActivity(AdminActivationActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceOwnerGetsTheOverlayAndPasswordTokenRows() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // A device owner with a secure keyguard gets the overlay and password-token rows.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AdminActivationActivity activity = Robolectric.buildActivity(AdminActivationActivity.class).setup().get();
        assertVisible(activity, true, R.id.layout_overlay, R.id.layout_password_token);
        // Device owner counts as admin granted, so the admin switch is locked on without any
        // click.
        assertLocked(activity.adminSwitch, true);

        assertDialogNames(activity.overlaySwitch, "Display over other apps");
        activity.passwordTokenSwitch.performClick();
        // The password-token switch starts an activity for result with request code 1001.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A nonempty token is stored before the result comes back.
        assertFalse(PreferenceStore.getInstance(app).getString("passwordResetToken", "").isEmpty());
    }

    private void setAppOp(String op, int mode) {
        // The mode is set for this app's uid and package, which is what the screen checks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(op, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static void assertDialogNames(SwitchCompat toggle, String place) {
        toggle.performClick();
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // The full message is the failure text, so a mismatch shows what the dialog actually said.
        assertTrue(message.toString(), message.toString().contains(place));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static void assertLocked(SwitchCompat toggle, boolean granted) {
        assertEquals(granted, toggle.isChecked());
        // A switch can be clicked only while its permission is not granted.
        assertEquals(!granted, toggle.isClickable());
    }

    private static void assertVisible(AdminActivationActivity activity, boolean visible, int... rows) {
        for (int row : rows) {
            // The row's resource name is the failure text, so a failure shows which row was wrong.
            assertEquals(activity.getResources().getResourceEntryName(row),
                    visible, activity.findViewById(row).getVisibility() == View.VISIBLE);
        }
    }
}
