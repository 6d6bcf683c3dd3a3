package app.mdm.core.setup;

import android.content.Context;

import app.sync.SyncScheduler;

/**
 * The last step of a completed enrolment: the periodic sync is scheduled.
 */
public class AppSetupHelper {

    public static void completeSetup(Context context) {
        SyncScheduler.schedule(context);
    }
}
