package app.command;

import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.service.CommunicationService;

import app.logging.LogUtil;

/**
 * Hands a command response (extra DATA) to CommunicationService, which sends it to the server.
 */
public class ResponseSender {

    public void send(Intent intent) {
        try {
            Context context = VelvivelApplication.getAppContext();
            intent.setClass(context, CommunicationService.class);
            intent.setAction(CommunicationService.ACTION_SEND_RESPONSE);
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.logError("IntentSender2", "send: ", e);
        }
    }

    /** Sends data (a response or event) in extra DATA, off the calling thread. */
    public static void sendInBackground(String data) {
        final Intent intent = new Intent().putExtra("DATA", data);
        new Thread(() -> new ResponseSender().send(intent)).start();
    }
}
