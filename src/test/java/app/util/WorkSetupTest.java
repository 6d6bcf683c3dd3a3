/*
 * Covers the work set-up that follows enrolment. It checks the automatic grant of required
 * permissions, which leaves alone any the policy denied. It checks the AndroidId command, which
 * waits for the Play services settings provider and then queues the id. It checks the work-account
 * flow, from the missing-Play-services error through to the account added from the main screen. It
 * also checks that removing the work passcode policy hides work apps when an alarm fires and that
 * compliance shows them again. Intents handed to the job scheduler land in the static
 * ShadowWorkQueueJobScheduler.work list, which is cleared before each test. GservicesProvider
 * stands in for the settings provider.
 */
package app.util;

import com.velvivel.mdm.ui.ShadowWorkQueueJobScheduler;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import app.policy.NetworkPoliciesTest;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.MainActivity;
import com.velvivel.uem.androidtv.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Work set-up after enrolment: runtime permissions, the Android ID, the work account, work apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueueJobScheduler.class)
public class WorkSetupTest {
    /**
     * JUnit builds a new instance for each test, so these fields are set up fresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    /**
     * The payload type of the work passcode policy, installed and removed in two tests below.
     */
    private static final String WORK_PASSCODE = "com.apple.mobiledevice.workpasswordpolicy";

    @Before
    public void clearQueue() {
        // The queue is static, so intents from an earlier test would otherwise be read as this
        // test's.
        ShadowWorkQueueJobScheduler.work.clear();
    }

    @Test
    public void ownerGrantsTheRequiredPermissionsPolicyDidNotDeny() {
        // Profile ownership allows a per-permission grant state; CAMERA is denied by policy before
        // the auto-grant runs.
        shadowOf(dpm).setProfileOwner(admin);
        dpm.setPermissionGrantState(admin, app.getPackageName(), Manifest.permission.CAMERA,
                DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

        AfwUtil.autoGrantPermissions(app);
        // Each required permission should end up granted except CAMERA, whose denial the
        // auto-grant must keep.
        for (String permission : AfwUtil.getRequiredPermissions()) {
            int expected = Manifest.permission.CAMERA.equals(permission)
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            assertEquals(permission, expected, app.checkSelfPermission(permission));
        }
        // The flag is back to false once the grant pass ends.
        assertFalse(AfwUtil.autoGranting);
    }

    @Test
    public void androidIdCommandWaitsForTheIdThenSendsItForTheServer() throws Exception {
        new CommandDispatcher(app).dispatch(new DeviceCommand(new JSONObject(
                "{\"CommandUUID\":\"c-1\",\"RequestType\":\"AndroidId\",\"CommandData\":{}}")));
        // No provider answers for the id yet, so the command queues nothing and waits.
        assertTrue(ShadowWorkQueueJobScheduler.work.isEmpty());

        // Play services publishes the id later; the registered observer picks it up.
        ProviderInfo gservices = new ProviderInfo();
        gservices.authority = "com.google.android.gsf.gservices";
        // The provider is registered under the settings provider's authority, so the agent's
        // lookup reaches it.
        Robolectric.buildContentProvider(GservicesProvider.class).create(gservices);
        // The change notice wakes the registered observer, and idling the main looper delivers it.
        app.getContentResolver().notifyChange(Uri.parse("content://com.google.android.gsf.gservices"), null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = ShadowWorkQueueJobScheduler.work.get(0);
        assertEquals("com.velvivel.mdm.UPDATE_ANDROID_ID", sent.getAction());
        // The provider's decimal 987654321 is sent as lowercase hex: 987654321 = 0x3ADE68B1.
        assertEquals("3ade68b1", sent.getStringExtra("AndroidID"));
    }

    @Test
    public void workAccountNeedsPlayServicesThenAddsTheAccountTheTokenNamesForTheMainScreen() throws Exception {
        WorkAccountManager manager = new WorkAccountManager();
        Listener listener = new Listener();
        manager.addWorkAccount(app, "afw-token", listener, listener);
        // The first call leaves the manager in state 3, in which a second call throws.
        assertEquals(3, manager.getState());
        try {
            manager.addWorkAccount(app, "afw-token", listener, listener);
            fail("a second set-up may not start while one runs");
        } catch (Exception expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Play services is not installed yet, so once the looper runs, the set-up fails with
        // PLAY_SERVICES_MISSING.
        assertEquals(WorkingEnvironmentCallback.Error.PLAY_SERVICES_MISSING, listener.setupError);
        // After the error, the manager accepts a new set-up again.
        assertTrue(manager.canSafelyAddAccount());

        // A profile owner's main screen: its work-passcode card shows while the profile's passcode
        // falls short of the work passcode policy.
        shadowOf(dpm).setProfileOwner(admin);
        // A minimum passcode length of 6 is now in force for the profile, which the card's
        // visibility then reflects.
        NetworkPoliciesTest.send("InstallPolicy", NetworkPoliciesTest.payload(WORK_PASSCODE, "com.velvivel.mdm.android.common", "\"minLength\":6"));
        PreferenceStore.getInstance(app).putBoolean("Enrolled", true);
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.workpasscodeLayout).getVisibility());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Play services is installed only now, after the first attempt failed without it.
        gms.versionCode = 13000000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        // The work-account button asks for the token; the server's token comes back to the screen.
        main.findViewById(R.id.btn_work_account).performClick();
        // remove(0) takes the token request off the queue so it holds only later work.
        Intent request = ShadowWorkQueueJobScheduler.work.remove(0);
        assertEquals("com.velvivel.mdm.GET_AFW_USER", request.getAction());
        Bundle reply = new Bundle();
        reply.putInt("statusCode", 200);
        reply.putString("response", "{\"Status\":\"Acknowledge\",\"token\":\"work-user-1\"}");
        ((ResultReceiver) request.getParcelableExtra("receiver")).send(3, reply);
        shadowOf(Looper.getMainLooper()).idle();
        // One account of type com.google, named by the token, is added.
        assertArrayEquals(new Account[]{new Account("work-user-1", "com.google")},
                AccountManager.get(app).getAccountsByType("com.google"));
        assertTrue(PreferenceStore.getInstance(app).getBoolean("afwAccountConfigured", false));
        assertEquals("Work account successfully configured", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.velvivel.mdm.WORK_ACCOUNT_ADDED".equals(i.getAction())));
        // Adding the account leaves the passcode policy unmet, so the card is still shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.workpasscodeLayout).getVisibility());
    }

    @Test
    public void removedWorkPasscodeHidesWorkAppsByAlarmAndComplianceShowsThem() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        String mail = "com.example.mail";
        ComponentName mailMain = new ComponentName(mail, mail + ".Main");
        // The mail app gets a launcher activity, so it counts as a launchable work app to hide.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailMain, launcher);

        // Removing the work passcode policy marks the work apps to be hidden and arms the alarm.
        NetworkPoliciesTest.send("RemovePolicy", NetworkPoliciesTest.payload(WORK_PASSCODE, "com.velvivel.mdm.android.common", ""));
        // The alarm's PendingIntent holds the intent it will fire, so its action can be checked
        // without waiting.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.velvivel.work.disable", fired.getAction());

        // The receiver is called directly with the fired intent rather than by advancing the
        // clock.
        new HexAlarmReceiver().onReceive(app, fired);
        assertTrue(dpm.isApplicationHidden(admin, mail));
        // enableWork reverses the hiding that the alarm caused.
        AfwUtil.enableWork(app);
        assertFalse(dpm.isApplicationHidden(admin, mail));
    }

    /**
     * Records only the set-up error; shouldProceed returns true so the set-up is never stopped by
     * this listener, and the account callbacks do nothing.
     */
    private static class Listener implements WorkAccountManager.WorkEnvironmentListener, WorkAccountManager.AccountCallback {
        WorkingEnvironmentCallback.Error setupError;

        @Override
        public void onSetupError(WorkingEnvironmentCallback.Error error) {
            setupError = error;
        }

        @Override
        public boolean shouldProceed() {
            return true;
        }

        @Override
        public void onAccountAdded(Account account) {
        }

        @Override
        public void onAccountError(WorkAccountAddedCallback.Error error) {
        }
    }

    /** Google services' settings provider: key/value rows, android_id in decimal. */
    public static class GservicesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * args[0] is the requested key, so a lookup of any key yields one row holding 987654321.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            cursor.addRow(new Object[]{args[0], "987654321"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
