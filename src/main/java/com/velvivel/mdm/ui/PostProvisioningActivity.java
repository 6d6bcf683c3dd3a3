/*
 * Handles the admin extras bundle delivered with the provisioning intent by passing it to
 * AfwUtil.executeProvisioningTask and, when that returns true, starting the follow-up activity
 * AfwUtil supplies. It sets no layout, and every path finishes the activity within onCreate.
 */
package com.velvivel.mdm.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AfwUtil;

public class PostProvisioningActivity extends AppCompatActivity {
    public String tag = PostProvisioningActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate: ");
        PersistableBundle provisioningBundle = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        // A false result skips the follow-up launch entirely; a null follow-up intent below
        // likewise just finishes.
        if(!AfwUtil.executeProvisioningTask(this, provisioningBundle)) {
            Log.d(tag, "onCreate: provisioning already done");
            this.finish();
            return;
        }

        Intent nextActivityIntent = AfwUtil.getPostProvisioningLaunchIntent(this, provisioningBundle);
        if (nextActivityIntent != null) {
            startActivity(nextActivityIntent);
        }
        this.finish();
    }
}
