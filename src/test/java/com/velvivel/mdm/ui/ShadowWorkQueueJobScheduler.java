/*
 * Wraps Robolectric's JobScheduler shadow so tests can see the work intents that would otherwise
 * be dropped.
 */
package com.velvivel.mdm.ui;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** Robolectric's JobScheduler shadow, which drops enqueued work, plus the queue of work intents. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkQueueJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static and shared by every test in the JVM; nothing in this class clears it.
     */
    public static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        // Records the work's intent before delegating, so the parent's handling of the job is
        // unchanged.
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }
}
