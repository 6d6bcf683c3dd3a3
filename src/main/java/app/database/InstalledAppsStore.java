/*
 * Mirrors the device's installed packages into the installedApps table through the shared
 * DatabaseHelper. saveInstalledApps drives the sync: it reads each package from the PackageManager
 * and upserts its row through saveApp. It then uses getAppsNotIn to find stored packages that are
 * no longer listed and passes them back to saveApp marked not installed, which deletes them.
 * importApps loads rows from the same positional JSON arrays that saveInstalledApps returns.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InstalledAppsStore {
    public Context             context;
    public DatabaseHelper      dbHelper;

    public InstalledAppsStore(){
        // Taken from a static application context, so the store can be built without passing one
        // in.
        this.context = VelvivelApplication.appContext;
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Each element is an inner array in fixed order: name, package, path, versionName,
     * versionCode, isSystemApp, isLaunchable. The byte counters get the column default of 0, and
     * startTime is left null. A JSONException stops the loop, but rows inserted before it stay,
     * and a package that already has a row fails its insert because packageName is the primary
     * key.
     */
    public void importApps(JSONArray installedApps) {
        try {
            for (int i = 0; i < installedApps.length(); i++) {
                JSONArray installedApp = installedApps.getJSONArray(i);
                ContentValues values = new ContentValues();

                values.put("appName", installedApp.getString(0));
                values.put("packageName", installedApp.getString(1));
                values.put("packagePath", installedApp.getString(2));
                values.put("versionName", installedApp.getString(3));
                values.put("versionCode", installedApp.getInt(4));
                values.put("isSystemApp", installedApp.getBoolean(5));
                values.put("isLaunchable", installedApp.getBoolean(6));

                dbHelper.insert("installedApps", values);
            }
        } catch (JSONException e) {
            Log.e("c", "populateTable: ", e);
        }
    }

    public void saveApp(InstalledApp app) {
        // A removed app is deleted by package name alone, and none of its other fields are used.
        if (!app.isInstalled) {
            dbHelper.delete("installedApps",
                    "packageName=?", new String[] {app.packageName});
            return;
        }
        ContentValues values = new ContentValues();

        values.put("appName", app.appName);
        values.put("packageName", app.packageName);
        values.put("packagePath", app.packagePath);
        values.put("versionName", app.versionName);
        values.put("versionCode", app.versionCode);
        values.put("isSystemApp", app.isSystemApp);
        values.put("isLaunchable", app.isLaunchable);
        values.put("totalTxBytes", app.totalTxBytes);
        values.put("totalRxBytes", app.totalRxBytes);
        values.put("mobileTotalBytes", app.mobileTotalBytes);
        values.put("startTime", app.startTime);

        // Looks up the row by its primary key to choose between update and insert, so a saved app
        // never produces a duplicate row.
        Cursor cursor = dbHelper.query("installedApps", new String[] {"packageName"},
                "packageName=?", new String[] {app.packageName}, null, null, null);
        if (cursor.getCount() > 0) {
            dbHelper.update("installedApps", values,"packageName=?", new String[] {app.packageName});
        } else {
            dbHelper.insert("installedApps", values);
        }
        cursor.close();
    }

    public ArrayList<InstalledApp> getAppsNotIn(ArrayList<String> installedApps) {
        // Each name is quoted and escaped, and the names are joined by commas, with the trailing
        // comma removed; ["a", "b'c"] becomes 'a','b''c'.
        StringBuilder installedAppsString = new StringBuilder();
        for(String app : installedApps){
            installedAppsString.append(DatabaseUtils.sqlEscapeString(app)).append(",");
        }
        if (installedAppsString.length() > 0) {
            installedAppsString.deleteCharAt(installedAppsString.length() - 1);
        }
        Cursor cursor = dbHelper.rawQuery("SELECT * FROM "
                + "installedApps" + " WHERE packageName NOT IN ("
                + installedAppsString + ")");
        ArrayList<InstalledApp> list = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        for(int i=0; i < cursor.getCount(); i++) {
            // Each InstalledApp reads its fields from the cursor at its current row.
            list.add(new InstalledApp(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Saves each app the package manager lists and removes the rows of apps no longer there. The
     * list returned holds each app as importApps reads one.
     */
    public JSONArray saveInstalledApps() {
        PackageManager packageManager = context.getPackageManager();
        ArrayList<String> packageNames = new ArrayList<>();
        JSONArray list = new JSONArray();
        // Flag 0 asks for the basic PackageInfo of every installed package.
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            InstalledApp app = new InstalledApp(packageManager, info);
            saveApp(app);
            packageNames.add(app.packageName);
            list.put(new JSONArray().put(app.appName).put(app.packageName).put(app.packagePath).put(app.versionName)
                    .put(app.versionCode).put(app.isSystemApp).put(app.isLaunchable));
        }
        // Rows left only in the table belong to packages no longer installed; marking them not
        // installed makes saveApp delete them.
        for (InstalledApp app : getAppsNotIn(packageNames)) {
            app.isInstalled = false;
            saveApp(app);
        }
        return list;
    }
}
