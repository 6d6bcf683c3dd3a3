package app.location;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.LogUtil;
import location.callback.LocationListener;
import location.error.LocationError;

/**
 * Reports why a LocationInfo request failed to the same callback and in the same form as its
 * location would have gone, then ends the session.
 */
public class LocationErrorHandler implements LocationListener {

    public final LocationResultHandler results;

    public LocationErrorHandler(LocationResultHandler results) {
        this.results = results;
    }

    public void onError(LocationError error) {
        try {
            JSONObject errorObject = new JSONObject();
            errorObject.put("LocationError", error.type.name());
            errorObject.put("Description", error.description);
            if (results.response == null) {
                results.request.callback.onResult(errorObject);
            } else {
                results.response.data = errorObject;
                results.request.callback.onResult(results.response.toJson());
            }
        } catch (JSONException e) {
            LogUtil.logError("LocationErrorHandler", "onError: ", e);
        }
        LocationSession.setCurrent(null);
    }
}
