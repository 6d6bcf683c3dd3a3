/*
 * Dispatches alarm broadcasts by action string. The two refresh actions make the screensaver or
 * signage instance of HexWallpaperManager re-apply its stored policy, and the work action calls
 * AfwUtil.disableWork. Intents without an action, or with any other action, do nothing.
 */
package com.velvivel.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mdm.core.HexWallpaperManager;
import app.util.AfwUtil;

/**
 * Receives the app's own alarms: the screensaver and signage refresh, and the delayed disabling of
 * the work apps.
 */
public class HexAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored before the switch, which could not take a null
        // string.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.velvivel.mdm.REFRESH_SCREENSAVER":
                HexWallpaperManager.getScreensaverInstance().processStoredPolicy();
                break;
            case "com.velvivel.mdm.REFRESH_SIGNAGE":
                HexWallpaperManager.getSignageInstance().processStoredPolicy();
                break;
            case "com.velvivel.work.disable":
                AfwUtil.disableWork(context);
                break;
        }
    }
}
