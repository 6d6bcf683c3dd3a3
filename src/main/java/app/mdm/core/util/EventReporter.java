package app.mdm.core.util;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.ResponseSender;
import app.logging.LogUtil;

/**
 * Tells the server about an agent event: posts {Action, Time} in extra DATA through
 * ResponseSender, off the calling thread.
 */
public final class EventReporter {

    private EventReporter() {
    }

    public static void report(ActionType action) {
        try {
            JSONObject event = new JSONObject();
            event.put("Action", action.name());
            event.put("Time", System.currentTimeMillis());
            ResponseSender.sendInBackground(event.toString());
        } catch (JSONException e) {
            LogUtil.logError("EventReporter", "report: ", e);
        }
    }
}
