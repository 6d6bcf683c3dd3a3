package com.velvivel.mdm.service;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static app.devicemanager.AppInstallTest.waitFor;
import static com.velvivel.mdm.service.ServerCommandsTest.UDID;
import static com.velvivel.mdm.service.ServerCommandsTest.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.main.core.util.RingtonePlayer;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import com.velvivel.mdm.ui.RingActivity;
import com.velvivel.uem.androidtv.R;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** LocationInfo and PlayLostModeSound from the MDM server stand-in, through sync and the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeatureCommandsTest {
    private MdmServer server;
    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = MdmServer.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(app).putString("MdmServer", server.host());
        PreferenceStore.getInstance(app).putString("UDID", UDID);
        LocationTracker.instance = null; // it would keep an earlier test's application
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void locationInfoIsAnsweredWithTheWorkersFix() throws Exception {
        // WorkManager as the app configures it, bound to this test's application, in its main process.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        Configuration config = ((Configuration.Provider) app).getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        queue(server, "c-loc", "LocationInfo", "{}");
        MdmUtil.syncDevice();
        runCommunicationService();

        waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        runCommunicationService();

        JSONObject response = server.responses(UDID).get(0);
        assertEquals("c-loc", response.getString("CommandUUID"));
        assertEquals("Acknowledged", response.getString("Status"));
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
        queue(server, "c-off", "LocationInfo", "{}");
        MdmUtil.syncDevice();
        runCommunicationService();
        runCommunicationService();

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
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        queue(server, "c-ring", "PlayLostModeSound", "{\"Message\":\"Please return this phone\",\"allowStopRing\":false}");
        MdmUtil.syncDevice();
        runCommunicationService();

        Intent shown = shadowOf(app).getNextStartedActivity();
        RingActivity activity = Robolectric.buildActivity(RingActivity.class, shown).setup().get();
        assertEquals("Please return this phone", ((TextView) activity.findViewById(R.id.ring_msg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_dismiss).getVisibility());
        assertTrue(RingtonePlayer.getInstance().isRinging());
        assertEquals("Acknowledged", server.responses(UDID).get(0).getString("Status"));
        RingtonePlayer.getInstance().stop();
    }

    /** Runs the next start of CommunicationService (a sync or a response) on this thread, waiting for it. */
    private void runCommunicationService() throws InterruptedException {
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
        fail("CommunicationService was not started");
    }
}
