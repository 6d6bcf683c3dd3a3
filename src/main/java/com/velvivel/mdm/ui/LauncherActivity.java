package com.velvivel.mdm.ui;

import android.app.Activity;

/**
 * The kiosk HOME screen. For now it only tracks whether it is in the foreground.
 */
public class LauncherActivity extends Activity {

    public static boolean isActivityInForeground = false;

    @Override
    protected void onResume() {
        super.onResume();
        isActivityInForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityInForeground = false;
    }
}
