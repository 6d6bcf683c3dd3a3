package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import app.logging.LogUtil;
import app.mdm.core.callback.LocationResolutionListener;
import app.util.PreferenceStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location state and settings: providers and accuracy, Play services, the settings screens and
 * the Play services settings check.
 */
public class LocationUtil {

    private static final String TAG = "LocationUtil";

    public static boolean isPlayServicesAvailable(Context ctx) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
    }

    /** The GPS or the network location provider is on. */
    public static boolean isLocationProviderEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** High accuracy: both GPS and network location are on. */
    public static boolean isHighAccuracyMode(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Device-only mode: GPS on, network location off. */
    public static boolean isGpsOnlyEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void goToLocationSettings(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Asks Play services whether the settings allow high-accuracy location; when the user can fix
     * them, the resolvable status goes to the listener.
     */
    public static void checkLocationSettings(Context ctx, LocationResolutionListener listener) {
        checkLocationSettings(ctx, listener, () -> { }, () -> { });
    }

    /**
     * As above; onSatisfied runs when the settings already allow it, and onUnresolved when the
     * check fails with no resolution to offer.
     */
    public static void checkLocationSettings(Context ctx, LocationResolutionListener listener, Runnable onSatisfied, Runnable onUnresolved) {
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request).setAlwaysShow(true).build();
        LocationServices.getSettingsClient(ctx).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(response -> onSatisfied.run())
                .addOnFailureListener(e -> {
                    if (e instanceof ResolvableApiException) {
                        listener.onResolutionRequired(((ResolvableApiException) e).getStatus());
                    } else {
                        LogUtil.logError(TAG, "checkLocationSettings: ", e);
                        onUnresolved.run();
                    }
                });
    }

    /** The device holds a push (FCM) registration token. */
    public static boolean isGcmRegistered(Context ctx) {
        return !TextUtils.isEmpty(PreferenceStore.getInstance(ctx).getString("gcmToken", ""));
    }

    /** Tells the user that location already runs as accurately as this device allows. */
    public AlertDialog showLocationNoteDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(com.velvivel.uem.androidtv.R.string.location_note)
                .setPositiveButton(android.R.string.ok, null)
                .show();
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
