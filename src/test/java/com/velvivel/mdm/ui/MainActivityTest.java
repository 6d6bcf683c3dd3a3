/*
 * Exercises MainActivity under Robolectric, starting each test from an enrolled device whose
 * stored user name and email the screen is expected to show. Each test seeds state before launch,
 * such as preferences, policy JSON, keyguard security, app-op modes, device ownership or a local
 * MdmServer, so that particular cards and prompts appear. It then drives the screen through its
 * views, drawer, menu and dialogs. Checks cover what the activity started (activities, services,
 * permission requests), the toasts it showed and the preferences it wrote. Statically held alerts
 * are cleared after every test so one test's dialogs cannot be found by the next.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import app.util.PreferenceStore;
import app.state.AppState;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.CommunicationService;
import com.velvivel.mdm.service.HexVpnService;
import com.velvivel.uem.androidtv.R;
import java.util.Arrays;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen of an enrolled device: user info, status cards, menu, permission prompts, OS update. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application; its shadowed system services let tests set keyguard, app-op,
     * device-policy and package-manager state before the activity is built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PreferenceStore prefs;

    @Before
    public void enrol() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Every test starts as an enrolled user whose name and email are later read back from the
        // screen and the drawer header.
        prefs = PreferenceStore.getInstance(app);
        prefs.putBoolean("Enrolled", true);
        prefs.putString("UserName", "Ada Lovelace");
        prefs.putString("Email", "ada@example.org");
    }

    @After
    public void closeAlerts() {
        // AppState.activeDialog and VelvivelApplication.alertDialog are static, so they outlive
        // the activity and must be reset here or a later test could see an earlier dialog.
        AppState.dismissActive();
        VelvivelApplication.alertDialog = null;
    }

    @Test
    public void showsUserAndBackClosesDrawerThenExitsOnSecondPress() {
        // A millisecond epoch value; the check below only needs the formatted label to start with
        // the prefix and contain the year 2023.
        prefs.putLong("lsatReported", 1_700_000_000_000L);
        MainActivity main = launch();
        assertEquals("Ada Lovelace", text(main, R.id.user_name));
        assertEquals("ada@example.org", text(main, R.id.user_email));
        assertTrue(text(main, R.id.user_reported).startsWith("Last reported: ") && text(main, R.id.user_reported).contains("2023"));
        // The drawer header shows the email as well, in its own view.
        assertEquals("ada@example.org", ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.header_user_email)).getText().toString());

        // The drawer is opened without animation so it is fully open before Back is pressed; the
        // listener records the last drawer state change.
        main.drawerLayout.openDrawer(main.navigationView, false);
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        main.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        main.onBackPressed();
        // With the drawer open, Back must start closing it (STATE_SETTLING) instead of finishing
        // the activity.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertFalse(main.isFinishing());
        // With the drawer closed, Back becomes a double-press exit: the first press only shows the
        // toast, the second finishes.
        main.drawerLayout.closeDrawer(main.navigationView, false);
        main.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void cardsFollowTheirConditionsAndButtonsActOnThem() throws Exception {
        // Upgrade flag, kiosk policy, a VPN entry under the common policy key and a secure
        // keyguard are set together; launch should then show five cards and hide four.
        prefs.putBoolean("isUpgradeAvailable", true);
        prefs.putBoolean("hasKioskPolicy", true);
        prefs.putString("Policies", "{\"com.velvivel.mdm.android.common\":{\"com.velvivel.android.vpn\":{\"VpnList\":[]}}}");
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        MainActivity main = launch();
        for (int id : new int[]{R.id.kiosk_layout, R.id.vpn_enable_layout, R.id.password_token_layout, R.id.upgrade_layout,
                R.id.post_notifications_permission_layout}) {
            // The resource entry name is the assertion message, so a failure names the card that
            // was wrong.
            assertEquals(app.getResources().getResourceEntryName(id), View.VISIBLE, main.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.password_prompt_layout, R.id.remoteLayout, R.id.workpasscodeLayout, R.id.workAccountLayout}) {
            assertEquals(app.getResources().getResourceEntryName(id), View.GONE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.separate_line3).getVisibility());

        // The VPN button starts the system consent screen for result with request code 159;
        // feeding RESULT_OK back to the activity makes it start HexVpnService.
        main.findViewById(R.id.btn_vpn).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(159, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(HexVpnService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // The token button starts an activity for result with code 1001, and a non-empty
        // passwordResetToken is stored by then.
        main.findViewById(R.id.btn_password_token).performClick();
        assertEquals(1001, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertFalse(prefs.getString("passwordResetToken", "").isEmpty());

        // Confirming the upgrade dialog with no update file present runs posted work, so the
        // looper is idled before checking the toast; afterwards the card is hidden and
        // isUpgradeAvailable is stored as false.
        main.findViewById(R.id.btn_upgrade).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update file missing", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_layout).getVisibility());
        assertFalse(prefs.getBoolean("isUpgradeAvailable", true));
    }

    @Test
    public void remoteRequestMakesTheCardOfferTheCompanionAppUntilItIsInstalled() throws Exception {
        // A RemoteControl command dispatched through CommandDispatcher starts a request activity
        // carrying session_id s-9; built from that intent, it finishes during setup.
        new CommandDispatcher(app).dispatch(new DeviceCommand(new JSONObject("{\"CommandUUID\":\"r-1\","
                + "\"RequestType\":\"RemoteControl\",\"CommandData\":{\"session_id\":\"s-9\",\"isRemoteEnabled\":true}}")));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("s-9", request.getStringExtra("session_id"));
        assertTrue(Robolectric.buildActivity(RemoteViewRequestActivity.class, request).setup().get().isFinishing());

        // After the request the card offers the companion app download, and its button opens
        // RemoteViewActivity.
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.remoteLayout).getVisibility());
        assertEquals(app.getString(R.string.title_download_remote_view), text(main, R.id.remote_app_title));
        main.findViewById(R.id.btn_remote_view).performClick();
        assertEquals(RemoteViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once the companion package is installed in the shadow package manager, a fresh launch
        // hides the remote card.
        PackageInfo remote = new PackageInfo();
        remote.packageName = "com.velvivel.hexnoderemote";
        shadowOf(app.getPackageManager()).installPackage(remote);
        assertEquals(View.GONE, launch().findViewById(R.id.remoteLayout).getVisibility());
    }

    @Test
    public void pushRetryCardComesBackWhenRegistrationFailsAgain() {
        // With four earlier attempts stored, the retry card is visible at launch; a retry that
        // fails again leaves it visible and raises the count from 4 to 5.
        prefs.putInt("gcmEnableRetryAttempt", 4);
        MainActivity main = launch();
        View retry = main.findViewById(R.id.layout_gcm_try);
        assertEquals(View.VISIBLE, retry.getVisibility());
        main.findViewById(R.id.gcm_retry).performClick();
        assertEquals("FCM registration initiated", ShadowToast.getTextOfLatestToast());
        // The registration outcome is posted, so the looper must idle before the card and counter
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(5, prefs.getInt("gcmEnableRetryAttempt", 0));
    }

    @Test
    public void kioskButtonAsksForMissingPermissionsThenStartsTheKioskLauncher() {
        prefs.putBoolean("hasKioskPolicy", true);
        MainActivity main = launch();
        // Usage access, overlay and install-unknown-apps are not granted yet, so the kiosk button
        // shows a permission dialog whose usage button opens the usage access setting.
        main.findViewById(R.id.btn_kiosk).performClick();
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        permissions.findViewById(R.id.btn_usage).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // All three permissions are granted through the shadows; Activate then dismisses the
        // dialog, launches a HOME-category intent, sets pref_kiosk_mode in default shared
        // preferences and finishes the main screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        permissions.findViewById(R.id.btn_activate).performClick();
        assertFalse(permissions.isShowing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_kiosk_mode", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void syncNowFromTheMenuAnswersTheServersCommands() throws Exception {
        // The server is stopped in finally so a failed assertion still shuts it down.
        MdmServer server = MdmServer.start();
        try {
            // The stored host and UDID route the sync to this server, which holds one AndroidId
            // command for that UDID.
            prefs.putString("MdmServer", server.host());
            prefs.putString("UDID", "udid-main");
            server.queueCommand("udid-main", new JSONObject("{\"CommandUUID\":\"m-1\",\"RequestType\":\"AndroidId\",\"CommandData\":{}}"));
            MainActivity main = launch();
            // Before any sync, the report label shows the never-reported string.
            assertEquals(app.getString(R.string.last_reported_never), text(main, R.id.user_reported));
            long before = System.currentTimeMillis();
            // The menu item only starts CommunicationService; SyncRunner runs that same intent on
            // this thread so the whole exchange completes before the checks.
            shadowOf(main).clickMenuItem(R.id.action_sync_now);
            Intent sync = shadowOf(app).getNextStartedService();
            assertEquals(CommunicationService.class.getName(), sync.getComponent().getClassName());
            Robolectric.buildService(SyncRunner.class, sync).create().get().run(sync);
            // The server's recorded reply to the queued command has status Acknowledged.
            assertEquals("Acknowledged", server.responses("udid-main").get(0).getString("Status"));
            // Once posted work runs, lsatReported holds a time no earlier than the moment taken
            // before the sync, and the label equals the activity's own formatting of it.
            shadowOf(Looper.getMainLooper()).idle();
            long reported = prefs.getLong("lsatReported", 0L);
            assertTrue(reported >= before);
            assertEquals(main.formatReportedTime(reported).toString(), text(main, R.id.user_reported));
        } finally {
            server.stop();
        }
    }

    @Test
    public void drawerTermsItemsOpenTheTermsScreenWithItsText() {
        MainActivity main = launch();
        // Choosing EULA in the drawer starts TermsOfServiceActivity; built from that intent it
        // titles itself EULA and loads the eula_url string in its web view.
        main.navigationView.getMenu().performIdentifierAction(R.id.item_eula, 0);
        TermsOfServiceActivity eula = Robolectric.buildActivity(TermsOfServiceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("EULA", eula.getTitle().toString());
        assertEquals(app.getString(R.string.eula_url), shadowOf(eula.webView).getLastLoadedUrl());

        main.navigationView.getMenu().performIdentifierAction(R.id.item_privacy_policy, 0);
        // The leanback feature is switched on before the privacy screen is built, and that screen
        // is then checked through its heading and text views.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        TermsOfServiceActivity privacy = Robolectric.buildActivity(TermsOfServiceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Privacy Policy", privacy.termsHeading.getText().toString());
        assertTrue(privacy.termsText.getText().toString().startsWith("Your organisation manages this device"));
    }

    @Test
    public void locationFromTheMenuShowsTheBlockedAlertWhenPolicyBlocksGps() {
        // With allowGps false, the location menu item shows a dialog held in AppState whose
        // message says the location cannot be sent.
        prefs.putBoolean("allowGps", false);
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_location);
        assertEquals(app.getString(R.string.location_restricted_body_cannot_send),
                ((TextView) AppState.activeDialog.findViewById(R.id.pMessage)).getText().toString());
    }

    @Test
    public void allFilesAccessPromptBoldsItsNameAndOpensItsSetting() {
        // The manage_external_storage app-op set to ignored makes the storage dialog show at
        // launch.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = launch();
        AlertDialog storage = main.storageDialog;
        assertTrue(storage.isShowing());
        Spanned message = (Spanned) ((TextView) storage.findViewById(android.R.id.message)).getText();
        // The message's first bold span must cover exactly the words All Files access.
        StyleSpan bold = message.getSpans(0, message.length(), StyleSpan.class)[0];
        assertEquals("All Files access", message.subSequence(message.getSpanStart(bold), message.getSpanEnd(bold)).toString());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, clickPositive(main, storage).getAction());
    }

    @Test
    public void overlayPromptAsksTheDeviceOwnerAndOpensTheOverlaySetting() {
        // As device owner, the activity prompts for the overlay permission; the dialog is found by
        // its exact message and its positive button opens the overlay setting for this package.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        MainActivity main = launch();
        AlertDialog overlay = dialogSaying("Please give draw over the other app permission for Sample MDM");
        assertTrue(overlay.isShowing());
        Intent opened = clickPositive(main, overlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());

        // Resetting forgets every dialog shown so far, so the null result after the second launch
        // proves that, with overlays allowed, the prompt is not raised again.
        ShadowDialog.reset();
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        assertNull(dialogSaying("Please give draw over the other app permission for Sample MDM"));
    }

    @Test
    public void runtimePromptRequestsTheMissingPermissionsAndSendsDenialsToAppSettings() {
        MainActivity main = launch();
        // At launch only POST_NOTIFICATIONS is requested, and a rationale dialog is shown.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        String rationale = ((TextView) main.permissionDialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(rationale, rationale.startsWith("The following permissions are required"));
        // Confirming the rationale, after the looper runs, requests a wider set of runtime
        // permissions under request code 124.
        main.permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS)));

        // Every entry is reported denied; the callback shows the dialog again, and confirming it
        // now opens this app's details settings.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(124, request.requestedPermissions, denied);
        assertTrue(main.permissionDialog.isShowing());
        main.permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent appSettings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());

        // After POST_NOTIFICATIONS is granted, the same all-denied result starts the app details
        // settings straight from the callback, with no button click.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(124, request.requestedPermissions, denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryPromptOpensTheExemptionUntilIgnored() {
        prefs.putBoolean("disableBatteryOptimization", true);
        // The controller is kept so later pause and resume calls can run the resume path again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // disableBatteryOptimization makes the battery dialog show at launch; its positive button
        // asks to ignore battery optimizations for this package.
        assertTrue(main.batteryDialog.isShowing());
        assertEquals(app.getString(R.string.permission_battery_optimisation),
                ((TextView) main.batteryDialog.findViewById(R.id.pTitle)).getText().toString());
        Intent exemption = clickPositive(main, main.batteryDialog);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:" + app.getPackageName(), exemption.getDataString());

        // Without an exemption, resuming shows the dialog again; after the negative button, the
        // next resume keeps the same dialog object hidden.
        controller.pause().resume();
        AlertDialog again = main.batteryDialog;
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertSame(again, main.batteryDialog);
        assertFalse(again.isShowing());
    }

    @Test
    public void workTokenReplyWithoutATokenOrThatTimedOutEndsTheWaitWithAnError() {
        // Each reply is status code, response body and expected toast: a 200 acknowledgement
        // without a token, then a 502 with no body.
        MainActivity main = launch();
        String[][] replies = {{"200", "{\"Status\":\"Acknowledge\"}", "Work user token creation failed"},
                {"502", null, "Connection error"}};
        for (String[] reply : replies) {
            // State 1 and a showing progress dialog are set before each reply; result code 3 must
            // close the progress, toast the error and leave the account manager able to add an
            // account.
            main.workAccountManager.state = 1;
            main.showProgress("Configuring work account", false);
            Dialog progress = ShadowDialog.getLatestDialog();
            Bundle result = new Bundle();
            result.putInt("statusCode", Integer.parseInt(reply[0]));
            result.putString("response", reply[1]);
            main.onReceiveResult(3, result);
            assertFalse(progress.isShowing());
            assertEquals(reply[2], ShadowToast.getTextOfLatestToast());
            assertTrue(main.workAccountManager.canSafelyAddAccount());
        }
    }

    /** Runs the sync service's work on this thread, as its worker thread would. */
    public static class SyncRunner extends CommunicationService {
        /**
         * onHandleIntent is protected, so this subclass exposes it for a direct call from the
         * test.
         */
        void run(Intent intent) {
            onHandleIntent(intent);
        }
    }

    /**
     * setup runs create, start, post-create, resume and visible; the controller is dropped, so
     * tests that need further lifecycle steps build their own.
     */
    private MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Scans every dialog shown since the last reset for an AlertDialog whose message equals the
     * text exactly, and returns null when none matches.
     */
    private static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Clicks the dialog's positive button and returns the activity it started. */
    private static Intent clickPositive(MainActivity main, AlertDialog dialog) {
        // Clearing first makes the returned intent come from this click; idling runs any work the
        // click posted.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Fails with ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
