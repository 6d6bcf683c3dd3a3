package app.mdm.core.ui;

import com.velvivel.mdm.ui.MainActivity;

import org.json.JSONObject;

import app.policy.ConfigFetcher;
import app.policy.KioskPolicy;

/**
 * Applies again the kiosk policy that arrived before the permissions were granted: its
 * device-owner settings were skipped then (KioskPolicy.install).
 */
public class PendingPolicyTask implements Runnable {

    public PendingPolicyTask(MainActivity activity) {
    }

    @Override
    public void run() {
        JSONObject kiosk = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.kiosk");
        if (kiosk != null) {
            new KioskPolicy(kiosk).install(null);
        }
    }
}
