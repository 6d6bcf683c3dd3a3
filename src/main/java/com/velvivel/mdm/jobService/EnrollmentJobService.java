package com.velvivel.mdm.jobService;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.service.EnrollmentService;

/**
 * Runs the enrolment requests from Android O on, as job 927541; the work is EnrollmentService's.
 */
public class EnrollmentJobService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        EnrollmentService.handleIntent(this, intent);
    }
}
