package com.velvivel.mdm.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.mdm.service.ServerClient;
import com.velvivel.uem.androidtv.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.logging.LogUtil;
import app.mdm.core.ui.BaseActivity;
import app.mdm.core.ui.FormUtil;
import app.util.PreferenceStore;

/**
 * Enrolment start: the user types the MDM server, the server is asked which sign-in methods it
 * offers, and the login screen opens with the server (extra "server", a bare host) and that reply
 * (extra "responseObject"). Both are also stored (prefs MdmServer, initialServerResponse) for the
 * later steps. Started with the provisioning admin extras (EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE),
 * whose MdmServer, when present, fills in the server.
 */
public class EnrollmentActivity extends BaseActivity {
    private static final String TAG = "EnrollmentActivity";
    /** The discovery reply keys the login screen reads. */
    private static final String[] DISCOVERY_KEYS = {"hasHexAuth", "hasGoogleAuth", "hasAzureAuth", "hasOktaAuth",
            "hexString", "hexAzureId", "hexAzureUri", "domain_selected", "domain_list"};

    private TextInputLayout serverLayout;
    private EditText serverText;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment);
        serverLayout = findViewById(R.id.textInputServer);
        serverText = findViewById(R.id.server_Text);
        nextButton = findViewById(R.id.btn_server_next);
        PersistableBundle adminExtras = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (adminExtras != null && adminExtras.getString("MdmServer") != null) {
            serverText.setText(adminExtras.getString("MdmServer"));
        }
        nextButton.setOnClickListener(view -> discoverServer());
    }

    /** Checks the typed server and asks it for its sign-in methods off the main thread. */
    public void discoverServer() {
        FormUtil.clearInputError(serverLayout, serverText);
        String server = serverText.getText().toString().trim().replaceFirst("(?i)^https?://", "");
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        if (server.isEmpty()) {
            serverLayout.setError(getString(R.string.enroll_empty_server));
            return;
        }
        nextButton.setEnabled(false);
        showProgress(getString(R.string.enroll_checking_server), false);
        String host = server;
        new Thread(() -> {
            JSONObject discovery = null;
            int error = R.string.enroll_invalid_server;
            try {
                discovery = requestDiscovery(getApplicationContext(), host);
            } catch (JSONException e) {
                LogUtil.logError(TAG, "discoverServer: ", e);
            } catch (IOException e) {
                LogUtil.logError(TAG, "discoverServer: ", e);
                error = R.string.server_connection_failed;
            }
            JSONObject reply = discovery;
            int errorText = error;
            runOnUiThread(() -> onDiscoveryReply(host, reply, errorText));
        }).start();
    }

    /**
     * POSTs {"server": host} to https://<host>/enroll/discover. Returns the sign-in options of a
     * 200 reply (the DISCOVERY_KEYS it has), or null when the reply names no sign-in method.
     * Throws IOException when the server cannot be reached or answers with another HTTP status.
     */
    public static JSONObject requestDiscovery(Context context, String host) throws IOException, JSONException {
        ServerClient.Reply answer = ServerClient.post(context, host, "/enroll/discover", new JSONObject().put("server", host));
        if (answer.code != 200) {
            throw new IOException("discovery reply " + answer.code);
        }
        JSONObject reply = new JSONObject(answer.body);
        JSONObject discovery = new JSONObject();
        for (String key : DISCOVERY_KEYS) {
            if (reply.has(key)) {
                discovery.put(key, reply.get(key));
            }
        }
        boolean offersSignIn = discovery.has("hasHexAuth") || discovery.has("hasGoogleAuth")
                || discovery.has("hasAzureAuth") || discovery.has("hasOktaAuth");
        return offersSignIn ? discovery : null;
    }

    private void onDiscoveryReply(String host, JSONObject discovery, int errorText) {
        if (isDestroyed()) {
            return;
        }
        hideProgress();
        nextButton.setEnabled(true);
        if (discovery == null) {
            serverLayout.setError(getString(errorText));
            return;
        }
        PreferenceStore store = PreferenceStore.getInstance(this);
        store.putString("MdmServer", host);
        store.putString("initialServerResponse", discovery.toString());
        startActivity(new Intent(this, EnrollValidationActivity.class)
                .putExtra("server", host)
                .putExtra("responseObject", discovery.toString()));
    }
}
