/*
 * register first checks that a Firebase app exists, then requests the token asynchronously. The
 * completion listener routes the result to onToken or onFailure. Both paths share the
 * gcmEnableRetryAttempt counter: success resets it to 0, and each failure adds 1, for example 2
 * becomes 3.
 */
package app.mdm.core.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.ResponseSender;
import app.logging.LogUtil;
import app.util.PreferenceStore;

/**
 * Registers the device for FCM push: fetches the token, keeps it (pref gcmToken) and sends it to
 * the server. A failure is counted in pref gcmEnableRetryAttempt and broadcast as
 * com.velvivel.mdm.GCM_FAILED, so the main screen can offer a retry.
 */
public final class GcmRegistrar {

    private static final String TAG = "GcmRegistrar";

    private GcmRegistrar() {
    }

    public static void register(Context context) {
        Context app = context.getApplicationContext();
        // FirebaseMessaging needs a default FirebaseApp, so a build without one is counted as an
        // ordinary failure here.
        if (FirebaseApp.getApps(app).isEmpty()) {
            onFailure(app, new IllegalStateException("no Firebase project configured"));
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A successful task with a null token is also treated as a failure; the exception
            // passed on may then be null.
            if (task.isSuccessful() && task.getResult() != null) {
                onToken(app, task.getResult());
            } else {
                onFailure(app, task.getException());
            }
        });
    }

    private static void onToken(Context app, String token) {
        PreferenceStore store = PreferenceStore.getInstance(app);
        store.putString("gcmToken", token);
        // The token is stored and the counter reset before sending, so both hold even if building
        // the request fails.
        store.putInt("gcmEnableRetryAttempt", 0);
        try {
            String data = new JSONObject().put("RequestType", "registerGcm").put("GcmToken", token).toString();
            new ResponseSender().send(new Intent().putExtra("DATA", data));
        } catch (JSONException e) {
            LogUtil.logError(TAG, "onToken: ", e);
        }
    }

    private static void onFailure(Context app, Exception e) {
        LogUtil.logError(TAG, "register: ", e);
        PreferenceStore store = PreferenceStore.getInstance(app);
        store.remove("gcmToken");
        store.putInt("gcmEnableRetryAttempt", store.getInt("gcmEnableRetryAttempt", 0) + 1);
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent("com.velvivel.mdm.GCM_FAILED").setPackage(app.getPackageName()));
    }
}
