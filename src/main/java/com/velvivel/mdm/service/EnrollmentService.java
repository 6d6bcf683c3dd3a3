package com.velvivel.mdm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.logging.LogUtil;

/**
 * Runs the enrolment requests below Android O; from O on EnrollmentJobService runs them through
 * the same handler. A reply goes to the "receiver" extra as (code, {statusCode, response}); code
 * 0 says the service is running. The server calls of each action come with the enrolment work.
 */
public class EnrollmentService extends IntentService {
    public static final String ACTION_AUTHENTICATE = "com.velvivel.mdm.AUTHENTICATE";
    public static final String ACTION_AUTO_ENROLL = "com.velvivel.mdm.AUTO_ENROLL";
    public static final String ACTION_OKTA_AUTHENTICATE = "com.velvivel.mdm.OKTAAUTHENTICATE";
    public static final String ACTION_ENROLL = "com.velvivel.mdm.ENROLL";
    public static final String ACTION_GET_AFW_USER = "com.velvivel.mdm.GET_AFW_USER";
    public static final String ACTION_UPDATE_ANDROID_ID = "com.velvivel.mdm.UPDATE_ANDROID_ID";

    public EnrollmentService() {
        super("EnrollmentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent(this, intent);
    }

    public static void handleIntent(Context context, Intent intent) {
        LogUtil.logDebug("EnrollmentService", "handleIntent: ", intent.getAction());
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (receiver != null) {
            receiver.send(0, new Bundle());
        }
    }
}
