/*
 * Walks the CertificateList array of the stored certificate payload using the index next.
 * installNext starts the system installer for the next usable entry and returns, and every
 * installer result, accepted or cancelled, moves on to the entry after it. The index survives
 * recreation, so a restored screen resumes where it left off instead of starting over. When no
 * entries remain, the screen finishes.
 */
package com.velvivel.mdm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Base64;

import app.logging.LogUtil;
import app.policy.ConfigFetcher;
import app.util.MdmUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened from the certificate notification when the agent cannot install the certificates itself:
 * hands each certificate of the stored certificate payload to the system installer in turn.
 */
public class CertificateActivity extends Activity {

    private static final int REQUEST_INSTALL = 1;
    private JSONArray certificates;
    /**
     * Advanced before each launch, so a cancelled or failed entry is not tried again.
     */
    private int next = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject payload = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.certificate");
        certificates = MdmUtil.getJsonArray(payload, "CertificateList", new JSONArray());
        // After recreation the earlier installer is still pending, so only the index is restored;
        // that installer's result triggers the next step.
        if (savedInstanceState != null) {
            next = savedInstanceState.getInt("next", 0);
        } else {
            installNext();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("next", next);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so a cancel moves on just like a success.
        if (requestCode == REQUEST_INSTALL) {
            installNext();
        }
    }

    private void installNext() {
        while (next < certificates.length()) {
            JSONObject certificate = certificates.optJSONObject(next++);
            if (certificate == null) {
                continue;
            }
            try {
                Intent install = KeyChain.createInstallIntent();
                // Invalid Base64 throws IllegalArgumentException, which the catch logs, and the
                // loop then tries the next entry.
                install.putExtra(KeyChain.EXTRA_CERTIFICATE, Base64.decode(certificate.optString("certificate"), Base64.DEFAULT));
                install.putExtra(KeyChain.EXTRA_NAME, certificate.optString("name"));
                startActivityForResult(install, REQUEST_INSTALL);
                // Waits for the installer's result; the loop resumes from onActivityResult.
                return;
            } catch (Exception e) {
                LogUtil.logError("CertificateActivity", "installNext: ", e);
            }
        }
        // Reached only once every entry has been launched or skipped.
        finish();
    }
}
