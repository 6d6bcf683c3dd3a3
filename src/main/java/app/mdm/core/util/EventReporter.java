package app.mdm.core.util;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.IntentSender2;
import app.logging.LogUtil;

/**
 * Tells the server about an agent event: posts {Action, Time} in extra DATA through
 * IntentSender2, off the calling thread.
 */
public final class EventReporter {

    private EventReporter() {
    }

    public static void report(ActionType action) {
        try {
            JSONObject event = new JSONObject();
            event.put("Action", action.name());
            event.put("Time", System.currentTimeMillis());
            IntentSender2.sendInBackground(event.toString());
        } catch (JSONException e) {
            LogUtil.logError("EventReporter", "report: ", e);
        }
    }
}
