package com.velvivel.mdm.ui;

import android.content.Context;

import com.velvivel.mdm.service.HexVpnService;

import app.policy.ConfigFetcher;
import app.util.PreferenceStore;
import core.platform.common.util.DeviceCapabilities;

/**
 * Checks that decide which cards the main screen shows.
 */
public final class MainScreenChecks {

    private MainScreenChecks() {
    }

    /**
     * The "enable VPN" card is due: a VPN payload is installed that the agent's own VPN serves
     * (Knox devices create the profiles themselves), and that VPN is not running.
     */
    public static boolean isVpnCardDue(Context context) {
        return new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.vpn") != null
                && !DeviceCapabilities.isKnoxSupported() && !HexVpnService.isRunning();
    }

    /**
     * Remote sessions are in use here: the server has sent a RemoteControl request. The main
     * screen then offers the companion app until it is installed.
     */
    public static boolean isRemoteControlRequested(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("remoteControlRequested", false);
    }
}
