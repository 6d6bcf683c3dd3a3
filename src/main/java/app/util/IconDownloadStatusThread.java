/*
 * Records one app's icon download status in iconTable on a background thread, opening the shared
 * IconCache database first if it is not open yet. Any failure is swallowed, so the row silently
 * keeps its old status.
 */
package app.util;

import android.content.ContentValues;

import com.velvivel.mdm.VelvivelApplication;

import app.database.DatabaseHelper;

public class IconDownloadStatusThread extends Thread {

    public final int downloadStatus;
    public final String appId;

    public IconDownloadStatusThread(int downloadStatus, String appId) {
        super();
        this.downloadStatus = downloadStatus;
        this.appId = appId;
    }

    public void run() {
        try {
            if (IconCache.database == null) {
                IconCache.database = DatabaseHelper.getInstance(VelvivelApplication.appContext);
            }
            ContentValues values = new ContentValues();
            values.put("downloadStatus", downloadStatus);
            // Every row for this app is updated, whatever its file type.
            IconCache.database.update("iconTable", values, "appId = ? ", new String[]{this.appId});
        } catch (Exception e) {
        }
    }
}
