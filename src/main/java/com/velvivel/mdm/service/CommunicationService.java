package com.velvivel.mdm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.logging.LogUtil;

/**
 * The service that talks to the server outside enrolment: the device sync, every
 * syncIntervalMillis, and the command responses IntentSender2 hands over (ACTION_SEND_RESPONSE,
 * extra DATA). The server calls come with the sync work.
 */
public class CommunicationService extends Service {
    public static final String ACTION_SEND_RESPONSE = "com.velvivel.mdm.SEND_RESPONSE";

    /** Set from the enrolment reply's autoSyncTime (minutes); one minute by default. */
    public static long syncIntervalMillis = 60 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logDebug("CommunicationService", "onStartCommand: ", intent != null ? intent.getAction() : null);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
