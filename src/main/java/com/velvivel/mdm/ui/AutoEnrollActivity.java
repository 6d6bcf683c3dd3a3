package com.velvivel.mdm.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * QR-code, zero-touch and Knox enrolment of a device owner (extras username, password,
 * is_afw_setup). The AUTO_ENROLL request and its screen come with the enrolment work.
 */
public class AutoEnrollActivity extends AppCompatActivity {
}
