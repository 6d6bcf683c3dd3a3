/*
 * Gets a single location fix while running as a foreground service, hands it to LocationTracker,
 * then shuts itself down. onStartCommand posts the notification first. It then uses the fused
 * client when the "locationRequest" extra is a gms LocationRequest; otherwise it casts the extra
 * to LocationConfig and asks LocationManager for updates from the "provider" extra. Both callbacks
 * go to deliver(), which skips null fixes, removes the registrations through stopUpdates(),
 * reports the fix and stops the service. onDestroy calls stopUpdates() again, so a service torn
 * down before any fix leaves no registration behind.
 */
package com.velvivel.hexlocation;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.velvivel.uem.androidtv.R;

import location.LocationConfig;
import location.LocationTracker;

/**
 * Foreground service that gets one fix for LocationTracker (below API 31) and stops. The
 * "locationRequest" extra is a gms LocationRequest on the fused path, after the settings check,
 * and a LocationConfig for a LocationManager provider.
 */
public class HexLocationService extends Service {

    /**
     * HexLocationWorker reuses this id for its ForegroundInfo, so both paths post under the same
     * notification id.
     */
    public static final int NOTIFICATION_ID = 7301;

    /**
     * Set in onCreate; it supplies the default notification icon and receives the fix.
     */
    public LocationTracker locationTracker;

    /**
     * Returned for every bind; LocalBinder.getService hands the client this running instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Only the fields of the path chosen in onStartCommand are set; stopUpdates tests the callback
     * and listener for null to know which registration to remove.
     */
    private LocationManager locationManager;
    private LocationListener providerListener;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback fusedCallback;

    public class LocalBinder extends Binder {
        public HexLocationService getService() {
            return HexLocationService.this;
        }
    }

    /** The ongoing notification of a location request; a null channel is the app's location channel. */
    public static Notification buildNotification(Context context, String channelId, int iconId) {
        // Without a channel id from the caller, the notification goes to
        // "HexLocationNotificationChannel"; it is ongoing while the request runs.
        return new NotificationCompat.Builder(context, channelId != null ? channelId : "HexLocationNotificationChannel")
                .setSmallIcon(iconId)
                .setContentTitle(context.getString(R.string.location_service_notification))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any start command arrives, so onStartCommand can read notificationIconId
        // as the default icon.
        locationTracker = LocationTracker.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lets getParcelableExtra unparcel the app's own LocationRequest or LocationConfig classes
        // with the app class loader.
        intent.setExtrasClassLoader(getClassLoader());
        // The service goes to the foreground before any location request is made; without the icon
        // extra, the tracker's notificationIconId is used.
        startForeground(NOTIFICATION_ID, buildNotification(this, intent.getStringExtra("notificationChannelID"),
                intent.getIntExtra("notificationDrawableId", locationTracker.notificationIconId)));
        // The runtime type of the extra picks the path: a gms LocationRequest goes to the fused
        // client, and anything else is cast to LocationConfig.
        Parcelable request = intent.getParcelableExtra("locationRequest");
        if (request instanceof LocationRequest) {
            fusedClient = LocationServices.getFusedLocationProviderClient(this);
            fusedCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    // getLastLocation is the newest fix in the result; deliver ignores it when it
                    // is null.
                    deliver(result.getLastLocation());
                }
            };
            // Callbacks run on the main looper, the same thread as onDestroy, so deliver and
            // stopUpdates never run at the same time.
            fusedClient.requestLocationUpdates((LocationRequest) request, fusedCallback, Looper.getMainLooper());
        } else {
            LocationConfig config = (LocationConfig) request;
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            providerListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    deliver(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // The interval and minimum distance come from the LocationConfig; the provider name
            // comes from the separate "provider" extra.
            locationManager.requestLocationUpdates(intent.getStringExtra("provider"), config.interval,
                    config.smallestDisplacement, providerListener, Looper.getMainLooper());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    /** Reports the first fix and stops. */
    private void deliver(Location location) {
        // A null fix keeps the request registered and waits for the next callback.
        if (location == null) {
            return;
        }
        // The registrations are removed before the report, so the request ends with this first
        // fix.
        stopUpdates();
        locationTracker.reportLocation(location, "service");
        // stopForeground(true) also removes the notification; stopSelf then ends the service,
        // which runs onDestroy.
        stopForeground(true);
        stopSelf();
    }

    private void stopUpdates() {
        // Each field is nulled after removal, so a second call, such as the one from onDestroy
        // after deliver, does nothing.
        if (fusedCallback != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
            fusedCallback = null;
        }
        if (providerListener != null) {
            locationManager.removeUpdates(providerListener);
            providerListener = null;
        }
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }
}
