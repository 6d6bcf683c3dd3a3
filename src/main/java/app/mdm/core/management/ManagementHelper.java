package app.mdm.core.management;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.IntentSender2;
import app.logging.LogUtil;

/**
 * Sends the server an event about a payload, e.g. that a file the screensaver needs is missing,
 * so that the server pushes that payload again.
 */
public class ManagementHelper {

    /**
     * Posts {PayloadIdentifier, PayloadType} in extra DATA through IntentSender2, off the calling
     * thread.
     */
    public void sendEvent(String identifier, String payloadType) {
        final Intent intent = new Intent();
        try {
            JSONObject event = new JSONObject();
            event.put("PayloadIdentifier", identifier);
            event.put("PayloadType", payloadType);
            intent.putExtra("DATA", event.toString());
        } catch (JSONException e) {
            LogUtil.logError("ManagementHelper", "sendEvent: ", e);
            return;
        }
        new Thread(() -> new IntentSender2().send(intent)).start();
    }
}
