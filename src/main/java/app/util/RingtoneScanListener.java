/*
 * Finishes setting up a downloaded ringtone once the media scanner has indexed the file. For a URI
 * not seen before, it titles the media row and marks it as a ringtone, then makes it the default
 * ringtone. It also stores the URI in IconCache.ringtoneUri, so a repeat scan of the same URI is
 * ignored.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;

public class RingtoneScanListener implements MediaScannerConnection.OnScanCompletedListener {

    public final String title;

    public RingtoneScanListener(String title) {
        this.title = title;
    }

    public void onScanCompleted(String path, final Uri uri) {
        // A null URI means the scanner did not index the file.
        if (uri != null && !uri.equals(IconCache.ringtoneUri)) {
            try {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("is_ringtone", Boolean.TRUE);
                // A failed title update is only logged; the default ringtone is still set below.
                VelvivelApplication.appContext.getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                Log.e("RingtoneUtil", "updateTitle: ", e);
            }
            Context context = VelvivelApplication.appContext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, changing the default ringtone needs the write-settings grant.
                // Without it only an error is logged, yet the URI is still recorded below.
                if (Settings.System.canWrite(context)) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                } else {
                    LogUtil.logError("RingtoneUtil", "processHexTonePath: write settings permission missing");
                }
            }
            else {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            }
            IconCache.ringtoneUri = uri;
            Log.d("RingtoneUtil", "onScanCompleted: Set downloaded ringtone");
        }
    }


}
