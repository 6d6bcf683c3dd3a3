package com.velvivel.mdm.service;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import app.logging.LogUtil;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import app.util.MdmUtil;
import app.util.PreferenceStore;

/**
 * The service that talks to the server outside enrolment, on its worker thread: the device sync
 * (started by MdmUtil.syncDevice, the auto-sync alarm every syncIntervalMillis, and a push), and the
 * command responses ResponseSender hands over (ACTION_SEND_RESPONSE, extra DATA).
 */
public class CommunicationService extends IntentService {
    public static final String ACTION_SEND_RESPONSE = "com.velvivel.mdm.SEND_RESPONSE";

    /** Set from the enrolment reply's autoSyncTime (minutes); one minute by default. */
    public static long syncIntervalMillis = 60 * 1000;

    private static final String TAG = "CommunicationService";

    public CommunicationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null && ACTION_SEND_RESPONSE.equals(intent.getAction())) {
                post("/device/response", new JSONObject(intent.getStringExtra("DATA")));
            } else {
                sync();
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "onHandleIntent: ", e);
        }
    }

    /**
     * Fetches the pending commands and runs each; its response is posted unless its handler sends
     * it itself. The answered sync is the main screen's "Last reported" time, which an open main
     * screen reloads on GLOBAL_SETTINGS_UPDATED.
     */
    private void sync() throws Exception {
        JSONArray commands = post("/device/sync", new JSONObject()).optJSONArray("Commands");
        PreferenceStore.getInstance(this).putLong("lsatReported", System.currentTimeMillis());
        CommandDispatcher dispatcher = new CommandDispatcher(this);
        for (int i = 0; commands != null && i < commands.length(); i++) {
            DeviceCommand command = new DeviceCommand(commands.getJSONObject(i));
            if (dispatcher.dispatch(command)) {
                post("/device/response", command.buildResponse().put("Remarks", command.getRemarksArray()));
            }
        }
        sendBroadcast(new Intent("com.velvivel.mdm.GLOBAL_SETTINGS_UPDATED").setPackage(getPackageName()));
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        ServerClient.Reply reply = ServerClient.post(this, MdmUtil.getMdmServer(), path, body);
        if (reply.code != 200) {
            throw new IllegalStateException(path + ": HTTP " + reply.code);
        }
        return new JSONObject(reply.body);
    }
}
