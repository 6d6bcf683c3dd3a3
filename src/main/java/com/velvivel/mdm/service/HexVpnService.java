package com.velvivel.mdm.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import app.logging.LogUtil;

/**
 * The agent's VPN: once the user has consented (VpnService.prepare), it holds the VPN interface
 * until the user revokes it or the service is destroyed, then broadcasts
 * com.velvivel.mdm.vpn.service.stopped so the main screen offers it again.
 */
public class HexVpnService extends VpnService {

    private static final String TAG = "HexVpnService";
    public static final String ACTION_STOPPED = "com.velvivel.mdm.vpn.service.stopped";

    private static volatile boolean running;
    private ParcelFileDescriptor vpnInterface;

    public static void start(Context context) {
        context.startService(new Intent(context, HexVpnService.class));
    }

    /** The VPN interface is up. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (vpnInterface == null) {
            vpnInterface = new Builder().setSession(TAG).addAddress("10.111.0.1", 32).establish();
            if (vpnInterface == null) {
                LogUtil.logError(TAG, "onStartCommand: no VPN consent");
                stopSelf();
                return START_NOT_STICKY;
            }
            running = true;
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stopSelf();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                LogUtil.logError(TAG, "onDestroy: ", e);
            }
            vpnInterface = null;
        }
        running = false;
        sendBroadcast(new Intent(ACTION_STOPPED).setPackage(getPackageName()));
        super.onDestroy();
    }
}
