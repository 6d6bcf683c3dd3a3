package app.util;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velvivel.mdm.VelvivelApplication;

import g.e.a.b.a.a.f_2;
import g.e.a.b.a.a.g_2;
import g.e.a.b.a.a.h_2;
import g.e.a.b.a.a.l_2;
import g.e.a.b.a.a.r0;
import g.e.a.b.a.a.v0;
import g.e.a.b.a.a.w0;
import g.e.a.f.e.e_2;

public class WorkAccountManager {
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
    public boolean canSafelyAddAccount2() {
        return state == 0 || state == 2 || state == 4 || state == 5 || state == 8 || state == 7;
    }

    @SuppressWarnings("ConstantConditions")
    public void addWorkAccount(Context context, final String accountName, WorkEnvironmentListener environmentListener, AccountCallback accountListener) throws Exception {
        if (canSafelyAddAccount2()) {
            this.environmentListener = environmentListener;
            this.accountListener = accountListener;
            final l_2 helper = new l_2(context, AfwUtil.getAdminComponent(context));
            final r0 accountCallbackLib = new r0() {
                @Override
                public void a(Account account, String accountType) {
                    state = 7;
                    if (WorkAccountManager.this.accountListener != null) {
                        WorkAccountManager.this.accountListener.onAccountAdded(account);
                    }
                    VelvivelApplication.appContext.sendBroadcast(new Intent("com.exampleco.mdm.WORK_ACCOUNT_ADDED"));
                }

                @Override
                public void b(r0.a_2 error) {
                    state = 8;
                    if (WorkAccountManager.this.accountListener != null) {
                        WorkAccountManager.this.accountListener.onAccountError(error);
                    }
                }
            };

            v0 environmentCallback = new v0() {
                @Override
                public void a(v0.a_2 error) {
                    state = 4;
                    if (WorkAccountManager.this.environmentListener != null) {
                        WorkAccountManager.this.environmentListener.onSetupError(error);
                    }
                }

                @Override
                public void d() {
                    if (WorkAccountManager.this.environmentListener != null ? WorkAccountManager.this.environmentListener.shouldProceed() : true) {
                        state = 6;
                        if (e_2.c < 11200000) {
                            throw new RuntimeException("Please update Google Play Services client library to 11.4.0");
                        }
                        // adds the account on a separate thread, results are delivered on the main thread
                        Handler accountHandler = new Handler(Looper.getMainLooper());
                        HandlerThread accountThread = new HandlerThread("addAndroidForWorkAccount-Handler");
                        accountThread.setUncaughtExceptionHandler(new f_2(accountHandler, accountCallbackLib));
                        g_2 accountResultHandler = new g_2(accountHandler, accountCallbackLib);
                        accountThread.start();
                        new Handler(accountThread.getLooper()).post(new h_2(helper, accountName, accountResultHandler));
                    } else {
                        state = 5;
                    }
                }
            };

            state = 3;
            w0 environmentRequest = new w0(81531400, true, 12800000, true, false, null);
            Handler handler = new Handler(Looper.getMainLooper());
            HandlerThread thread = new HandlerThread("ensureWorkingEnvironment-Handler");
            thread.setUncaughtExceptionHandler(new g.e.a.b.a.a.c(handler, environmentCallback));
            g.e.a.b.a.a.d environmentResultHandler = new g.e.a.b.a.a.d(handler, environmentCallback);
            thread.start();
            Handler workHandler = new Handler(thread.getLooper());
            workHandler.post(new g.e.a.b.a.a.e_2(helper, workHandler, environmentResultHandler, environmentRequest));
        } else {
            throw new Exception("Unsafe work account creation." , new Throwable("Another instance of work account creation is already in progress with status " + state + ". Check canSafelyAddAccount() before attempting work account creation."));
        }
    }

    public int getState() {
        return state;
    }

    public interface WorkEnvironmentListener {
        void onSetupError(v0.a_2 error);

        boolean shouldProceed();
    }

    public interface AccountCallback {
        void onAccountAdded(Account account);

        void onAccountError(r0.a_2 error);
    }


}
