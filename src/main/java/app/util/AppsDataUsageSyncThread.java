/*
 * Writes per-app data usage to the database on a background thread, in one of two modes chosen by
 * whether a package name was given. With no package name, it updates each app's running totals in
 * AppsDataUsageManager in one transaction. It then adds each app's interval usage as new rows in
 * AppsDataUsageDetails in a second transaction, and finally notifies DataUsageUtil's update
 * callback. With a package name, it only refreshes that app's stored version from the package
 * manager. Both modes read the database and context from DataUsageUtil's static fields, so those
 * must be set before start().
 */
package app.util;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import app.devicemanager.AppDataUsage;
import app.logging.LogUtil;

import java.util.ArrayList;

public class AppsDataUsageSyncThread extends Thread {

    public final String packageName;
    /**
     * Read only in the null-package mode, where it must be non-null.
     */
    public final ArrayList<AppDataUsage> usageList;

    public AppsDataUsageSyncThread(String packageName, ArrayList<AppDataUsage> usageList) {
        super();
        this.packageName = packageName;
        this.usageList = usageList;
    }

    public void run() {
        if(packageName == null) {
            // update the totals of every app
            SQLiteDatabase database = DataUsageUtil.databaseHelper.getDatabase();
            // All updates share one transaction, so they commit together. An exception skips
            // setTransactionSuccessful and rolls back every total for this run.
            database.beginTransaction();
            try {
                // One ContentValues is reused across the loop. Each pass overwrites every key, so
                // no value carries over from the previous app.
                ContentValues values = new ContentValues();
                for (int i = 0; i < usageList.size(); i++) {
                    AppDataUsage usage = usageList.get(i);
                    values.put("appUid", usage.appUid);
                    values.put("appVersion", usage.appVersion);
                    values.put("totalTxBytes", usage.totalTxBytes);
                    values.put("totalRxBytes", usage.totalRxBytes);
                    values.put("lastTxBytes", usage.lastTxBytes);
                    values.put("lastRxBytes", usage.lastRxBytes);
                    values.put("lastMobileData", usage.lastMobileData);
                    // Rows are matched by identifier. An app with no existing row gets no row
                    // here, because the update simply changes zero rows.
                    database.update("AppsDataUsageManager", values, "appIdentifier=?",
                            new String[]{usage.identifier});
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.logException("DataUsageUtil", "updateAppsDataUsageTable", e);
            } finally {
                database.endTransaction();
            }

            // store the usage of the last interval
            SQLiteDatabase detailsDatabase = DataUsageUtil.databaseHelper.getDatabase();
            detailsDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                for (AppDataUsage usage : usageList) {
                    values.put("identifier", usage.identifier);
                    values.put("startTime", usage.startTime);
                    values.put("endTime", usage.endTime);
                    values.put("intervalTxBytes", usage.intervalTxBytes);
                    values.put("intervalRxBytes", usage.intervalRxBytes);
                    values.put("intervalMobileData", usage.intervalMobileData);
                    // Each run adds one new row per app, so the details table keeps growing.
                    detailsDatabase.insert("AppsDataUsageDetails", null, values);
                }
                detailsDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.logException("DataUsageUtil", "insertInToUsageDetailsTable", e);
            } finally {
                detailsDatabase.endTransaction();
                // This is in finally, so the callback fires whether or not the inserts succeeded.
                DataUsageUtil.notifyCallback(DataUsageUtil.updateCallback);
            }
        } else {
            ContentValues values = new ContentValues();
            PackageInfo pInfo = null;
            try {
                // This throws if the package is not installed. The catch then leaves the stored
                // version unchanged.
                pInfo = DataUsageUtil.context.getPackageManager().getPackageInfo(packageName, 0);
                values.put("appVersion", pInfo.versionName);
                DataUsageUtil.databaseHelper.update("AppsDataUsageManager", values, "appIdentifier=?",
                        new String[]{packageName});
            } catch (Exception e) {
                LogUtil.logException("DataUsageUtil", "updateAppVersion", e);
            }
        }
    }
}
