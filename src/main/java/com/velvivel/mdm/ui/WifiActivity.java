/*
 * Builds the Wi-Fi screen in code as a vertical, padded layout with an on/off switch and a line
 * naming the connected network. The switch starts from WifiManager's enabled state and is usable
 * only when both DeviceUtils.isWifiConfigAllowed and MdmUtil.canChangeWifiState return true.
 * Toggling it calls setWifiEnabled directly. Both values are read once in onCreate and are not
 * refreshed while the screen stays open.
 */
package com.velvivel.mdm.ui;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.util.DeviceUtils;
import app.util.MdmUtil;

/**
 * The kiosk's Wi-Fi screen: the current network, and a Wi-Fi on/off switch when the kiosk allows
 * switching Wi-Fi and the agent may do it.
 */
public class WifiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        SwitchCompat wifiSwitch = new SwitchCompat(this);
        wifiSwitch.setText("Wi-Fi");
        // The initial state is set before the listener is attached, so showing the current state
        // never calls setWifiEnabled.
        wifiSwitch.setChecked(wifiManager.isWifiEnabled());
        wifiSwitch.setEnabled(DeviceUtils.isWifiConfigAllowed(this) && MdmUtil.canChangeWifiState(this));
        wifiSwitch.setOnCheckedChangeListener((button, checked) -> wifiManager.setWifiEnabled(checked));
        layout.addView(wifiSwitch);

        TextView network = new TextView(this);
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no network is associated, so that case and a null info both
        // read "Not connected".
        network.setText(info != null && info.getNetworkId() != -1 ? "Connected to " + info.getSSID() : "Not connected");
        layout.addView(network);
        setContentView(layout);
    }
}
