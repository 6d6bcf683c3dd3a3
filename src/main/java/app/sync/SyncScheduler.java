package app.sync;

import android.content.Context;

import app.util.MdmUtil;

/**
 * Schedules the periodic device sync from the auto-sync prefs the enrolment reply sets.
 */
public class SyncScheduler {

    /** The periodic sync is the alarm MdmUtil.updateAutoSyncState sets or cancels. */
    public static void schedule(Context context) {
        MdmUtil.updateAutoSyncState(context);
    }
}
