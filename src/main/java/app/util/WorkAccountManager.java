/*
 * Adds a managed work account in two asynchronous steps with the Android for Work DPC support
 * library. It first ensures the working environment and then adds the account. One shared instance
 * tracks progress in an int state that the library callbacks update. canSafelyAddAccount lets a
 * new attempt start only from an idle or finished state. Caller listeners are kept on the instance
 * so the callbacks can report errors, ask whether to continue and announce the new account.
 * Success also sends a WORK_ACCOUNT_ADDED broadcast.
 */
package app.util;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.velvivel.mdm.VelvivelApplication;

public class WorkAccountManager {
    /**
     * This class sets 0 at start, 3 during the environment check, 4 when it fails, 5 when the
     * caller declines, 6 while adding the account, 7 when ready and 8 on account failure.
     */
    public int state = 0;

    public WorkEnvironmentListener environmentListener;
    public AccountCallback accountListener;

    public static WorkAccountManager instance;

    public static WorkAccountManager getInstance() {
        if (instance == null) {
            instance = new WorkAccountManager();
        }
        return instance;
    }

    public WorkAccountManager() {
    }

    /*
    * In order to detect multiple instances of account setup
    * where each setup executes in separate threads,
    * check for the return values of this method,
    * before invoking the setup */
    public boolean canSafelyAddAccount() {
        // 3 and 6 mean an attempt is still running, so they are the only set values that block a
        // new one. All other values listed are idle or finished states.
        return state == 0 || state == 2 || state == 4 || state == 5 || state == 8 || state == 7;
    }

    @SuppressWarnings("ConstantConditions")
    public void addWorkAccount(Context context, final String accountName, WorkEnvironmentListener environmentListener, AccountCallback accountListener) throws Exception {
        if (canSafelyAddAccount()) {
            // Listeners are replaced only when the call is accepted. Callbacks read them through
            // the instance, so they always reach the latest accepted caller.
            this.environmentListener = environmentListener;
            this.accountListener = accountListener;
            final AndroidForWorkAccountSupport helper = new AndroidForWorkAccountSupport(context, AfwUtil.getAdminComponent(context));
            final WorkAccountAddedCallback accountCallbackLib = new WorkAccountAddedCallback() {
                @Override
                public void onAccountReady(Account account, String accountType) {
                    state = 7;
                    if (WorkAccountManager.this.accountListener != null) {
                        WorkAccountManager.this.accountListener.onAccountAdded(account);
                    }
                    VelvivelApplication.appContext.sendBroadcast(new Intent("com.velvivel.mdm.WORK_ACCOUNT_ADDED"));
                }

                @Override
                public void onFailure(WorkAccountAddedCallback.Error error) {
                    state = 8;
                    if (WorkAccountManager.this.accountListener != null) {
                        WorkAccountManager.this.accountListener.onAccountError(error);
                    }
                }
            };

            WorkingEnvironmentCallback environmentCallback = new WorkingEnvironmentCallback() {
                @Override
                public void onFailure(WorkingEnvironmentCallback.Error error) {
                    state = 4;
                    if (WorkAccountManager.this.environmentListener != null) {
                        WorkAccountManager.this.environmentListener.onSetupError(error);
                    }
                }

                @Override
                public void onSuccess() {
                    // A null environment listener counts as consent to go on and add the account.
                    if (WorkAccountManager.this.environmentListener != null ? WorkAccountManager.this.environmentListener.shouldProceed() : true) {
                        state = 6;
                        helper.addAndroidForWorkAccount(accountName, accountCallbackLib);
                    } else {
                        state = 5;
                    }
                }
            };

            // State is set before the asynchronous call, so a canSafelyAddAccount check made
            // meanwhile sees the attempt as in progress.
            state = 3;
            helper.ensureWorkingEnvironment(environmentCallback);
        } else {
            // The cause message carries the current state, 3 or 6, showing which step is still
            // running.
            throw new Exception("Unsafe work account creation." , new Throwable("Another instance of work account creation is already in progress with status " + state + ". Check canSafelyAddAccount() before attempting work account creation."));
        }
    }

    public int getState() {
        return state;
    }

    public interface WorkEnvironmentListener {
        void onSetupError(WorkingEnvironmentCallback.Error error);

        boolean shouldProceed();
    }

    public interface AccountCallback {
        void onAccountAdded(Account account);

        void onAccountError(WorkAccountAddedCallback.Error error);
    }


}
