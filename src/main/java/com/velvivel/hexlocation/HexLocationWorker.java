/*
 * Blocks a WorkManager thread until one location fix arrives. doWork makes the work a foreground
 * location job under HexLocationService's notification id. It then registers either a fused
 * request built from the input Data or a LocationManager listener on the "provider" name, and
 * waits on a latch with a count of one. The callbacks run on the main looper; received() stores a
 * non-null fix and opens the latch. onStopped also opens the latch, so a worker stopped before any
 * fix returns failure. Only a stored fix is reported to LocationTracker.
 */
package com.velvivel.hexlocation;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.CountDownLatch;

import app.logging.LogUtil;
import location.DrawableIds;
import location.LocationTracker;

/**
 * Gets one fix for LocationTracker on API 31+, where a background start of the location service
 * is not allowed: it runs in the foreground with the tracker's notification, waits for the first
 * fix (or until WorkManager stops it) and reports it.
 */
public class HexLocationWorker extends Worker {

    /**
     * The first countDown, from a fix or from onStopped, releases await; later countDowns change
     * nothing.
     */
    private final CountDownLatch fixReceived = new CountDownLatch(1);
    /**
     * Written on the main thread by received() and read on the worker thread once the latch opens.
     */
    private volatile Location fix;

    public HexLocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data input = getInputData();
        String provider = input.getString("provider");
        // Reuses the service's notification builder and id; the icon defaults to
        // DrawableIds.ic_location_service when the input has none.
        setForegroundAsync(new ForegroundInfo(HexLocationService.NOTIFICATION_ID,
                HexLocationService.buildNotification(context, input.getString("notificationChannelID"),
                        input.getInt("notificationDrawableId", DrawableIds.ic_location_service)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION));
        try {
            // The "fused" provider name selects the gms client; any other name is passed to
            // LocationManager as is.
            if (LocationManager.FUSED_PROVIDER.equals(provider)) {
                // Defaults for missing keys: high accuracy, zero intervals and displacement, and
                // Integer.MAX_VALUE updates. The latch still ends the wait at the first fix.
                LocationRequest request = new LocationRequest()
                        .setPriority(input.getInt("locationPriority", LocationRequest.PRIORITY_HIGH_ACCURACY))
                        .setInterval(input.getLong("locationInterval", 0))
                        .setFastestInterval(input.getLong("locationFastestInterval", 0))
                        .setSmallestDisplacement(input.getFloat("locationSmallestDisplacement", 0f))
                        .setNumUpdates(input.getInt("locationSetUpdates", Integer.MAX_VALUE));
                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
                LocationCallback callback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult result) {
                        received(result.getLastLocation());
                    }
                };
                // Callbacks are posted to the main looper, not to this thread, which stays blocked
                // in await below.
                client.requestLocationUpdates(request, callback, Looper.getMainLooper());
                fixReceived.await();
                // Reached once the latch opens, whether by a fix or by onStopped.
                client.removeLocationUpdates(callback);
            } else {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Null fixes leave the latch closed, so the wait continues.
                LocationListener listener = this::received;
                manager.requestLocationUpdates(provider, input.getLong("locationInterval", 0),
                        input.getFloat("locationSmallestDisplacement", 0f), listener, Looper.getMainLooper());
                fixReceived.await();
                manager.removeUpdates(listener);
            }
        } catch (InterruptedException e) {
            // An interrupted wait falls through to the fix check below, so a fix stored before the
            // interrupt is still reported.
            LogUtil.logError("HexLocationWorker", "doWork: ", e);
        }
        // A null fix here means onStopped or an interrupt ended the wait before any fix arrived.
        if (fix == null) {
            return Result.failure();
        }
        LocationTracker.getInstance(context).reportLocation(fix, "worker");
        return Result.success();
    }

    private void received(Location location) {
        if (location != null) {
            fix = location;
            fixReceived.countDown();
        }
    }

    @Override
    public void onStopped() {
        // Releases the blocked doWork; fix stays null unless one already arrived, which gives
        // Result.failure().
        fixReceived.countDown();
    }
}
