package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the DPC Support Library, members called by the app only. The library needs
 * Google Play services to set up the environment and to add the managed Google account; this
 * stand-in checks that Play services is installed in a recent enough version and, when it is,
 * adds the account the token names through AccountManager (type com.google) instead of signing it
 * in with Google. Results arrive on the main thread.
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
        final WorkingEnvironmentCallback.Error result = environmentError();
        mainHandler.post(() -> {
            if (result == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(result);
            }
        });
    }

    public void addAndroidForWorkAccount(String token, final WorkAccountAddedCallback callback) {
        final Account account = new Account(token, "com.google");
        final boolean added = environmentError() == null
                && AccountManager.get(context).addAccountExplicitly(account, null, null);
        mainHandler.post(() -> {
            if (added) {
                callback.onAccountReady(account, null);
            } else {
                callback.onFailure(WorkAccountAddedCallback.Error.ACCOUNT_NOT_ADDED);
            }
        });
    }

    /** Null when Play services is installed in a recent enough version, else what is wrong. */
    private WorkingEnvironmentCallback.Error environmentError() {
        try {
            if (context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode < MIN_PLAY_SERVICES_VERSION) {
                return WorkingEnvironmentCallback.Error.PLAY_SERVICES_OUTDATED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return WorkingEnvironmentCallback.Error.PLAY_SERVICES_MISSING;
        }
        return null;
    }
}
