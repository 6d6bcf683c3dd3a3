package g.e.a.f.e.q;

import android.content.Context;

import com.velvivel.mdm.service.HexVpnService;

import app.policy.ConfigFetcher;
import app.util.PreferenceStore;
import core.platform.common.util.DeviceCapabilities;

/**
 * App statics that the code calls under this name.
 */
public final class f_2 {

    private f_2() {
    }

    /**
     * The "enable VPN" card is due: a VPN payload is installed that the agent's own VPN serves
     * (Knox devices create the profiles themselves), and that VPN is not running.
     */
    public static boolean e0(Context context) {
        return new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.vpn") != null
                && !DeviceCapabilities.isKnoxSupported() && !HexVpnService.isRunning();
    }

    /**
     * Remote sessions are in use here: the server has sent a RemoteControl request. The main
     * screen then offers the companion app until it is installed.
     */
    public static boolean T(Context context) {
        return PreferenceStore.getInstance(context).getBoolean("remoteControlRequested", false);
    }
}
