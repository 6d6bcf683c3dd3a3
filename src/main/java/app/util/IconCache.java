package app.util;

import android.net.Uri;

import com.velvivel.uem.androidtv.R;

import app.database.DatabaseHelper;

/**
 * Shared state of the kiosk launcher icons: the database holding iconTable, and the default icons.
 */
public class IconCache {

    public static DatabaseHelper database;

    /**
     * The built-in icon for a launcher item of this type: the web icon for web apps (type 2), the
     * generic app icon otherwise. There is one artwork per type, so variant does not change it.
     */
    public static int getDefaultIconResource(int type, int variant) {
        return type == 2 ? R.drawable.ic_default_web_app : R.drawable.ic_default_app;
    }

    /** File name of a downloaded launcher icon in the .Thumbnails folder. */
    public static String getIconFileName(String iconId, int fileType) {
        return iconId + "_" + fileType + ".png";
    }

    /** The ringtone the agent last set as default; a scan of that same file is not set again. */
    public static Uri ringtoneUri;
}
