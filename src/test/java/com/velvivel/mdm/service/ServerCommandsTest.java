/*
 * Checks that commands queued per device on an MdmServer reach the app and get answers. Each test
 * queues JSON commands with queue, calls MdmUtil.syncDevice or publishes a push message, and then
 * calls runStartedService. That helper runs the CommunicationService intent that was started, on
 * the test thread, so every reply is already recorded when server.responses(UDID) is read. The
 * replies build up in order across syncs within one test. serve must store the server host and
 * UDID before the first sync, and stopServer closes the server after each test.
 */
package com.velvivel.mdm.service;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Looper;
import app.database.DatabaseHelper;
import app.database.InstalledApp;
import app.database.InstalledAppsStore;
import app.policy.ConfigFetcher;
import app.util.DataUsageUtil;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import com.velvivel.mdm.VelvivelApplication;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import mdmserver.MdmServer;
import me.pushy.sdk.util.PushyBroadcastManager;
import org.json.JSONArray;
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

/** Commands queued on the MDM server stand-in reach the app through sync and push, and are answered. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {
    /**
     * Commands are queued and replies are read under this UDID, so it must match the value serve
     * writes into preferences.
     */
    public static final String UDID = "udid-test";
    /**
     * COMMON is the payload identifier and RESTRICTION the payload type; ConfigFetcher.fetchPolicy
     * looks a policy up by this pair.
     */
    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String RESTRICTION = "com.velvivel.android.restriction";

    private MdmServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own server, so the reply lists start empty.
        server = serve(app);
    }

    /** Starts the stand-in and points the app at it as this device. */
    public static MdmServer serve(Application app) throws Exception {
        MdmServer server = MdmServer.start();
        PreferenceStore.getInstance(app).putString("MdmServer", server.host());
        PreferenceStore.getInstance(app).putString("UDID", UDID);
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
        forgetDatabase();
    }

    @Test
    public void syncAnswersEachQueuedCommand() throws Exception {
        queue(server, "c-1", "AndroidId", "{}");
        queue(server, "c-2", "NoSuchCommand", "{}");
        // One sync handles both queued commands, so exactly two replies are expected, in queue
        // order.
        MdmUtil.syncDevice();
        // syncDevice only starts the service; no command is handled until the started intent is
        // run here.
        runStartedService(app);

        List<JSONObject> responses = server.responses(UDID);
        assertEquals(2, responses.size());
        assertEquals("c-1", responses.get(0).getString("CommandUUID"));
        assertEquals("Acknowledged", responses.get(0).getString("Status"));
        // A RequestType the app does not know is still answered, with Status Error and ErrorCode
        // 1001, rather than being dropped.
        assertEquals("Error", responses.get(1).getString("Status"));
        assertEquals(1001, responses.get(1).getInt("ErrorCode"));
    }

    @Test
    public void installPolicyStoresThePayloadAndRemovePolicyDropsIt() throws Exception {
        // The payload list holds a restriction payload with allowCamera false and a second payload
        // whose type is unknown.
        queue(server, "c-3", "InstallPolicy", "{\"PayloadContent\":["
                + "{\"PayloadType\":\"" + RESTRICTION + "\",\"PayloadIdentifier\":\"" + COMMON + "\","
                + "\"PayloadDisplayName\":\"Device restrictions\",\"allowCamera\":false},"
                + "{\"PayloadType\":\"com.velvivel.android.unknown\",\"PayloadIdentifier\":\"" + COMMON + "\"}]}");
        MdmUtil.syncDevice();
        runStartedService(app);

        // Reading allowCamera back as false shows the restriction payload was stored under its
        // identifier and type.
        assertFalse(new ConfigFetcher().fetchPolicy(COMMON, RESTRICTION).getBoolean("allowCamera"));
        assertTrue(VelvivelApplication.getPolicyNames().contains("Device restrictions,"));
        JSONObject installed = server.responses(UDID).get(0);
        assertEquals("Acknowledged", installed.getString("Status"));
        // The unknown payload does not fail the command: it is still Acknowledged and its type is
        // listed under Remarks.
        assertEquals("com.velvivel.android.unknown", installed.getJSONArray("Remarks").getJSONObject(0).getString("payloadType"));

        // RemovePolicy names the payload only by type and identifier, the same pair that was
        // stored.
        queue(server, "c-4", "RemovePolicy", "{\"PayloadContent\":[{\"PayloadType\":\"" + RESTRICTION
                + "\",\"PayloadIdentifier\":\"" + COMMON + "\"}]}");
        MdmUtil.syncDevice();
        runStartedService(app);

        // After removal the lookup finds nothing and returns null.
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, RESTRICTION));
        assertFalse(VelvivelApplication.getPolicyNames().contains("Device restrictions"));
        // Replies build up across syncs, so the RemovePolicy reply is at index 1.
        assertEquals("Acknowledged", server.responses(UDID).get(1).getString("Status"));
    }

    @Test
    public void pushMessageMakesTheAppSync() throws Exception {
        queue(server, "c-5", "AndroidId", "{}");
        // No syncDevice call here, so the reply for c-5 can only come from the sync that the push
        // message starts.
        PushyBroadcastManager.publishNotification(app, Collections.singletonMap("message", "sync"), "{\"message\":\"sync\"}");
        // Idling the main looper delivers the published notification so that the service start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(app);

        assertEquals("c-5", server.responses(UDID).get(0).getString("CommandUUID"));
    }

    @Test
    public void installedApplicationListBringsTheTableInStepAndAnswersTheList() throws Exception {
        InstalledAppsStore store = new InstalledAppsStore();
        // The table starts with com.mail 1.0 and com.maps 2.0, but only com.mail (at 1.1) is then
        // installed.
        store.importApps(new JSONArray("[[\"Mail\",\"com.mail\",\"/data/app/mail.apk\",\"1.0\",1,false,true],"
                + "[\"Maps\",\"com.maps\",\"/data/app/maps.apk\",\"2.0\",2,true,true]]"));
        installMail();
        JSONArray list = answer(server, "c-6", "InstalledApplicationList", "{}")
                .getJSONObject("InstalledApplicationList").getJSONArray("InstalledApplicationList");
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            // Index 1 holds the package name and index 3 the version, as in the imported rows;
            // optString gives an empty string if the version is absent.
            sent.add(list.getJSONArray(i).getString(1) + " " + list.getJSONArray(i).optString(3));
        }
        Set<String> stored = new HashSet<>();
        // With no packages excluded, this reads back every stored row.
        for (InstalledApp storedApp : store.getAppsNotIn(new ArrayList<>())) {
            stored.add(storedApp.packageName + " " + storedApp.versionName);
        }
        assertTrue(sent.contains("com.mail 1.1"));
        assertFalse(sent.toString().contains("com.maps"));
        // The stored set must equal the sent set: com.mail 1.0 became 1.1, and com.maps, which is
        // not installed, is gone from both.
        assertEquals(sent, stored);
    }

    @Test
    @Config(shadows = UidTraffic.class)
    public void dataUsageReportStoresAndAnswersTheTrafficSinceTheLastReport() throws Exception {
        // DataUsageUtil reads through this static helper, so it points at the app's database, the
        // same one the queries below use.
        DataUsageUtil.databaseHelper = DatabaseHelper.getInstance(app);
        installMail();
        // Two reports: the counters read 300 and then 1000, so the second report's interval is
        // 1000 - 300 = 700 and its total is 1000.
        for (long bytes : new long[]{300, 1000}) {
            UidTraffic.bytes = bytes;
            answer(server, "c-" + bytes, "dataUsageReport", "{}");
        }

        // Index 1 is the reply to the second report, c-1000.
        JSONArray rows = server.responses(UDID).get(1).getJSONObject("dataUsageReport").getJSONArray("dataUsageReport");
        JSONObject row = null;
        for (int i = 0; i < rows.length(); i++) {
            // Keeps the last row whose identifier is com.mail; if there is none, row stays null
            // and the next getLong fails the test.
            row = "com.mail".equals(rows.getJSONObject(i).getString("identifier")) ? rows.getJSONObject(i) : row;
        }
        assertEquals(700, row.getLong("intervalRxBytes"));
        assertEquals(1000, row.getLong("totalTxBytes"));
        // The manager table keeps one running total per app, and the details table gains one
        // interval row per report.
        try (Cursor total = DataUsageUtil.databaseHelper.rawQuery("SELECT totalRxBytes FROM AppsDataUsageManager WHERE appIdentifier = 'com.mail'");
             Cursor intervals = DataUsageUtil.databaseHelper.rawQuery("SELECT intervalTxBytes FROM AppsDataUsageDetails WHERE identifier = 'com.mail'")) {
            total.moveToFirst();
            assertEquals(1000, total.getLong(0));
            assertEquals(2, intervals.getCount());
            intervals.moveToLast();
            // The last interval row is from the second report: 1000 - 300 = 700.
            assertEquals(700, intervals.getLong(0));
        }
    }

    /** Installs com.mail 1.1 under the uid UidTraffic counts for. */
    private void installMail() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.mail";
        mail.versionName = "1.1";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = "com.mail";
        // UidTraffic reports bytes only for this uid, so com.mail is the one app with any traffic.
        mail.applicationInfo.uid = UidTraffic.UID;
        shadowOf(app.getPackageManager()).installPackage(mail);
    }

    /** Per-uid traffic counters: the test sets the bytes one app has sent and received so far. */
    @Implements(TrafficStats.class)
    public static class UidTraffic {
        /**
         * Only this uid gets a nonzero count; every other uid reads 0.
         */
        static final int UID = 10123;
        /**
         * Static and set by the test before each report; both methods return it, so sent and
         * received bytes are always equal.
         */
        static long bytes;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uid == UID ? bytes : 0;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uid == UID ? bytes : 0;
        }
    }

    /**
     * The JSON is built by joining strings, so uuid and type must contain no quotes, and data must
     * be valid JSON text.
     */
    static void queue(MdmServer server, String uuid, String type, String data) throws Exception {
        server.queueCommand(UDID, new JSONObject("{\"CommandUUID\":\"" + uuid + "\",\"RequestType\":\"" + type
                + "\",\"CommandData\":" + data + "}"));
    }

    /** Queues the command, lets the app sync, and returns the answer the server received for it. */
    public static JSONObject answer(MdmServer server, String uuid, String type, String data) throws Exception {
        queue(server, uuid, type, data);
        MdmUtil.syncDevice();
        runStartedService(RuntimeEnvironment.getApplication());
        List<JSONObject> responses = server.responses(UDID);
        // Takes the latest reply, on the assumption that the command just queued was the last one
        // answered.
        return responses.get(responses.size() - 1);
    }

    /** Runs the started CommunicationService's work on this thread, as its worker thread would. */
    private static void runStartedService(Application app) {
        // Takes the next recorded service start; if nothing was started, intent is null and the
        // next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CommunicationService.class.getName(), intent.getComponent().getClassName());
        ServiceController<CommunicationService> controller = Robolectric.buildService(CommunicationService.class, intent).create();
        // Calling onHandleIntent directly makes the work synchronous, so the server already holds
        // the replies when this returns.
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }
}
