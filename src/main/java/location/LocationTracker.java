/*
 * Turns a LocationConfig into running location updates and routes results back to the app.
 * requestLocation checks permission, that location is on and the provider; the fused provider also
 * needs Play services and an asynchronous settings check before startLocationUpdates. Updates run
 * in HexLocationService, started in the foreground and bound below API 31, or in HexLocationWorker
 * enqueued through WorkManager from API 31 on. Failures go to reportError and locations to
 * reportLocation, which cast the listener and reporter fields to the app's handler types;
 * getInstance hands out one shared tracker.
 */
package location;

import static location.error.LocationError.ErrorType.LOCATION_DISABLED;
import static location.error.LocationError.ErrorType.LOCATION_PERMISSION_DENIED;
import static location.error.LocationError.ErrorType.LOCATION_RESOLUTION_REQUIRED;
import static location.error.LocationError.ErrorType.PLAY_SERVICES_UNAVAILABLE;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velvivel.hexlocation.HexLocationService;
import com.velvivel.hexlocation.HexLocationWorker;

import app.location.LocationErrorHandler;
import app.location.LocationResultHandler;
import app.location.LocationSession;
import app.location.LocationUtil;
import location.callback.LocationListener;
import location.callback.LocationReporter;
import location.error.LocationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocationTracker {

    public static LocationTracker instance;
    public Context context;
    /**
     * Set only once the bind in the pre-API-31 path connects; stays null on the WorkManager path
     * and until the connection callback runs.
     */
    public HexLocationService locationService;
    /**
     * Must be a LocationErrorHandler when set, because reportError casts it; when null, errors are
     * dropped.
     */
    public LocationListener listener;
    /**
     * Must be a LocationResultHandler when set, because reportLocation casts it and reads its
     * request and response; when null, locations are dropped.
     */
    public LocationReporter reporter;
    /**
     * Passed to the service or worker as notificationChannelID; stays null unless the caller sets
     * it before requesting.
     */
    public String notificationChannelId = null;
    public int notificationIconId = DrawableIds.ic_location_service;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     *     Service Connection:
     *     A ServiceConnection interface is needed to implement for Service and UI communication.
     *     It is required by Android framework.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("a", "onServiceConnected: ");
            // The cast holds only when the service hands back its LocalBinder; the service is then
            // given this tracker in its locationTracker field.
            HexLocationService.LocalBinder binder = (HexLocationService.LocalBinder) service;
            locationService = binder.getService();
            locationService.locationTracker = LocationTracker.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("a", "onServiceDisconnected: ");
        }
    };

    /**
     * Synchronized so two threads cannot both see null and build two trackers. The context is used
     * only on the first call; later calls return the existing tracker whatever context they pass.
     */
    public static synchronized LocationTracker getInstance(Context context) {
        if (instance == null) {
            try {
                // The application context is kept where possible so the long-lived singleton does
                // not hold on to an Activity; if getting it throws, the given context is kept
                // instead.
                if (context instanceof Application) {
                    instance = new LocationTracker(context);
                } else {
                    instance = new LocationTracker(context.getApplicationContext());
                }
            } catch (Exception e) {
                instance = new LocationTracker(context);
            }
        }
        return instance;
    }

    /**
     * Checks run in this order and the first failure reports its error and stops: permission,
     * location enabled, then Play services for fused or provider enabled for others. On success
     * nothing is returned and updates start in the service or worker. For example, with permission
     * granted but location turned off, the result is LOCATION_DISABLED and no provider is looked
     * at.
     */
    public void requestLocation(LocationConfig locationConfig) {
        if (isPermissionGranted()) {
            if(LocationUtil.isLocationProviderEnabled(context)) {
                // provider must be non-null, since equals is called on it; the Builder's default
                // is the fused provider.
                if(locationConfig.provider.equals(LocationManager.FUSED_PROVIDER)) {
                    if (isPlayServicesAvailable()) {

                        // Built from the config field by field; fastestInterval is 0 when the
                        // builder left it at -1.
                        final LocationRequest request = new LocationRequest();
                        request.setPriority(locationConfig.priority);
                        request.setInterval(locationConfig.interval);
                        request.setFastestInterval(locationConfig.fastestInterval);
                        request.setSmallestDisplacement(locationConfig.smallestDisplacement);

                        if (locationConfig.numUpdates != -1)
                            request.setNumUpdates(locationConfig.numUpdates);

                        ArrayList<LocationRequest> requests = new ArrayList<>();
                        requests.add(request);

                        // check the device location settings before requesting updates
                        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
                        // The settings check runs asynchronously and onComplete is called later,
                        // so requestLocation returns before updates start or any settings error is
                        // reported.
                        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(requests).build();
                        settingsClient.checkLocationSettings(settingsRequest).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                            @Override
                            public void onComplete(Task<LocationSettingsResponse> task) {
                                try {
                                    // getResult rethrows an ApiException from a failed check; only
                                    // when it returns normally do updates start, with the same
                                    // request built above.
                                    task.getResult(ApiException.class);
                                    startLocationUpdates(LocationTracker.this, request);
                                } catch (ApiException exception) {
                                    // Status codes 6 and 8502 ask for a resolution. Any other
                                    // failure of the Play services check is reported as such.
                                    int statusCode = exception.getStatusCode();
                                    if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                                        reportError(LOCATION_RESOLUTION_REQUIRED, "Location resolution required");
                                    } else if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                                        reportError(LOCATION_RESOLUTION_REQUIRED, "Location resolution required, no way to fix the settings");
                                    } else {
                                        reportError(PLAY_SERVICES_UNAVAILABLE, "Location settings check failed with status " + statusCode);
                                    }
                                }
                            }
                        });
                    } else {
                        reportError(PLAY_SERVICES_UNAVAILABLE, "Device does not have play services installed or installed play services is outdated.");
                    }
                } else {
                    // Non-fused providers skip the Play services and settings checks and go
                    // straight to LocationManager.
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    String provider = locationConfig.provider;

                    // If the system service is unavailable, nothing is started and no error is
                    // reported.
                    if (locationManager != null) {
                        if (!locationManager.isProviderEnabled(provider)) {
                            reportError(LOCATION_RESOLUTION_REQUIRED, provider + " provider not enabled");
                            return;
                        }
                        // From API 31 the worker path is used; it passes only provider,
                        // notification settings, interval and displacement, so priority, fastest
                        // interval and update count are not sent for non-fused providers.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            Map<String, Object> inputData = new HashMap<>();
                            inputData.put("provider", locationConfig.provider);
                            inputData.put("notificationChannelID", this.notificationChannelId);
                            inputData.put("notificationDrawableId", this.notificationIconId);
                            inputData.put("locationInterval", locationConfig.interval);
                            inputData.put("locationSmallestDisplacement", locationConfig.smallestDisplacement);

                            Data data = new Data(inputData);
                            // validates the size of the input data
                            data.toByteArray();

                            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(HexLocationWorker.class)
                                    .setInputData(data)
                                    .build();

                            WorkManager.getInstance(context).enqueue(workRequest);
                        } else {
                            // Below API 31 the service is started in the foreground and also
                            // bound, so serviceConnection can set locationService and hand it this
                            // tracker.
                            Intent intent = new Intent(context, HexLocationService.class);
                            intent.putExtra("provider", locationConfig.provider);
                            intent.putExtra("notificationChannelID", notificationChannelId);
                            intent.putExtra("notificationDrawableId", notificationIconId);
                            Bundle bundle = new Bundle();
                            // The same locationRequest key holds a LocationConfig here but a
                            // LocationRequest in startLocationUpdates, so its type depends on
                            // which path started the service.
                            bundle.putParcelable("locationRequest", locationConfig);
                            intent.putExtras(bundle);
                            ContextCompat.startForegroundService(context, intent);
                            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            } else {
                reportError(LOCATION_DISABLED, "Location services disabled");
            }
        } else {
            reportError(LOCATION_PERMISSION_DENIED, "Location permission denied");
        }
    }

    /**
     * Takes the tracker as a parameter and reads its context, notification settings and
     * serviceConnection; both branches report the fused provider.
     */
    public static void startLocationUpdates(LocationTracker tracker, LocationRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (request.getNumUpdates() != -1)
                request.setNumUpdates(request.getNumUpdates());

            // The worker gets every request setting under its own key, including
            // locationSetUpdates, since WorkManager Data holds only simple values and not a
            // parcelable LocationRequest.
            Map<String, Object> inputData = new HashMap<>();
            inputData.put("provider", LocationManager.FUSED_PROVIDER);
            inputData.put("notificationChannelID", tracker.notificationChannelId);
            inputData.put("notificationDrawableId", tracker.notificationIconId);
            inputData.put("locationPriority", request.getPriority());
            inputData.put("locationInterval", request.getInterval());
            inputData.put("locationFastestInterval", request.getFastestInterval());
            inputData.put("locationSmallestDisplacement", request.getSmallestDisplacement());
            inputData.put("locationSetUpdates", request.getNumUpdates());

            Data data = new Data(inputData);
            // validates the size of the input data
            data.toByteArray();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(HexLocationWorker.class)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(tracker.context).enqueue(workRequest);
        } else {
            Intent intent = new Intent(tracker.context, HexLocationService.class);
            intent.putExtra("provider", LocationManager.FUSED_PROVIDER);
            intent.putExtra("notificationChannelID", tracker.notificationChannelId);
            intent.putExtra("notificationDrawableId", tracker.notificationIconId);
            Bundle bundle = new Bundle();
            bundle.putParcelable("locationRequest", request);
            intent.putExtras(bundle);
            ContextCompat.startForegroundService(tracker.context, intent);
            // Binding with BIND_AUTO_CREATE after the start lets onServiceConnected store the
            // service; stopLocationService later undoes only this binding.
            tracker.context.bindService(intent, tracker.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isPlayServicesAvailable() {
        return LocationUtil.isPlayServicesAvailable(context);
    }

    /**
     * Both fine and coarse location must be granted; if either is missing the result is false.
     * Below API 23 permissions are granted at install, so the check is skipped and true is
     * returned.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return true;
    }

    /**
     * Wraps the type and text in a LocationError for the listener; with no listener the error is
     * dropped without a trace.
     */
    public void reportError(LocationError.ErrorType errorType, String description) {
        if (this.listener != null) {
            LocationError error = new LocationError(errorType, description);
            ((LocationErrorHandler) listener).onError(error);
        }
    }

    /**
     * Passes a received location to the registered reporter.
     * The location service is stopped when receivedBy is "service".
     * */
    public void reportLocation(Location location, String receivedBy) {
        // Builds a JSON object with LocationInfo, LocationProvider and AccuracyMode, taking the
        // last two from the handler's original request rather than from the Location itself.
        if (this.reporter != null) {
            LocationResultHandler handler = (LocationResultHandler) reporter;
            try {
                JSONObject locationObject = new JSONObject();
                locationObject.put("LocationInfo", LocationUtil.toJson(location));
                String providerType = handler.request.provider;
                // A null provider makes this switch throw, which the catch below absorbs, so
                // nothing is reported. For example, provider gps gives GPS_PROVIDER.
                switch (providerType) {
                    case LocationManager.GPS_PROVIDER:
                        providerType = "GPS_PROVIDER";
                        break;
                    case LocationManager.NETWORK_PROVIDER:
                        providerType = "NETWORK_PROVIDER";
                        break;
                    case LocationManager.FUSED_PROVIDER:
                        providerType = "FUSED_PROVIDER";
                        break;
                    // Any provider not matched above, passive or otherwise, is labelled
                    // PASSIVE_PROVIDER; the priority switch below does the same with
                    // PRIORITY_NO_POWER.
                    default:
                        providerType = "PASSIVE_PROVIDER";
                        break;
                }
                locationObject.put("LocationProvider", providerType);
                int priority = handler.request.priority;
                switch (priority) {
                    case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                        locationObject.put("AccuracyMode", "PRIORITY_BALANCED_POWER_ACCURACY");
                        break;
                    case LocationRequest.PRIORITY_HIGH_ACCURACY:
                        locationObject.put("AccuracyMode", "PRIORITY_HIGH_ACCURACY");
                        break;
                    case LocationRequest.PRIORITY_LOW_POWER:
                        locationObject.put("AccuracyMode", "PRIORITY_LOW_POWER");
                        break;
                    default:
                        locationObject.put("AccuracyMode", "PRIORITY_NO_POWER");
                }
                // Without a response wrapper the callback gets the bare location object; otherwise
                // the object becomes the response's data and the callback gets the whole response
                // as JSON.
                if (handler.response == null)
                    handler.request.callback.onResult(locationObject);
                else {
                    handler.response.data = locationObject;
                    handler.request.callback.onResult(handler.response.toJson());
                }
                // Only results received by the service stop it; getInstance returns the existing
                // singleton here, so the handler's context matters only if no tracker exists yet.
                if (receivedBy.equals("service")) {
                    LocationTracker.getInstance(handler.request.context).stopLocationService();
                }
                // The session is cleared after each delivered location; if any earlier step
                // throws, the catch skips this, so the session stays set.
                LocationSession.setCurrent(null);
            } catch (Exception ignore) {
            }
        }
    }

    public void stopLocationService() {
        try {
            // unbindService throws IllegalArgumentException when serviceConnection is not bound,
            // for example on the WorkManager path or after an earlier stop, so that case is only
            // logged. The service's foreground state is not touched here.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.d("a", "stopLocationService: ", e);
        }
    }
}
