package com.velvivel.mdm.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Kiosk video player. For now only the flag the screensaver scheduler reads: while it is true
 * and the screensaver pauses during playbacks, the screensaver does not start.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    public static boolean isPlaying;
}
