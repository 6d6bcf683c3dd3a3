package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.logging.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the kiosk launcher layout in LauncherLayoutTable: one row per kiosk app entry, holding its
 * JSON, its type, the folder it sits in (folderId, "-1" on the home screen) and its position.
 */
public class LauncherLayoutManager {

    private static final String TAG = "LauncherLayoutManager";
    private static LauncherLayoutManager instance;

    public static DatabaseHelper database;

    public static synchronized LauncherLayoutManager getInstance() {
        if (instance == null) {
            instance = new LauncherLayoutManager();
        }
        return instance;
    }

    /**
     * True when the stored kioskMainApps contain a folder (type 9).
     */
    public static boolean isFolderPresent(Context context) {
        try {
            JSONArray apps = new JSONArray(PreferenceStore.getInstance(context).getString("kioskMainApps", "[]"));
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app != null && app.optInt("type", 1) == 9) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "isFolderPresent: ", e);
        }
        return false;
    }

    /**
     * Replaces the stored layout with these entries. Entries without an appId are skipped.
     */
    public void updateLauncherLayout(Context context, JSONArray apps) {
        SQLiteDatabase db = getDatabase(context).getDatabase();
        db.beginTransaction();
        try {
            db.delete("LauncherLayoutTable", null, null);
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null || !app.has("appId")) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("appId", app.optString("appId"));
                values.put("appInfo", app.toString());
                values.put("type", app.optInt("type", 1));
                values.put("folderId", app.optString("folderId", "-1"));
                values.put("position", app.optInt("position", i));
                db.insertWithOnConflict("LauncherLayoutTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.logError(TAG, "updateLauncherLayout: ", e);
        } finally {
            db.endTransaction();
        }
    }

    public void clearLauncherLayout(Context context) {
        getDatabase(context).delete("LauncherLayoutTable", null, null);
    }

    private static DatabaseHelper getDatabase(Context context) {
        if (database == null) {
            database = DatabaseHelper.getInstance(context);
        }
        return database;
    }

    /** Marks the launcher icon a dragged icon is over. */
    public static void highlightIcon(android.view.View icon, boolean highlight) {
        icon.setBackgroundColor(highlight ? icon.getResources().getColor(com.velvivel.uem.androidtv.R.color.launcher_highlight) : android.graphics.Color.TRANSPARENT);
    }

    public static void setIconScale(android.view.View icon, float scale) {
        icon.setScaleX(scale);
        icon.setScaleY(scale);
    }
}
