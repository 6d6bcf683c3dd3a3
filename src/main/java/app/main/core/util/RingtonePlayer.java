/*
 * Keeps one process-wide player that raises the ring stream to its maximum, plays the default
 * ringtone and restores the saved volume on stop. start, isRinging and stop share the ringtone,
 * audio manager and saved volume under the instance lock, so a second start while ringing is
 * ignored and the first saved volume is kept.
 */
package app.main.core.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Rings the device's default ringtone at full ring volume, looping until stopped; stopping puts
 * the ring volume back.
 */
public class RingtonePlayer {

    private static RingtonePlayer instance;

    private Ringtone ringtone;
    private AudioManager audioManager;
    private int previousVolume;

    public static synchronized RingtonePlayer getInstance() {
        if (instance == null) {
            instance = new RingtonePlayer();
        }
        return instance;
    }

    public synchronized void start(Context context) {
        if (isRinging()) {
            return;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Saved before raising so stop can put it back, e.g. ring volume 3 of max 7 is raised to 7
        // and returned to 3.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // No default ringtone to play: the volume goes back at once and isRinging stays false.
        if (ringtone == null) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, previousVolume, 0);
            return;
        }
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        // Looping exists from API 28 on; on older versions the tone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    public synchronized boolean isRinging() {
        return ringtone != null;
    }

    public synchronized void stop() {
        if (ringtone == null) {
            return;
        }
        ringtone.stop();
        ringtone = null;
        audioManager.setStreamVolume(AudioManager.STREAM_RING, previousVolume, 0);
    }
}
