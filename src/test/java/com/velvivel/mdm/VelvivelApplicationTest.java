/*
 * Checks, on Robolectric, what the application sets up when it starts and how its static agent
 * alerts behave. showAgentAlert posts a dialog, which the tests read back from
 * AppState.activeDialog after idling the main looper. Each dialog's title, message and buttons are
 * compared with string resources and fixed labels, and its button clicks are followed to the next
 * activity started on the application. Alert state is static and shared between tests, so each
 * test ends by dismissing the active dialog and clearing VelvivelApplication.alertDialog.
 */
package com.velvivel.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.state.AppState;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.PermissionsListActivity;
import com.velvivel.uem.androidtv.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VelvivelApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeAlerts() {
        // Both fields are static and outlive a test; while a dialog is still active, a later
        // showAgentAlert leaves it in place, as noAlertWhileOneShowsOrTheScreensaverRuns shows, so
        // the next test would read the wrong dialog.
        AppState.dismissActive();
        VelvivelApplication.alertDialog = null;
    }

    @Test
    public void startStoresIdMakesChannelsAndSuppliesWorkConfiguration() {
        // Robolectric creates the manifest's application class, so this also confirms that class
        // is VelvivelApplication.
        assertTrue(app instanceof VelvivelApplication);
        // The test never writes unique_id, so it must already be stored once the application has
        // been created.
        assertNotNull(PreferenceStore.getInstance(app).getString("unique_id"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"serviceChannel", "HexLocationNotificationChannel",
                "VelvivelSyncChannel", "VelvivelMessagingChannel"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        // The WorkManager configuration is read straight from the application object and must have
        // a minimum logging level of Log.INFO.
        assertEquals(Log.INFO, ((VelvivelApplication) app).getWorkManagerConfiguration().getMinimumLoggingLevel());
    }

    @Test
    public void eachAlertTypeShowsItsTextsAndButtons() {
        // Each row holds the alert type given to showAgentAlert, the title and message string ids,
        // the positive label and the negative label; null expects the negative button to be GONE,
        // while "" expects a negative button whose text is empty.
        Object[][] alerts = {
                {1, R.string.password_prompt_title, R.string.password_prompt_text, "Continue", "Ask Later"},
                {2, R.string.kiosk_permission_alert_tittle, R.string.kiosk_permission_alert_message, "Grant Permission", null},
                {3, R.string.permission_battery_optimisation, R.string.battery_optimisation_message, "OK", "IGNORE"},
                {4, R.string.permission_nearby_devices, R.string.permission_nearby_devices_msg, "GRANT PERMISSION", ""},
                {5, R.string.location_restricted, R.string.location_restricted_body, "OK", ""},
                {6, R.string.location_restricted, R.string.location_restricted_body_cannot_send, "OK", ""}};
        // Types 5 and 6 share a title and differ only in their message, so the message check is
        // what tells them apart.
        for (Object[] alert : alerts) {
            AlertDialog dialog = show((int) alert[0]);
            assertEquals(app.getString((int) alert[1]), text(dialog, R.id.pTitle));
            assertEquals(app.getString((int) alert[2]), text(dialog, R.id.pMessage));
            assertEquals(alert[3], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            if (alert[4] == null) {
                assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            } else {
                assertEquals(alert[4], dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            }
            // Dismissing between rows is required, because while one alert is showing a new
            // request does not replace it.
            closeAlerts();
        }
    }

    @Test
    public void noAlertWhileOneShowsOrTheScreensaverRuns() {
        AlertDialog first = show(5);
        // A type 1 request while type 5 is active changes nothing: the same dialog instance and
        // its location message remain.
        VelvivelApplication.showAgentAlert(1);
        assertEquals(first, AppState.activeDialog);
        assertEquals(app.getString(R.string.location_restricted_body), text(first, R.id.pMessage));
        closeAlerts();

        // With the screensaver flag set, type 1 shows nothing; type 99 is checked under the same
        // flag.
        PreferenceStore.getInstance(app).putBoolean("isScreensaverActive", true);
        VelvivelApplication.showAgentAlert(1);
        assertNull(AppState.activeDialog);
        VelvivelApplication.showAgentAlert(99);
        assertNull(AppState.activeDialog);
    }

    @Test
    public void positiveButtonsDoWhatTheirAlertAsks() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // An active admin whose password is not sufficient is the state in which the type 1
        // positive button must start ACTION_SET_NEW_PASSWORD.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        shadowOf(dpm).setActivePasswordSufficient(false);
        click(show(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextStarted().getAction());
        closeAlerts();

        click(show(2), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PermissionsListActivity.class.getName(), nextStarted().getComponent().getClassName());
        closeAlerts();

        click(show(3), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().getAction());
        closeAlerts();

        // The battery alert's negative button ("IGNORE") records the skip in preferences and
        // closes the dialog itself, so no closeAlerts call is needed before the next show.
        click(show(3), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceStore.getInstance(app).getBoolean("isBatteryOptimizationSkipped", false));
        assertFalse(AppState.isShowing());

        click(show(4), DialogInterface.BUTTON_POSITIVE);
        // Type 4 passes the permissions to request in a "permissions" string array extra, and
        // BLUETOOTH_SCAN must come first.
        String[] asked = nextStarted().getStringArrayExtra("permissions");
        assertEquals("android.permission.BLUETOOTH_SCAN", asked[0]);
        closeAlerts();

        // Type 6's "OK" only closes the dialog; the test ends here and leaves the cleanup to
        // @After.
        click(show(6), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppState.isShowing());
    }

    @Test
    public void defaultLauncherAlertOpensHomeSettingsOrTheWrongLaunchersInfo() {
        // A null package gives the kiosk alert, whose single button opens home settings with
        // FLAG_ACTIVITY_CLEAR_TASK set. A package name gives the wrong-launcher alert, whose
        // "Clear Defaults" button starts an intent whose data is package:<name>.
        VelvivelApplication.showDefaultLauncherAlert(app, null);
        // The alert is shown through the main looper, so it must be drained before
        // AppState.activeDialog is set.
        ShadowLooper.idleMainLooper();
        AlertDialog kiosk = AppState.activeDialog;
        assertEquals(app.getString(R.string.kiosk_activation_incomplete_title), text(kiosk, R.id.pTitle));
        assertEquals(View.GONE, kiosk.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(kiosk, DialogInterface.BUTTON_POSITIVE);
        Intent home = nextStarted();
        assertEquals(Settings.ACTION_HOME_SETTINGS, home.getAction());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        closeAlerts();

        VelvivelApplication.showDefaultLauncherAlert(app, "com.other.launcher");
        ShadowLooper.idleMainLooper();
        AlertDialog wrong = AppState.activeDialog;
        assertEquals(app.getString(R.string.wrong_launcher_selected_title), text(wrong, R.id.pTitle));
        assertEquals("Clear Defaults", wrong.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(wrong, DialogInterface.BUTTON_POSITIVE);
        assertEquals("package:com.other.launcher", nextStarted().getDataString());
    }

    /**
     * Requests the alert, drains the main looper so the dialog is created and registered, then
     * fails with the type in the message if no dialog appeared.
     */
    private static AlertDialog show(int type) {
        VelvivelApplication.showAgentAlert(type);
        ShadowLooper.idleMainLooper();
        assertNotNull("alert " + type, AppState.activeDialog);
        return AppState.activeDialog;
    }

    /**
     * Title and message are in the dialog's custom layout under pTitle and pMessage, not in
     * AlertDialog's own title.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets any activity the button starts reach the shadow's queue before
     * nextStarted reads it.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks on the application's shadow, and each call takes one intent off its queue, so every
     * started activity is checked once.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
