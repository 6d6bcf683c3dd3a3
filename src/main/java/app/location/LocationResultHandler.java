package app.location;

import android.content.Context;

import org.json.JSONObject;

import app.mdm.core.DeviceCommand;
import location.callback.LocationReporter;

/**
 * Serves one LocationInfo request: LocationTracker hands it the fix, and the request's callback
 * gets it, bare or as the data of the command's response.
 */
public class LocationResultHandler implements LocationReporter {

    public final Request request;
    /** The command response the location goes into; null sends the location bare. */
    public final Response response;

    public LocationResultHandler(Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    public interface Callback {
        void onResult(JSONObject result);
    }

    /** What was asked for (provider and accuracy mode, as reported back) and who gets the result. */
    public static class Request {
        public final Context context;
        public final String provider;
        public final int priority;
        public final Callback callback;

        public Request(Context context, String provider, int priority, Callback callback) {
            this.context = context;
            this.provider = provider;
            this.priority = priority;
            this.callback = callback;
        }
    }

    /** The response to the LocationInfo command, with the location as its data. */
    public static class Response {
        public final DeviceCommand command;
        public JSONObject data;

        public Response(DeviceCommand command) {
            this.command = command;
        }

        public JSONObject toJson() {
            command.setResponseData(data);
            return command.buildResponse();
        }
    }
}
