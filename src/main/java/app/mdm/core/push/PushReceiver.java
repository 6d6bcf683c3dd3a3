package app.mdm.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtil;
import app.util.MdmUtil;

/**
 * Pushy's push broadcast (action "pushy.me", declared in the manifest): a message from the server
 * means commands are waiting, so the agent syncs.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("PushReceiver", "onReceive: push received, syncing");
        MdmUtil.syncDevice();
    }
}
