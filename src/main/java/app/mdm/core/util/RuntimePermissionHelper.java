/*
 * Lets code without an activity ask for runtime permissions. requestPermissions stores the
 * callback under a new request id in a static map and starts PermissionActivity with the
 * permissions and that id as extras. The activity asks the system, then report takes the callback
 * out of the map by id, calls it and finishes. The map is shared by all helper instances, and
 * access to it is synchronized on the map, so ids stay unique across threads.
 */
package app.mdm.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import app.logging.LogUtil;
import app.util.MdmUtil;
import app.util.OverlayCallback;

/**
 * Requests runtime permissions from any context: a transparent PermissionActivity asks for them
 * and reports to the OverlayCallback (granted: onPermissionsGranted, denied: onPermissionsDenied).
 */
public class RuntimePermissionHelper {

    private static final String TAG = "RuntimePermissionHelper";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_REQUEST_ID = "requestId";
    private static final String EXTRA_OPEN_SETTINGS = "openSettingsWhenBlocked";

    /**
     * Callbacks waiting for a result, keyed by request id; take removes an entry as it hands it
     * out.
     */
    private static final SparseArray<OverlayCallback> pending = new SparseArray<>();
    /**
     * The counter is incremented before use, so the first id is 1 and 0, the default in report,
     * never matches a stored callback.
     */
    private static int nextRequestId;

    private final Context context;

    public RuntimePermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Calls back at once when every permission is held already. openSettingsWhenBlocked: when the
     * system no longer shows the request for a denied permission ("don't ask again"), the app's
     * settings page opens so that it can be granted there.
     */
    public void requestPermissions(String[] permissions, OverlayCallback callback, boolean openSettingsWhenBlocked) {
        // When everything is already held, the activity is skipped and no id is used.
        if (allGranted(context, permissions)) {
            callback.onPermissionsGranted();
            return;
        }
        int requestId;
        synchronized (pending) {
            requestId = ++nextRequestId;
            pending.put(requestId, callback);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because context may be an application or service
        // context, which cannot start an activity without it.
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_OPEN_SETTINGS, openSettingsWhenBlocked)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get and remove happen under one lock, so two reports for the same id cannot both obtain the
     * callback.
     */
    private static OverlayCallback take(int requestId) {
        synchronized (pending) {
            OverlayCallback callback = pending.get(requestId);
            pending.remove(requestId);
            return callback;
        }
    }

    /** Transparent activity that shows the system permission request and finishes. */
    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A restored instance has already made the request before it was recreated; asking
            // again would show a second prompt, and the result still arrives in
            // onRequestPermissionsResult.
            if (savedInstanceState != null) {
                return;
            }
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            // Below M, permissions are granted at install, so they are only checked; a missing
            // extra counts as denied.
            if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                report(permissions != null && allGranted(this, permissions));
                return;
            }
            // Request code 1 is not checked in the result, since this activity makes only this one
            // request.
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0;
            boolean blocked = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    // A denial with no rationale to show marks the permission as blocked; for
                    // example, results {GRANTED, DENIED} give granted false, and blocked is true
                    // only if the second permission has no rationale.
                    blocked |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (!granted && blocked && getIntent().getBooleanExtra(EXTRA_OPEN_SETTINGS, false)) {
                MdmUtil.openOwnAppSettings(this);
            }
            report(granted);
        }

        private void report(boolean granted) {
            LogUtil.logDebug(TAG, "permissions granted: ", granted);
            // With the default id 0, no callback is found and the activity just finishes.
            OverlayCallback callback = take(getIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
            if (callback != null) {
                if (granted) {
                    callback.onPermissionsGranted();
                } else {
                    callback.onPermissionsDenied();
                }
            }
            finish();
        }
    }
}
