/*
 * Runs when device provisioning hands control to the app, with the admin extras bundle from the
 * provisioning intent as input to every later step. It first registers a content observer on the
 * global DEVICE_PROVISIONED setting and then runs the provisioning task with that bundle. If the
 * task succeeds, it launches the post-provisioning activity. It finishes with RESULT_OK whichever
 * way the task turns out.
 */
package com.velvivel.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.uem.androidtv.R;

import app.policy.SettingsObserver;
import app.util.AfwUtil;

/**
 * Activity to handle policy compliance
 */
public class PolicyCompliance extends AppCompatActivity {
    public String tag = "PolicyCompliance";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_compliance);
        // The extras may be absent, in which case this is null and is passed on unchanged to both
        // AfwUtil calls below.
        final PersistableBundle extras =
                (PersistableBundle) getIntent()
                        .getParcelableExtra(
                                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        try {
            // The observer is a shared instance bound to a main-looper handler, so its callbacks
            // run on the UI thread. Any failure while registering is only logged, so provisioning
            // still goes ahead.
            SettingsObserver observer = SettingsObserver.getInstance(new Handler(Looper.getMainLooper()));
            ContentResolver resolver = getContentResolver();
            Uri settingUri = Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED);
            // The second argument true also reports changes to URIs below the provisioned-setting
            // URI.
            resolver.registerContentObserver(settingUri, true, observer);
        } catch (Exception ex) {
            Log.e(tag, "exception registerContentObserver: ", ex);
        }

        // A false result ends the activity at once, still with RESULT_OK, and no follow-up
        // activity is started.
        if (!AfwUtil.executeProvisioningTask(this, extras)) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        // Built from the same extras; when it is null nothing is launched, but the result is still
        // RESULT_OK.
        Intent intent = AfwUtil.getPostProvisioningLaunchIntent(this, extras);
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e("PolicyCompliance", "not launching, null intent ");
        }

        //Set the result code of this activity to RESULT OK
        setResult(Activity.RESULT_OK);
        finish();
    }
}
