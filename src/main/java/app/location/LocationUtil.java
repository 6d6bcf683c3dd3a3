package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.LogUtil;
import app.mdm.core.callback.LocationResolutionListener;

/**
 * Location checks shared by the screens and the location tracker.
 */
public class LocationUtil {

    /** Play services is installed and up to date. */
    public static boolean isPlayServicesAvailable(Context ctx) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
    }

    /** The GPS or the network location provider is on. */
    public static boolean isLocationProviderEnabled(Context ctx) {
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Checks the settings a high-accuracy request needs. When they can be fixed by the user, the
     * listener gets the status that opens the system dialog; other outcomes are only logged.
     */
    public static void checkLocationSettings(Context ctx, LocationResolutionListener listener) {
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
                .build();
        LocationServices.getSettingsClient(ctx).checkLocationSettings(request).addOnCompleteListener(task -> {
            try {
                task.getResult(ApiException.class);
            } catch (ApiException e) {
                if (e.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    listener.onResolutionRequired(e.getStatus());
                } else {
                    LogUtil.logError("LocationUtil", "checkLocationSettings: ", e);
                }
            }
        });
    }

    /** The fix as the server reads it. */
    public static JSONObject toJson(Location location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Latitude", location.getLatitude());
        json.put("Longitude", location.getLongitude());
        json.put("Accuracy", location.getAccuracy());
        json.put("Altitude", location.getAltitude());
        json.put("Time", location.getTime());
        return json;
    }
}
