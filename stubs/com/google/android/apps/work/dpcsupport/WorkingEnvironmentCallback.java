package com.google.android.apps.work.dpcsupport;

/**
 * Plain stand-in for the DPC Support Library's callback of
 * {@link AndroidForWorkAccountSupport#ensureWorkingEnvironment}; members called by the app only.
 */
public abstract class WorkingEnvironmentCallback {

    public enum Error {
        PLAY_SERVICES_MISSING,
        PLAY_SERVICES_OUTDATED
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
