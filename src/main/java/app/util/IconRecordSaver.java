/*
 * Registers an icon for an app and file type in iconTable on a background thread, resetting its
 * download status to 0. If the matching row already holds the same icon id, nothing changes. If it
 * holds a different id, the row is overwritten, and if there is no row, one is inserted.
 * Exceptions are swallowed.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velvivel.mdm.VelvivelApplication;

import app.database.DatabaseHelper;

public class IconRecordSaver extends Thread {

    public final String iconId;
    public final String appId;
    public final String fileType;

    public IconRecordSaver(String iconId, String appId, String fileType) {
        super();
        this.iconId = iconId;
        this.appId = appId;
        this.fileType = fileType;
    }

    public void run() {
        try {
            Context context = VelvivelApplication.appContext;
            if (IconCache.database == null) {
                IconCache.database = DatabaseHelper.getInstance(context);
            }

            ContentValues values = new ContentValues();
            values.put("iconId", this.iconId);
            values.put("appId", this.appId);
            values.put("fileType", this.fileType);
            // 0 resets the status. ShortcutIconLoader later writes 2 after saving the file, or 3
            // on failure.
            values.put("downloadStatus", 0);
            Cursor cursor =
                    IconCache.database.rawQuery(" SELECT * FROM "
                            + "iconTable"
                            + " WHERE "
                            + "appId" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(this.appId)) + " AND "
                            + "fileType" + " = " + this.fileType);

            if (cursor.moveToFirst()) {
                String existingIconId = cursor.getString(cursor.getColumnIndex("iconId"));
                // Same icon already recorded: return early so its existing download status is not
                // reset to 0.
                if (this.iconId.equals(existingIconId)) {
                    cursor.close();
                    return;
                }
                // Only the first matching row is compared, but the update rewrites every row for
                // this app and file type.
                IconCache.database.update("iconTable", values, "appId = ? AND fileType = ?", new String[]{this.appId, this.fileType});
            } else {
                IconCache.database.insert("iconTable", values);
            }
            cursor.close();
        } catch (Exception e) {
        }


    }
}
