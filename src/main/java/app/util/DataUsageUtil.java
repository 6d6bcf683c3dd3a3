package app.util;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.database.DatabaseHelper;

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
}
