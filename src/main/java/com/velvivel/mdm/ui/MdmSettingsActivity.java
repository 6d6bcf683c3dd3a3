/*
 * Builds the About screen in code as one padded TextView with the app name and installed version
 * name, the id stored under "DeviceId" and the server from MdmUtil.getMdmServer(). It uses no
 * layout file.
 */
package com.velvivel.mdm.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.uem.androidtv.R;

import app.util.MdmUtil;
import app.util.PreferenceStore;

/**
 * The kiosk's About screen: agent version, device id and server.
 */
public class MdmSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the lookup throws, so the first line then shows the app name and a
        // trailing space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // the own package is always found
        }
        TextView about = new TextView(this);
        // 16dp in pixels, e.g. 16 × 2.0 = 32 px at density 2.0; the cast truncates.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        about.setPadding(padding, padding, padding, padding);
        about.setText(getString(R.string.app_name) + " " + version
                + "\nDevice ID: " + PreferenceStore.getInstance(this).getString("DeviceId", "")
                + "\nServer: " + MdmUtil.getMdmServer());
        setContentView(about);
    }
}
