package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.TrafficStats;

import com.velvivel.mdm.VelvivelApplication;

import app.database.DatabaseHelper;
import app.devicemanager.AppDataUsage;

import java.util.ArrayList;

/**
 * Shared state of the per-app data usage bookkeeping: the database holding the
 * AppsDataUsageManager and AppsDataUsageDetails tables, and who waits for an update.
 */
public class DataUsageUtil {

    public static Context context = VelvivelApplication.appContext;
    public static DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
    /** Run once the usage tables have been updated (e.g. to send the data usage report); may be null. */
    public static Runnable updateCallback;

    public static void notifyCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Each installed app's traffic since the last report, from TrafficStats for its uid, as the rows
     * AppsDataUsageSyncThread stores; an app new to AppsDataUsageManager gets a row of zeros first.
     */
    public static ArrayList<AppDataUsage> readUsage(Context context) {
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        long start = prefs.getLong("dataUsageReportTime", 0), end = System.currentTimeMillis();
        prefs.putLong("dataUsageReportTime", end);
        ArrayList<AppDataUsage> usageList = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            AppDataUsage usage = new AppDataUsage();
            usage.appUid = info.applicationInfo.uid;
            usage.appVersion = String.valueOf(info.versionName);
            usage.identifier = info.packageName;
            usage.lastTxBytes = TrafficStats.getUidTxBytes(usage.appUid);
            usage.lastRxBytes = TrafficStats.getUidRxBytes(usage.appUid);
            usage.startTime = start;
            usage.endTime = end;
            databaseHelper.getDatabase().execSQL("INSERT INTO AppsDataUsageManager (appUid, appName, appIdentifier, appVersion, "
                    + "totalTxBytes, totalRxBytes, lastTxBytes, lastRxBytes) SELECT ?, ?, ?, ?, 0, 0, 0, 0 WHERE NOT EXISTS "
                    + "(SELECT 1 FROM AppsDataUsageManager WHERE appIdentifier = ?)", new Object[]{usage.appUid,
                    String.valueOf(info.applicationInfo.loadLabel(context.getPackageManager())), usage.identifier,
                    usage.appVersion, usage.identifier});
            try (Cursor row = databaseHelper.query("AppsDataUsageManager", new String[]{"totalTxBytes", "totalRxBytes",
                    "lastTxBytes", "lastRxBytes"}, "appIdentifier=?", new String[]{usage.identifier}, null, null, null)) {
                row.moveToFirst();
                usage.intervalTxBytes = usage.lastTxBytes - row.getLong(2);
                usage.intervalRxBytes = usage.lastRxBytes - row.getLong(3);
                usage.totalTxBytes = row.getLong(0) + usage.intervalTxBytes;
                usage.totalRxBytes = row.getLong(1) + usage.intervalRxBytes;
            }
            usageList.add(usage);
        }
        return usageList;
    }
}
