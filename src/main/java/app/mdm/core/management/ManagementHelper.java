package app.mdm.core.management;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.ResponseSender;
import app.logging.LogUtil;

/**
 * Sends the server an event about a payload, e.g. that a file the screensaver needs is missing,
 * so that the server pushes that payload again.
 */
public class ManagementHelper {

    /**
     * Posts {PayloadIdentifier, PayloadType} in extra DATA through ResponseSender, off the calling
     * thread.
     */
    public void sendEvent(String identifier, String payloadType) {
        try {
            JSONObject event = new JSONObject();
            event.put("PayloadIdentifier", identifier);
            event.put("PayloadType", payloadType);
            ResponseSender.sendInBackground(event.toString());
        } catch (JSONException e) {
            LogUtil.logError("ManagementHelper", "sendEvent: ", e);
        }
    }
}
