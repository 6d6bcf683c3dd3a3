/*
 * Runs device-feature commands end to end. Each test queues a command on the test's MdmServer and
 * calls MdmUtil.syncDevice, then runs the CommunicationService intents the app starts, one per
 * runCommunicationService call, on the test thread. It then reads the answers the server received
 * for UDID. Between these steps the tests act as the platform through shadows: a location fix,
 * media info for a ringtone, and the recovery-system and media-scanner overrides. waitFor polls
 * for results that arrive later, and setUp and stopServer reset static singletons so that state
 * does not carry from one test to the next.
 */
package com.velvivel.mdm.service;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static app.devicemanager.AppInstallTest.waitFor;
import static com.velvivel.mdm.service.ServerCommandsTest.UDID;
import static com.velvivel.mdm.service.ServerCommandsTest.queue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.RecoverySystem;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.main.core.util.RingtonePlayer;
import app.mdm.core.managed.ManagedStateChecker;
import app.util.IconCache;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.ui.MainActivity;
import com.velvivel.mdm.ui.RingActivity;
import com.velvivel.uem.androidtv.R;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import location.LocationTracker;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * LocationInfo, PlayLostModeSound, upgradeFirmware, registerGcm and ChangeRingtone from the MDM
 * server stand-in, through sync and the dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeatureCommandsTest {
    private MdmServer server;
    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server and the app's link to it come from ServerCommandsTest.serve; stopServer stops
        // the server after every test.
        server = ServerCommandsTest.serve(app);
        LocationTracker.instance = null; // it would keep an earlier test's application
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS on with fine and coarse location granted is the baseline; the error test turns these
        // off one at a time to get each error.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
        // systemUpdateService is static, and the firmware test makes ManagedStateChecker provide
        // one; clearing it keeps later tests from seeing it.
        ManagedStateChecker.systemUpdateService = null;
    }

    @Test
    public void locationInfoIsAnsweredWithTheWorkersFix() throws Exception {
        // WorkManager as the app configures it, bound to this test's application, in its main process.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        // The app's own configuration is used, so the worker runs with the app's settings;
        // setDelegate installs a WorkManagerImpl built on that configuration and its task
        // executor.
        Configuration config = ((Configuration.Provider) app).getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        queue(server, "c-loc", "LocationInfo", "{}");
        // syncDevice starts CommunicationService for the sync; the first run fetches the
        // LocationInfo command, which starts the location work.
        MdmUtil.syncDevice();
        runCommunicationService();

        // The test waits until the worker has registered a GPS listener, because a fix simulated
        // before that would reach no listener.
        waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        // The response must return these coordinates exactly, since the asserts below use a delta
        // of 0.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The second run sends the answer the fix produced, which becomes response 0 on the
        // server.
        runCommunicationService();

        JSONObject response = server.responses(UDID).get(0);
        assertEquals("c-loc", response.getString("CommandUUID"));
        assertEquals("Acknowledged", response.getString("Status"));
        // LocationInfo is nested twice: the response's LocationInfo object holds an inner
        // LocationInfo with the coordinates, with LocationProvider and AccuracyMode beside it.
        JSONObject data = response.getJSONObject("LocationInfo");
        assertEquals(52.52, data.getJSONObject("LocationInfo").getDouble("Latitude"), 0);
        assertEquals(13.405, data.getJSONObject("LocationInfo").getDouble("Longitude"), 0);
        assertEquals("GPS_PROVIDER", data.getString("LocationProvider"));
        assertEquals("PRIORITY_HIGH_ACCURACY", data.getString("AccuracyMode"));
    }

    @Test
    public void locationOffOrPermissionDeniedIsAnsweredWithTheNamedError() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Each command takes two runs, the sync that fetches it and the start that sends its
        // answer. With both providers off, the answer carries LOCATION_DISABLED.
        queue(server, "c-off", "LocationInfo", "{}");
        MdmUtil.syncDevice();
        runCommunicationService();
        runCommunicationService();

        // GPS comes back on while fine location is denied, so the second command tests only the
        // permission case; the asserts rely on the responses being in the order they were sent.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        queue(server, "c-denied", "LocationInfo", "{}");
        MdmUtil.syncDevice();
        runCommunicationService();
        runCommunicationService();

        List<JSONObject> responses = server.responses(UDID);
        assertEquals("c-off", responses.get(0).getString("CommandUUID"));
        assertEquals("LOCATION_DISABLED", responses.get(0).getJSONObject("LocationInfo").getString("LocationError"));
        assertEquals("c-denied", responses.get(1).getString("CommandUUID"));
        assertEquals("LOCATION_PERMISSION_DENIED", responses.get(1).getJSONObject("LocationInfo").getString("LocationError"));
    }

    @Test
    public void playLostModeSoundRingsAndShowsTheMessage() throws Exception {
        // The default ringtone points at a media URI that ShadowMediaPlayer knows as 3000 ms long,
        // so the player can prepare it when the command rings.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // allowStopRing false is what must hide btn_dismiss on the ring screen.
        queue(server, "c-ring", "PlayLostModeSound", "{\"Message\":\"Please return this phone\",\"allowStopRing\":false}");
        MdmUtil.syncDevice();
        runCommunicationService();

        Intent shown = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started activities, so RingActivity is built here from the
        // intent the command started.
        RingActivity activity = Robolectric.buildActivity(RingActivity.class, shown).setup().get();
        assertEquals("Please return this phone", ((TextView) activity.findViewById(R.id.ring_msg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_dismiss).getVisibility());
        assertTrue(RingtonePlayer.getInstance().isRinging());
        assertEquals("Acknowledged", server.responses(UDID).get(0).getString("Status"));
        // RingtonePlayer is a singleton, so it is stopped here to keep the ring from running into
        // other tests.
        RingtonePlayer.getInstance().stop();
    }

    @Test
    @Config(shadows = RecordingRecoverySystem.class)
    public void upgradeFirmwareOffersOnlyAMatchingPackageAndConfirmingInstallsIt() throws Exception {
        // MainActivity is launched first so that its upgrade card can be watched.
        MainActivity main = launchMain();
        // The two packages have different bytes but are saved to the same ota_update.zip path and
        // sent with the same osPackageMD5. The assertion below expects exactly one
        // OS_UPDATE_CHANGED broadcast, so only one of them may lead to the update being offered.
        server.serveFile("ota-bad", "abd".getBytes());
        server.serveFile("ota-1", "abc".getBytes());
        File ota = new File(MdmUtil.getStoragePath("/OtaPackage/", "ota_update.zip"));
        for (String fileId : new String[]{"ota-bad", "ota-1"}) {
            queue(server, "c-" + fileId, "upgradeFirmware", "{\"fileId\":\"" + fileId
                    + "\",\"osPackageMD5\":\"900150983cd24fb0d6963f7d28e17f72\",\"shouldPromptUser\":true}");
            MdmUtil.syncDevice();
            runCommunicationService();
            // Each command waits until DownloadService no longer tracks a download for that path,
            // so the second package cannot start while the first is still being written.
            waitFor(() -> DownloadService.getDownloadId(ota.getPath()) == null);
        }
        waitFor(() -> main.findViewById(R.id.upgrade_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.velvivel.mdm.OS_UPDATE_CHANGED".equals(i.getAction())).count());

        // The app runs as a system app, so ManagedStateChecker gives it the update service.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        // Clearing the private static instance by reflection lets initialize build a new checker
        // that sees the FLAG_SYSTEM flag set just above.
        ReflectionHelpers.setStaticField(ManagedStateChecker.class, "instance", null);
        ManagedStateChecker.initialize();
        // The upgrade button opens a confirmation; its positive button passes the file to
        // RecoverySystem.installPackage, which RecordingRecoverySystem captures.
        main.findViewById(R.id.btn_upgrade).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ota.getAbsolutePath(), RecordingRecoverySystem.installed.getAbsolutePath());
    }

    @Test
    public void registerGcmFailureShowsThePushRetryCard() throws Exception {
        MainActivity main = launchMain();
        queue(server, "c-gcm", "registerGcm", "{}");
        MdmUtil.syncDevice();
        runCommunicationService();
        // Idling lets the main screen apply the failure before the visibility of its retry card is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_gcm_try).getVisibility());
        // A single failed registration leaves the retry counter at 1, and the command is still
        // answered as Acknowledged.
        assertEquals(1, PreferenceStore.getInstance(app).getInt("gcmEnableRetryAttempt", 0));
        assertEquals("Acknowledged", server.responses(UDID).get(0).getString("Status"));
    }

    @Test
    @Config(shadows = CompletingMediaScanner.class)
    public void changeRingtoneMakesTheServedToneTheDefault() throws Exception {
        // WRITE_SETTINGS is allowed through app ops for this uid and package, since setting the
        // default ringtone needs it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        server.serveFile("tone-1", new byte[]{1, 2, 3});
        queue(server, "c-tone", "ChangeRingtone", "{\"fileId\":\"tone-1\",\"fileName\":\"office.mp3\",\"title\":\"Office tone\"}");
        MdmUtil.syncDevice();
        runCommunicationService();

        // With CompletingMediaScanner, the expected default URI is the file name appended to the
        // external audio table.
        Uri scanned = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "office.mp3");
        waitFor(() -> scanned.equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(MdmUtil.getStoragePath("/Ringtones/", "office.mp3")).toPath()));
        // The command's title is written through a ContentResolver update; here it is checked as
        // the first recorded update statement.
        assertEquals("Office tone", shadowOf(app.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsString("title"));
        assertEquals(scanned, IconCache.ringtoneUri);
        // IconCache.ringtoneUri is static, so it is reset to keep later tests from seeing this
        // tone.
        IconCache.ringtoneUri = null;
    }

    /** The main screen, on a device with shared storage, as its status cards read it. */
    private static MainActivity launchMain() {
        // Adding an external directory gives the device shared storage, so the status cards find
        // storage present.
        ShadowEnvironment.addExternalDir("sdcard");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The recovery system of a system build: records the package it is to install. */
    @Implements(RecoverySystem.class)
    public static class RecordingRecoverySystem {
        /**
         * Static, set by installPackage and read by the test once the upgrade has been confirmed.
         */
        static File installed;

        @Implementation
        protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile) {
        }

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            installed = packageFile;
        }
    }

    /** The media scanner: a scanned file gets its URI in the external audio table. */
    @Implements(MediaScannerConnection.class)
    public static class CompletingMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back at once on the calling thread, for the first path only; for example,
            // .../Ringtones/office.mp3 maps to EXTERNAL_CONTENT_URI with office.mp3 appended.
            callback.onScanCompleted(paths[0], Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(paths[0]).getName()));
        }
    }

    /** Runs the next start of CommunicationService (a sync or a response) on this thread, waiting for it. */
    private void runCommunicationService() throws InterruptedException {
        // Polls for up to 10 seconds. While no service start is queued, it idles the main looper
        // and sleeps 20 ms so background threads can start one. Starts of other services are taken
        // off the queue and skipped. A CommunicationService start is created, its onHandleIntent
        // runs on this thread, and the service is destroyed; the method returns after that one
        // intent.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } else if (CommunicationService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<CommunicationService> controller = Robolectric.buildService(CommunicationService.class, intent).create();
                controller.get().onHandleIntent(intent);
                controller.destroy();
                return;
            }
        }
        // Reached only when no CommunicationService start appeared within the 10 seconds.
        fail("CommunicationService was not started");
    }
}
