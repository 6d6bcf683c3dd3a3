package app.util;

import com.velvivel.mdm.ui.ShadowWorkQueueJobScheduler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Work set-up after enrolment: runtime permissions, the Android ID, the work account, work apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueueJobScheduler.class)
public class WorkSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    @Before
    public void clearQueue() {
        ShadowWorkQueueJobScheduler.work.clear();
    }

    @Test
    public void ownerGrantsTheRequiredPermissionsPolicyDidNotDeny() {
        shadowOf(dpm).setProfileOwner(admin);
        dpm.setPermissionGrantState(admin, app.getPackageName(), Manifest.permission.CAMERA,
                DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

        AfwUtil.autoGrantPermissions(app);
        for (String permission : AfwUtil.getRequiredPermissions()) {
            int expected = Manifest.permission.CAMERA.equals(permission)
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            assertEquals(permission, expected, app.checkSelfPermission(permission));
        }
        assertFalse(AfwUtil.autoGranting);
    }

    @Test
    public void androidIdCommandWaitsForTheIdThenSendsItForTheServer() throws Exception {
        new CommandDispatcher(app).dispatch(new DeviceCommand(new JSONObject(
                "{\"CommandUUID\":\"c-1\",\"RequestType\":\"AndroidId\",\"CommandData\":{}}")));
        assertTrue(ShadowWorkQueueJobScheduler.work.isEmpty());

        // Play services publishes the id later; the registered observer picks it up.
        ProviderInfo gservices = new ProviderInfo();
        gservices.authority = "com.google.android.gsf.gservices";
        Robolectric.buildContentProvider(GservicesProvider.class).create(gservices);
        app.getContentResolver().notifyChange(Uri.parse("content://com.google.android.gsf.gservices"), null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = ShadowWorkQueueJobScheduler.work.get(0);
        assertEquals("com.velvivel.mdm.UPDATE_ANDROID_ID", sent.getAction());
        assertEquals("3ade68b1", sent.getStringExtra("AndroidID"));
    }

    @Test
    public void workAccountChecksPlayServicesThenReportsTheAccountNotAdded() throws Exception {
        WorkAccountManager manager = new WorkAccountManager();
        Listener listener = new Listener();
        manager.addWorkAccount(app, "afw-token", listener, listener);
        assertEquals(3, manager.getState());
        try {
            manager.addWorkAccount(app, "afw-token", listener, listener);
            fail("a second set-up may not start while one runs");
        } catch (Exception expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkingEnvironmentCallback.Error.PLAY_SERVICES_MISSING, listener.setupError);
        assertTrue(manager.canSafelyAddAccount());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 13000000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        manager.addWorkAccount(app, "afw-token", listener, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in cannot add a managed Google account, so the add is reported as failed.
        assertEquals(WorkAccountAddedCallback.Error.ACCOUNT_NOT_ADDED, listener.accountError);
        assertEquals(8, manager.getState());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.velvivel.mdm.WORK_ACCOUNT_ADDED".equals(i.getAction())));
    }

    @Test
    public void nonCompliantPasscodeHidesWorkAppsByAlarmAndComplianceShowsThem() {
        shadowOf(dpm).setProfileOwner(admin);
        String mail = "com.example.mail";
        ComponentName mailMain = new ComponentName(mail, mail + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailMain, launcher);
        PreferenceStore.getInstance(app).putBoolean("AfDisableWork", true);

        // The work-profile build of the app arms the alarm.
        AfwUtil.setAlarmForDisableWork(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.velvivel.mdm.work";
            }
        });
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.velvivel.work.disable", fired.getAction());

        new HexAlarmReceiver().onReceive(app, fired);
        assertTrue(dpm.isApplicationHidden(admin, mail));
        AfwUtil.enableWork(app);
        assertFalse(dpm.isApplicationHidden(admin, mail));
    }

    private static class Listener implements WorkAccountManager.WorkEnvironmentListener, WorkAccountManager.AccountCallback {
        WorkingEnvironmentCallback.Error setupError;
        WorkAccountAddedCallback.Error accountError;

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
            accountError = error;
        }
    }

    /** Google services' settings provider: key/value rows, android_id in decimal. */
    public static class GservicesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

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
