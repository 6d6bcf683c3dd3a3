/*
 * Answers the provisioning flow's mode question by returning RESULT_OK with
 * EXTRA_PROVISIONING_MODE set to fully managed device. It finishes inside onCreate, so the
 * inflated layout is shown briefly if at all.
 */
package com.velvivel.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.uem.androidtv.R;

public class SelectionActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);
        Log.e("SelectionActivity", "onCreate: ");
        Intent resultIntent = new Intent();
        resultIntent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        );
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
