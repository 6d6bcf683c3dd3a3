/*
 * Models one app as a row of the installedApps table, built either from a stored cursor row or
 * from a PackageInfo the package manager returns. Both constructors set isInstalled to true. The
 * PackageInfo constructor leaves the byte counters at 0 and startTime null, so those fields only
 * carry values when read back from the table.
 */
package app.database;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

/**
 * An app on the device, as a row of the installedApps table.
 */
public class InstalledApp {
    public boolean isInstalled, isSystemApp, isLaunchable;
    public String packageName, appName, packagePath, versionName, startTime;
    public int versionCode;
    public long totalTxBytes, totalRxBytes, mobileTotalBytes;

    /** The cursor's current installedApps row; a stored app is installed. */
    public InstalledApp(Cursor cursor) {
        isInstalled = true;
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a
        // cursor without any one of these columns fails the whole constructor.
        packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
        appName = cursor.getString(cursor.getColumnIndexOrThrow("appName"));
        packagePath = cursor.getString(cursor.getColumnIndexOrThrow("packagePath"));
        versionName = cursor.getString(cursor.getColumnIndexOrThrow("versionName"));
        versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("versionCode"));
        // The flags are stored as integers: any nonzero value, such as 1, reads as true, and 0
        // reads as false.
        isSystemApp = cursor.getInt(cursor.getColumnIndexOrThrow("isSystemApp")) != 0;
        isLaunchable = cursor.getInt(cursor.getColumnIndexOrThrow("isLaunchable")) != 0;
        totalTxBytes = cursor.getLong(cursor.getColumnIndexOrThrow("totalTxBytes"));
        totalRxBytes = cursor.getLong(cursor.getColumnIndexOrThrow("totalRxBytes"));
        mobileTotalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("mobileTotalBytes"));
        startTime = cursor.getString(cursor.getColumnIndexOrThrow("startTime"));
    }

    /** An app the package manager lists. */
    public InstalledApp(PackageManager packageManager, PackageInfo info) {
        isInstalled = true;
        packageName = info.packageName;
        appName = String.valueOf(info.applicationInfo.loadLabel(packageManager));
        packagePath = info.applicationInfo.sourceDir;
        versionName = info.versionName;
        versionCode = info.versionCode;
        // Tests the FLAG_SYSTEM bit of the application flags, so other flags set alongside it do
        // not affect the result.
        isSystemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        // A package with no launcher activity gets a null launch intent, so it is marked not
        // launchable.
        isLaunchable = packageManager.getLaunchIntentForPackage(packageName) != null;
    }
}
