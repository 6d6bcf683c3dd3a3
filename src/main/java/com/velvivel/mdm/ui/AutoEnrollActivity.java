package com.velvivel.mdm.ui;

import android.os.Bundle;

import app.util.MdmUtil;

/**
 * QR-code, zero-touch and Knox enrolment of a device owner (extras username, password,
 * is_afw_setup): the login screen for the stored server, whose requests go out as AUTO_ENROLL
 * for these enrolments. Credentials from the provisioning extras are sent at once; without them
 * (Knox passes none, and has its user name prefilled) the user signs in on the form.
 */
public class AutoEnrollActivity extends EnrollValidationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String username = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");
        if (savedInstanceState == null && !isFinishing() && username != null && !username.isEmpty()
                && password != null && !password.isEmpty()) {
            sendAuthToServer(new MdmUtil(this).buildEnrollJsonParameter(serverUrl, username, password, ""));
        }
    }
}
