package com.velvivel.mdm.ui;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** Kiosk apps whose silent install failed, and those downloaded but not installed yet. */
    public static final List<String> failedInstalls = new CopyOnWriteArrayList<>();
    public static final List<String> completedDownloads = new CopyOnWriteArrayList<>();
}
