package com.velvivel.mdm.jobService;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.velvivel.mdm.service.PolicycomplianceHandler;

/**
 * Android O and newer: job 927540, enqueued by SettingsObserver. Re-applies the restriction policy
 * through the handler it shares with PolicycomplianceHandler.
 */
public class PolicyComplianceJobHandler extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        PolicycomplianceHandler.handleIntent(getApplicationContext(), intent);
    }
}
