/*
 * Listens for content change notifications and, on each one, reads the android_id value from the
 * GSF gservices provider, turns its decimal text into lowercase hex and forwards it through
 * AfwUtil.sendAndroidIdUpdate. The held Context supplies the ContentResolver and is also passed to
 * the AfwUtil helpers.
 */
package wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.util.AfwUtil;
import app.util.PreferenceStore;

public class GsfAndroidIdObserver extends ContentObserver {

    public Context context;

    public GsfAndroidIdObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Get android id from GSF gservices provider :/
        ContentResolver cr = context.getContentResolver();
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String params[] = {ID_KEY};
        // The key goes in as a selection argument with a null selection, and the value is read
        // from column 1 of the first row.
        Cursor idCursor = cr.query(URI, null, null, params, null);
        String gsfId = null;

        // Parse cursor for ID
        if (idCursor == null || (idCursor.moveToFirst() && idCursor.getColumnCount() >= 2)) {
            // A null cursor also reaches this branch, so it is tested again here; gsfId then stays
            // null.
            if (idCursor != null) {
                try {
                    // Column 1 holds a decimal number, e.g. "255" parses to 255 and becomes "ff";
                    // text that is not a long is logged and gsfId stays null.
                    gsfId = Long.toHexString(Long.parseLong(idCursor.getString(1)));
                } catch (NumberFormatException e) {
                    Log.e("AndroidIdObserver", "getGsfAndroidId: ", e);
                } finally {
                    idCursor.close();
                }
            }
        } else {
            // Cursor exists but has no row or fewer than two columns, so it is closed with no ID
            // read.
            idCursor.close();
        }

        // If we've got an android ID, pass it on unless it was already updated for a set-up account
        if (gsfId != null) {
            // Sending is skipped only when the flag is true and an account is set up; either
            // condition alone still sends the ID.
            if (!(PreferenceStore.getInstance().getBoolean("androidIdUpdate", false)
                    && AfwUtil.isAccountSetUp(context))) {
                AfwUtil.sendAndroidIdUpdate(context, gsfId);
            }
        }
    }
}
