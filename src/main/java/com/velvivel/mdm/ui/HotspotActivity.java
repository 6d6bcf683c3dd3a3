/*
 * Starts the settings component named by the package and class entries at index 1 of
 * SettingsComponents, then finishes at once.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.logging.LogUtil;
import app.util.SettingsComponents;

/**
 * The kiosk's hotspot entry: opens the system tethering screen, then closes.
 */
public class HotspotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent().setClassName(SettingsComponents.packageNames.get(1), SettingsComponents.classNames.get(1)));
        } catch (Exception e) {
            LogUtil.logError("HotspotActivity", "no tethering screen: ", e);
        }
        // Runs even when the start fails, so this screen never stays on the stack.
        finish();
    }
}
