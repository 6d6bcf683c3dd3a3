package com.velvivel.mdm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtil;
import app.policy.ConfigFetcher;
import app.policy.RestrictionPolicy;
import app.policy.SettingsObserver;

import org.json.JSONObject;

/**
 * Below Android O: re-applies the stored restriction policy when SettingsObserver reports that a
 * restricted setting changed (action RESTRICTION_SECURE_SETTINGS_CHANGE). From O on,
 * PolicyComplianceJobHandler runs the same handleIntent().
 */
public class PolicycomplianceHandler extends IntentService {

    public static final String ACTION_RESTRICTION_CHANGE = "RESTRICTION_SECURE_SETTINGS_CHANGE";

    public PolicycomplianceHandler() {
        super("PolicycomplianceHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent(getApplicationContext(), intent);
    }

    public static void handleIntent(Context context, Intent intent) {
        if (intent == null || !ACTION_RESTRICTION_CHANGE.equals(intent.getAction())) {
            return;
        }
        JSONObject payload = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.restriction");
        if (payload == null) {
            return;
        }
        LogUtil.logDebug("PolicycomplianceHandler", "re-applying restriction policy");
        // install() registers the settings observer again, so the current registrations go first.
        context.getContentResolver().unregisterContentObserver(SettingsObserver.getInstance(null));
        new RestrictionPolicy(payload).install(null);
    }
}
