/*
 * Checks PermissionsListActivity under Robolectric: with the battery policy flag and usage access
 * set up front, it launches the list and reads each row's title and switch state from the laid-out
 * ListView. Clicks on rows check which settings screen or runtime permission request each one
 * starts. A partly denied result followed by a resume checks that the row reflects the app's
 * actual grants and that the next request asks only for what is missing. The two helpers lay the
 * list out by hand so its rows exist as child views.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import app.util.PreferenceStore;
import com.velvivel.uem.androidtv.R;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The permission list opened from the drawer: each row with its state, switches request what is missing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsEachPermissionWithItsStateAndRequestsTheMissingOnes() throws Exception {
        // Usage-stats is allowed before launch, so Usage access is among the rows that start
        // switched on.
        ShadowEnvironment.addExternalDir("sdcard");
        PreferenceStore.getInstance(app).putBoolean("disableBatteryOptimization", true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ActivityController<PermissionsListActivity> controller = Robolectric.buildActivity(PermissionsListActivity.class,
                new Intent(app, PermissionsListActivity.class)).setup();
        PermissionsListActivity list = controller.get();

        // The LinkedHashMap keeps on-screen order: of seven rows only Usage access, Modify system
        // settings and All files access start on.
        Map<String, Boolean> shown = rows(list);
        assertEquals(Arrays.asList("Usage access", "Modify system settings", "App permissions", "Notification access",
                "Install unknown apps", "Battery optimization", "All files access"), Arrays.asList(shown.keySet().toArray()));
        assertEquals(Arrays.asList(true, true, false, false, false, false, true), Arrays.asList(shown.values().toArray()));

        // Each special-access row opens its own setting.
        row(list, "Install unknown apps").performClick();
        // Install unknown apps opens its setting addressed to this package; Notification access
        // and Battery optimization open their own settings screens.
        Intent unknownSources = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        assertEquals("package:" + app.getPackageName(), unknownSources.getDataString());
        row(list, "Notification access").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
        row(list, "Battery optimization").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(list).getNextStartedActivity().getAction());

        // App permissions requests a batch under code 124 that includes fine location, phone
        // state, Bluetooth connect and notifications.
        row(list, "App permissions").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)));

        // Everything but the phone state is granted; the next request explains the denial first.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The all-zero result array reads as granted for every entry (PERMISSION_GRANTED is 0),
        // yet after resume the row is off while phone state stays denied in the app's grants.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        list.onRequestPermissionsResult(124, request.requestedPermissions, new int[request.requestedPermissions.length]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Pausing and resuming makes the list reflect the current grants.
        controller.pause().resume();
        SwitchCompat permissions = row(list, "App permissions");
        assertFalse(permissions.isChecked());
        // Clicking the off row shows a rationale that mentions phone; confirming it requests
        // READ_PHONE_STATE alone.
        permissions.performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) rationale.findViewById(android.R.id.message)).getText().toString().toLowerCase().contains("phone"));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions));

        // Everything granted in the system's dialogs: back on the list the row is on.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every permission the manifest requests is now granted, so after resume the row is on.
        controller.pause().resume();
        assertTrue(rows(list).get("App permissions"));
    }

    /**
     * Idles the looper so posted list work runs, then measures and lays out the list at 1080 by
     * 4000 pixels so rows are created as child views; without layout the ListView has no children
     * to read.
     */
    private static Map<String, Boolean> rows(PermissionsListActivity list) {
        ListView view = list.findViewById(R.id.permissionsList);
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        Map<String, Boolean> rows = new LinkedHashMap<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.permission_title)).getText().toString(),
                    ((SwitchCompat) row.findViewById(R.id.permission_toggle)).isChecked());
        }
        return rows;
    }

    /**
     * Lays the list out through rows first, then returns the switch of the row whose title matches
     * exactly, or fails the test if none does.
     */
    private static SwitchCompat row(PermissionsListActivity list, String title) {
        rows(list);
        ListView view = list.findViewById(R.id.permissionsList);
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.permission_title)).getText().toString())) {
                return row.findViewById(R.id.permission_toggle);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
