/*
 * Robolectric tests cover TransparentSettingsActivity, the bottom-sheet menu opened from the kiosk
 * launcher. launcherWith sends a policy with tripleTapMenu plus chosen settings through a local
 * server and then starts the HOME launcher. tripleTap dispatches three taps and builds the sheet
 * activity from the intent they start, and choose clicks a menu item by id in the sheet's list.
 * The main looper is idled after each step so that the sheet appears and dismissals run.
 * DeviceSettingsCheck replaces Play services' SettingsClient so that the location check answers
 * from ShadowLocationManager's provider states.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SeekBar;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.velvivel.mdm.bluetooth.BluetoothActivity;
import com.velvivel.mdm.service.ServerCommandsTest;
import com.velvivel.uem.androidtv.R;

import app.devicemanager.AppInstallTest;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import mdmserver.MdmServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class KioskSettingsSheetTest {

    /** Android 14 refuses a receiver for app broadcasts registered without an export flag (Robolectric checks on request). */
    @Test
    public void sheetShowsTheAllowedItemsAndAboutOpensItsScreenAndItPausesAndClosesWithoutACrash() throws Exception {
        // The flag is set before any receiver is registered and cleared in the finally block, so
        // later tests run without it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        Application app = RuntimeEnvironment.getApplication();
        // The sheet reads KioskExit from this test's default preferences, while the PreferenceStore
        // singleton may still hold an earlier test's application.
        java.lang.reflect.Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.putBoolean("hasKioskPolicy", true);
        prefs.putBoolean("enableKioskSyncDevice", true);
        prefs.putBoolean("KioskExit", true);

        // launch is static and starts through the application, so the intent is taken from the
        // application's shadow and built into a controller.
        TransparentSettingsActivity.launch("statusBar", true);
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<TransparentSettingsActivity> controller = Robolectric.buildActivity(TransparentSettingsActivity.class, started).setup();
        TransparentSettingsActivity activity = controller.get();
        // Idling 200 ms lets posted work, including showing the sheet, run before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        Menu menu = sheet.getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        // The exact list and order matter: with these three preferences, only sync, about and exit
        // appear.
        assertEquals(List.of(R.id.menu_sync, R.id.menu_about, R.id.kiosk_exit), ids);

        AbsListView list = find(sheet.getWindow().getDecorView(), AbsListView.class);
        // Position 1 is menu_about according to the order asserted just above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(MdmSettingsActivity.class.getName(), about.getComponent().getClassName());
        // Equality on the flags means no other flags may be set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, about.getFlags());
        try {
            // The lifecycle runs all the way to destroy while the export-flag check is still on,
            // so a receiver registered without a flag would fail here.
            controller.pause().stop().destroy();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /** Issue 24: Brightness from the sheet that the launcher opens. */
    @Test
    public void brightnessSliderSetsTheScreenAndClosingItFinishesTheSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WRITE_SETTINGS is allowed for this app, which the slider needs in order to write the
        // system brightness.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        TransparentSettingsActivity sheet = tripleTap(launcherWith("\"showBrightness\":true,"));
        choose(R.id.menu_brightness);
        assertFalse(sheet.isFinishing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar slider = find(dialog.getWindow().getDecorView(), SeekBar.class);
        // Setting the progress fires the slider's listener, which writes the same value, 200, to
        // SCREEN_BRIGHTNESS.
        slider.setProgress(200);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The positive button closes the dialog, and after the looper is idled the sheet activity
        // is finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isFinishing());
    }

    /** Issue 24: location check-in from the sheet, with no resolution to start. */
    @Test
    @Config(shadows = DeviceSettingsCheck.class, instrumentedPackages = "com.google.android.gms.location")
    public void locationCheckInShowsTheNoteWhenLocationIsFineAndAFailedCheckEndsTheFlowToo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        // With both providers enabled, DeviceSettingsCheck returns success and the sheet shows the
        // location note instead of finishing.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LauncherActivity launcher = launcherWith("\"enableLocationCheckIn\":true,");
        TransparentSettingsActivity sheet = tripleTap(launcher);
        choose(R.id.menu_loc_checkin);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_note), shadowOf(note).getMessage().toString());
        assertFalse(sheet.isFinishing());
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isFinishing());

        // With GPS off, the check fails with SETTINGS_CHANGE_UNAVAILABLE and there is no
        // resolution to start, so the second sheet finishes without showing a dialog.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The same launcher is reused; only the provider state differs between the two runs.
        TransparentSettingsActivity again = tripleTap(launcher);
        choose(R.id.menu_loc_checkin);
        assertTrue(again.isFinishing());
    }

    /** Bluetooth from the sheet while the nearby devices permissions are not granted yet. */
    @Test
    public void bluetoothAsksForTheNearbyDevicesPermissionsThenOpensBluetoothAndCloses() throws Exception {
        TransparentSettingsActivity sheet = tripleTap(launcherWith("\"kioskShowBluetooth\":true,"));
        choose(R.id.menu_bluetooth);
        assertFalse(sheet.isFinishing());

        // The permissions the sheet requested are read back so that exactly those can be granted.
        String[] nearby = shadowOf(sheet).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(nearby);
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so every requested
        // permission reads as granted.
        sheet.onRequestPermissionsResult(115, nearby, new int[nearby.length]);
        assertEquals(BluetoothActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sheet.isFinishing());
    }

    /** Play services' settings check, answered from the location providers as a device answers it. */
    @Implements(SettingsClient.class)
    public static class DeviceSettingsCheck {
        /**
         * Succeeds only when both the GPS and network providers are enabled; otherwise it returns
         * a failed task whose status carries no resolution.
         */
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            if (location.isProviderEnabled(LocationManager.GPS_PROVIDER) && location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return Tasks.forResult(new LocationSettingsResponse());
            }
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }

    /** The kiosk launcher after a kiosk policy with these settings and the triple-tap menu came through the app's sync. */
    private static LauncherActivity launcherWith(String settings) throws Exception {
        // The server is stopped and the database forgotten in finally, even if sending fails, and
        // only then is the launcher started.
        MdmServer server = ServerCommandsTest.serve(RuntimeEnvironment.getApplication());
        try {
            // tripleTapMenu is always prepended, so callers pass only the extra settings; the
            // empty launcher list gives no grid entries.
            KioskLauncherTest.sendKioskPolicy(server, "\"tripleTapMenu\":true," + settings, "");
        } finally {
            server.stop();
            AppInstallTest.forgetDatabase();
        }
        return KioskLauncherTest.startHome().get();
    }

    /** Three quick taps on the launcher, and the settings sheet that they start, with its menu shown. */
    private static TransparentSettingsActivity tripleTap(LauncherActivity launcher) {
        // Each tap is a DOWN then an UP at (10, 10) stamped with the current uptime; the clock is
        // not advanced between taps, so they count as quick.
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            launcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            launcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Other intents queued by the application are skipped until the sheet activity's intent is
        // reached.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!TransparentSettingsActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        TransparentSettingsActivity sheet = Robolectric.buildActivity(TransparentSettingsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return sheet;
    }

    /** Taps the shown sheet's item, then lets the sheet's dismissal run out. */
    private static void choose(int itemId) {
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        Menu menu = sheet.getMenu();
        int position = 0;
        // Linear search by id; the menu index is then used as the row position in the sheet's
        // list.
        while (menu.getItem(position).getItemId() != itemId) {
            position++;
        }
        AbsListView list = find(sheet.getWindow().getDecorView(), AbsListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling 400 ms lets the sheet's dismissal and the chosen item's action run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null if none
     * is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
