package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.util.MdmUtil;
import app.util.PreferenceStore;

/**
 * Connectivity receiver of the restriction policy. On every connectivity change it re-applies the
 * Wi-Fi state the policy asks for (pref preferredWiFiState: 0 off, 1 user's choice, 2 on) after
 * pref wifiPromptDelay milliseconds.
 */
public class NetworkStateHelper extends BroadcastReceiver {

    private static NetworkStateHelper instance;

    /**
     * The receiver last registered, or null before the first registration.
     */
    public static NetworkStateHelper getInstance() {
        return instance;
    }

    /**
     * Registers the given receiver (a new one when null) with the application context. A receiver
     * registered before is unregistered first, so it never listens twice.
     */
    public static synchronized void register(NetworkStateHelper helper) {
        Context context = VelvivelApplication.appContext;
        if (helper == null) {
            helper = new NetworkStateHelper();
        }
        if (instance != null) {
            try {
                context.unregisterReceiver(instance);
            } catch (Exception ignored) {
                // was not registered
            }
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        MdmUtil.registerNotExported(context, helper, filter);
        instance = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        PreferenceStore preferenceStore = PreferenceStore.getInstance(appContext);
        final int wifiState = preferenceStore.getInt("preferredWiFiState", 1);
        // As in RestrictionPolicy.install(), the state is requested only on Q and newer, and 1
        // leaves Wi-Fi as the user set it.
        if (wifiState == 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        long delay = preferenceStore.getLong("wifiPromptDelay", 500);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            LogUtil.logDebug("NetworkStateHelper", "re-applying wifi state ", wifiState);
            MdmUtil.requestWifiState(appContext, wifiState == 2);
        }, delay);
    }
}
