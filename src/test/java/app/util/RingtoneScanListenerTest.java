package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** A downloaded tone, once scanned, is marked a ringtone and becomes the default ringtone. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScanListenerTest {

    @Test
    public void scannedToneBecomesTheDefaultRingtone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Uri tone = Uri.parse("content://media/external/audio/media/42");

        new RingtoneScanListener("Office tone").onScanCompleted("/sdcard/Ringtones/office.mp3", tone);

        ShadowContentResolver.UpdateStatement update = shadowOf(app.getContentResolver()).getUpdateStatements().get(0);
        assertEquals(tone, update.getUri());
        assertEquals("Office tone", update.getContentValues().getAsString("title"));
        assertEquals(Boolean.TRUE, update.getContentValues().getAsBoolean("is_ringtone"));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theToneAlreadySetIsNotSetAgain() {
        Application app = RuntimeEnvironment.getApplication();
        IconCache.ringtoneUri = Uri.parse("content://media/external/audio/media/42");

        new RingtoneScanListener("Office tone").onScanCompleted("/sdcard/Ringtones/office.mp3",
                Uri.parse("content://media/external/audio/media/42"));

        assertEquals(0, shadowOf(app.getContentResolver()).getUpdateStatements().size());
        IconCache.ringtoneUri = null;
    }
}
