/*
 * Drives the ring command's screen against a RingtonePlayer already ringing, and checks how the
 * ring ends. setUp sets the ring volume to 2, installs a default ringtone the shadow media player
 * can play and starts the shared player. The tests then build RingActivity from a JSON
 * actionPayload and end the ring either with the stop button or with the finish broadcast. A third
 * test checks that the kiosk touch block added while the screen is paused is removed when it
 * resumes.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvivel.uem.androidtv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import app.main.core.util.RingtonePlayer;
import app.util.PreferenceStore;

import com.velvivel.mdm.receivers.TouchBlockReceiver;

import java.time.Duration;

/** The ring command's screen, started with its actionPayload while the ringtone plays. */
@RunWith(RobolectricTestRunner.class)
public class RingActivityTest {

    /**
     * Shared by every test; setUp reassigns both fields before each one.
     */
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A level below the maximum, so the tests can see the player raise the volume and later
        // restore it.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        // Gives the shadow player a 3000 ms duration and no preparation delay for the tone URI, so
        // the ringtone can play without a real media file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The player is ringing before any RingActivity exists, which the tests rely on when they
        // check isRinging.
        RingtonePlayer.getInstance().start(app);
    }

    /**
     * Builds and runs RingActivity through setup with the JSON payload under actionPayload.
     */
    private RingActivity ring(String payload) {
        Intent intent = new Intent(app, RingActivity.class).putExtra("actionPayload", payload);
        return Robolectric.buildActivity(RingActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheMessageAndTheStopButtonStopsTheRing() {
        // Starting the player raised the ring stream to its maximum from the 2 set in setUp.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        RingActivity activity = ring("{\"Message\":\"Please return this phone\",\"allowStopRing\":true}");
        assertEquals("Please return this phone", ((TextView) activity.findViewById(R.id.ring_msg)).getText().toString());
        View stop = activity.findViewById(R.id.btn_dismiss);
        assertEquals(View.VISIBLE, stop.getVisibility());

        stop.performClick();
        assertFalse(RingtonePlayer.getInstance().isRinging());
        // Stopping brings the ring volume back to the 2 it had before ringing started.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void withoutStopAllowedOnlyTheFinishBroadcastEndsTheRing() {
        RingActivity activity = ring("{\"Message\":\"Lost device\",\"allowStopRing\":false}");
        // With allowStopRing false the stop button is hidden, so the ring keeps going.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_dismiss).getVisibility());
        assertTrue(RingtonePlayer.getInstance().isRinging());

        // The broadcast is limited to this app's package so the screen's receiver gets it; idling
        // the looper then delivers it.
        app.sendBroadcast(new Intent("com.velvivel.mdm.FINISH_RING_ACTIVITY").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RingtonePlayer.getInstance().isRinging());
        assertTrue(activity.isFinishing());
    }

    /** A touch-disabled kiosk: a dialog over the ring screen blocks touch, and its closing frees it again. */
    @Test
    public void touchComesBackWhenTheScreenResumesAfterAPartialOverlay() {
        // Overlay permission plus the kiosk and disableTouch preferences are what make the screen
        // add a touch-blocking view.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceStore.getInstance(app).putBoolean("hasKioskPolicy", true);
        PreferenceStore.getInstance(app).putBoolean("disableTouch", true);
        ActivityController<RingActivity> ring = Robolectric.buildActivity(RingActivity.class,
                new Intent(app, RingActivity.class).putExtra("actionPayload", "{}")).setup();
        // 300 ms of looper time lets delayed work queued at setup run before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Pausing stands for a dialog partly covering the ring screen; the blocking view must then
        // be present.
        ring.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TouchBlockReceiver.blockingView);
        ring.resume();
        // After the resume, another 300 ms lets the delayed removal run, so the blocking view is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(TouchBlockReceiver.blockingView);
    }
}
