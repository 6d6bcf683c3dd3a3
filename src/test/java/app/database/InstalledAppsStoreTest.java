package app.database;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.devicemanager.AppDataUsage;
import app.util.AppsDataUsageSyncThread;
import app.util.DataUsageUtil;

/** Job 6: installed apps are imported, saved and queried; data usage rows are stored. */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsStoreTest {

    @After
    public void closeHelper() {
        forgetDatabase();
    }

    @Test
    public void importsSavesAndQueriesApps() throws Exception {
        InstalledAppsStore store = new InstalledAppsStore();
        store.importApps(new JSONArray("[[\"Mail\",\"com.mail\",\"/data/app/mail.apk\",\"1.0\",1,false,true],"
                + "[\"Maps\",\"com.maps\",\"/data/app/maps.apk\",\"2.0\",2,true,true]]"));
        InstalledApp mail = store.getAppsNotIn(new ArrayList<>(Arrays.asList("com.maps"))).get(0);
        assertEquals("Mail", mail.appName);

        mail.versionName = "1.1";
        mail.totalRxBytes = 500;
        store.saveApp(mail);
        InstalledApp maps = store.getAppsNotIn(new ArrayList<>(Arrays.asList("com.mail"))).get(0);
        maps.isInstalled = false;
        store.saveApp(maps);

        ArrayList<InstalledApp> left = store.getAppsNotIn(new ArrayList<>());
        assertEquals(1, left.size());
        assertEquals("1.1", left.get(0).versionName);
        assertEquals(500, left.get(0).totalRxBytes);
    }

    @Test
    public void usageSyncStoresTotalsAndInterval() {
        DataUsageUtil.databaseHelper = DatabaseHelper.getInstance(DataUsageUtil.context);
        ContentValues row = new ContentValues();
        row.put("appUid", 10001);
        row.put("appName", "Mail");
        row.put("appIdentifier", "com.mail");
        row.put("appVersion", "1.0");
        row.put("totalTxBytes", 0);
        row.put("totalRxBytes", 0);
        row.put("lastTxBytes", 0);
        row.put("lastRxBytes", 0);
        DataUsageUtil.databaseHelper.insert("AppsDataUsageManager", row);
        AppDataUsage usage = new AppDataUsage();
        usage.appUid = 10001;
        usage.identifier = "com.mail";
        usage.appVersion = "1.1";
        usage.totalRxBytes = 900;
        usage.intervalRxBytes = 300;
        usage.startTime = 1000;
        usage.endTime = 2000;
        boolean[] notified = {false};
        DataUsageUtil.updateCallback = () -> notified[0] = true;

        new AppsDataUsageSyncThread(null, new ArrayList<>(Arrays.asList(usage))).run();

        try (Cursor total = DataUsageUtil.databaseHelper.rawQuery("SELECT appVersion, totalRxBytes FROM AppsDataUsageManager");
             Cursor interval = DataUsageUtil.databaseHelper.rawQuery("SELECT intervalRxBytes FROM AppsDataUsageDetails WHERE identifier = 'com.mail'")) {
            total.moveToFirst();
            interval.moveToFirst();
            assertEquals("1.1", total.getString(0));
            assertEquals(900, total.getLong(1));
            assertEquals(300, interval.getLong(0));
        }
        assertEquals(true, notified[0]);
    }
}
