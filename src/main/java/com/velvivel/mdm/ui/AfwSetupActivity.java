package com.velvivel.mdm.ui;

import android.app.Activity;
import android.os.Bundle;

import app.logging.LogUtil;

/**
 * Setup-wizard (account-based) enrolment screen, started by SplashActivity for result with
 * request code 1. The enrolment flow itself is not part of this build yet: the screen reports
 * RESULT_CANCELED (nothing was enrolled), which SplashActivity passes back to the setup wizard.
 */
public class AfwSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInfo("AfwSetupActivity", "account-based enrolment is not available yet");
        setResult(RESULT_CANCELED);
        finish();
    }
}
