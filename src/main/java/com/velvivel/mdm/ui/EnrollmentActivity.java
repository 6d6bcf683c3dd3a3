package com.velvivel.mdm.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Enrolment start: the server entry that leads to EnrollValidationActivity (extras
 * EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, is_afw_setup). The screen comes with the enrolment work.
 */
public class EnrollmentActivity extends AppCompatActivity {
}
