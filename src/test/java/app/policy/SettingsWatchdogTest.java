/*
 * Checks that installing the restriction payload turns on enforcement of the screen timeout,
 * auto-rotate and ring volume, so that a user's later change is set back, and that removing the
 * payload ends it. The kiosk payload supplies the volume lock and levels, and the restriction
 * payload supplies the timeout and rotation. Both are sent through the shared helpers in
 * NetworkPoliciesTest. Each test starts with the agent's admin active and the device marked
 * enrolled. The static SettingsObserver.instance is cleared first, so each test's first payload
 * builds a fresh watcher.
 */
package app.policy;

import static app.policy.NetworkPoliciesTest.payload;
import static app.policy.NetworkPoliciesTest.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.media.AudioManager;
import android.provider.Settings;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The restriction payload arms SettingsObserver; a user change to a watched setting is set back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWatchdogTest {
    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String RESTRICTION = "com.velvivel.android.restriction";

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Without this, the static watcher from an earlier test would stay in place, still bound
        // to that test's context.
        SettingsObserver.instance = null; // the observer keeps the context of the test that made it
        // An active admin and the Enrolled flag are the state the payloads are sent in.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        PreferenceStore.getInstance(app).putBoolean("Enrolled", true);
    }

    @Test
    public void changedVolumeRotationAndTimeoutAreSetBackWhileThePolicyHolds() throws Exception {
        // With the volume locked, the ring stream is held at 40 percent of its maximum and music
        // at 60 percent.
        send("InstallPolicy", payload("com.velvivel.android.kiosk", COMMON,
                "\"disableVolume\":true,\"volumeRingLevel\":40,\"volumeMusicLevel\":60"));
        send("InstallPolicy", payload(RESTRICTION, COMMON, "\"screenTimeout\":30,\"screenRotation\":2"));
        // screenTimeout is given in seconds, so 30 becomes 30000 ms, and screenRotation 2 leaves
        // accelerometer rotation at 0, auto-rotate off.
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));

        // The user picks a 10 minute timeout (600000 ms), turns auto-rotate on and drops the ring
        // volume to 1; every one of these is undone.
        AudioManager audio = userChanges(600000, 1);
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        // The level is a percentage of the stream's maximum, rounded: a maximum of 7 would give
        // round(7 * 0.4) = round(2.8) = 3.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.4f),
                audio.getStreamVolume(AudioManager.STREAM_RING));

        // Only the restriction payload is removed; the kiosk payload stays, but the timeout is no
        // longer enforced, so the user's write stays.
        send("RemovePolicy", payload(RESTRICTION, COMMON, ""));
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        assertEquals(600000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
    }

    /** Timeout 0 means never; rotation 1 keeps auto-rotate on; an unlocked kiosk volume is left as the user sets it. */
    @Test
    public void watchdogRules() throws Exception {
        send("InstallPolicy", payload("com.velvivel.android.kiosk", COMMON,
                "\"disableVolume\":false,\"volumeRingLevel\":40"));
        // A timeout of 0 is stored as Integer.MAX_VALUE, so the screen never turns off, and
        // rotation 1 keeps accelerometer rotation at 1.
        send("InstallPolicy", payload(RESTRICTION, COMMON, "\"screenTimeout\":0,\"screenRotation\":1"));

        AudioManager audio = userChanges(60000, 0);
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        // disableVolume is false here, so the ring volume stays at the user's 1 even though a
        // level of 40 is given.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    /** The user sets this screen timeout and auto-rotate, and the ring volume to 1. */
    private AudioManager userChanges(int screenTimeout, int rotation) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, rotation);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        // The ring-volume key is written too, so the stream change also shows up as a settings
        // change next to the stream volume.
        Settings.System.putInt(resolver, "volume_ring_speaker", 1); // as the audio service records it
        return audio;
    }
}
