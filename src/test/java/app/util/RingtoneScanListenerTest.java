/*
 * Checks that when the scan reports the same URI as the cached default ringtone, the listener
 * sends no update through the content resolver. The static IconCache.ringtoneUri is set beforehand
 * and reset afterwards.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A scan of the tone already set as default sets nothing again. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScanListenerTest {

    @Test
    public void theToneAlreadySetIsNotSetAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // This URI is the same one the scan reports below.
        IconCache.ringtoneUri = Uri.parse("content://media/external/audio/media/42");

        new RingtoneScanListener("Office tone").onScanCompleted("/sdcard/Ringtones/office.mp3",
                Uri.parse("content://media/external/audio/media/42"));

        // The shadow resolver records each update call, so zero recorded statements means no
        // setting was written.
        assertEquals(0, shadowOf(app.getContentResolver()).getUpdateStatements().size());
        // The field is static and outlives the test.
        IconCache.ringtoneUri = null;
    }
}
