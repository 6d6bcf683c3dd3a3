package com.velvivel.mdm.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Kiosk exit screen. For now only its visibility, which keeps the screensaver and signage from
 * starting over it.
 */
public class KioskExitActivity extends AppCompatActivity {
    public static boolean isVisible;

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }
}
