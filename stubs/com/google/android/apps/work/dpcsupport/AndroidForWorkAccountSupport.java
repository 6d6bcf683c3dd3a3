package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the DPC Support Library, members called by the app only. The library needs
 * Google Play services to set up the environment and to add the managed Google account; this
 * stand-in checks that Play services is installed in a recent enough version, and it cannot add a
 * real managed Google account, so adding one always fails. Results arrive on the main thread.
 */
public class AndroidForWorkAccountSupport {
    /** Lowest Play services version the library's working environment asks for. */
    private static final int MIN_PLAY_SERVICES_VERSION = 12800000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidForWorkAccountSupport(Context context, ComponentName adminComponent) {
        this.context = context.getApplicationContext();
    }

    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        WorkingEnvironmentCallback.Error error = null;
        try {
            if (context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode < MIN_PLAY_SERVICES_VERSION) {
                error = WorkingEnvironmentCallback.Error.PLAY_SERVICES_OUTDATED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            error = WorkingEnvironmentCallback.Error.PLAY_SERVICES_MISSING;
        }
        final WorkingEnvironmentCallback.Error result = error;
        mainHandler.post(() -> {
            if (result == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(result);
            }
        });
    }

    public void addAndroidForWorkAccount(String token, final WorkAccountAddedCallback callback) {
        mainHandler.post(() -> callback.onFailure(WorkAccountAddedCallback.Error.ACCOUNT_NOT_ADDED));
    }
}
