package app.util;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** Robolectric's JobScheduler shadow plus the intents enqueued as work, which it drops. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<Intent> enqueued = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        enqueued.add(work.getIntent());
        return super.enqueue(job, work);
    }
}
