package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Plain stand-in for the DPC Support Library's callback of
 * {@link AndroidForWorkAccountSupport#addAndroidForWorkAccount}; members called by the app only.
 */
public abstract class WorkAccountAddedCallback {

    public enum Error {
        ACCOUNT_NOT_ADDED
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
