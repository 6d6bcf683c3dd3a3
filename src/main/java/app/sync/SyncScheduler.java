package app.sync;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the periodic device sync from the auto-sync prefs the enrolment reply sets.
 */
public class SyncScheduler {
    private static final String WORK_NAME = "periodicSync";

    /**
     * Syncs every isAutoSyncTime minutes while isAutoSyncConfigured is on, else cancels the job.
     * WorkManager runs periodic work at most every 15 minutes, so shorter times become 15.
     */
    public static void schedule(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        WorkManager workManager = WorkManager.getInstance(context);
        if (!preferenceStore.getBoolean("isAutoSyncConfigured", true)) {
            workManager.cancelUniqueWork(WORK_NAME);
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class,
                preferenceStore.getInt("isAutoSyncTime", 1), TimeUnit.MINUTES).build();
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    public static class SyncWorker extends Worker {

        public SyncWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            MdmUtil.syncDevice();
            return Result.success();
        }
    }
}
