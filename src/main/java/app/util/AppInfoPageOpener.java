/*
 * Opens the system app-details settings screen for this app when the listener's onClick fires.
 * Only a missing settings activity is caught, and it is logged rather than passed on.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.state.AppState;

public class AppInfoPageOpener implements AppState.PermissionResultListener {

    @Override
    public void onClick(AppState appState) {
        try {
            Context context = VelvivelApplication.appContext;
            String packageName = context.getPackageName();
            if (packageName != null) {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // NEW_TASK is needed because the application context, not an activity, starts the
                // intent. CLEAR_TASK makes the settings screen open in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The package-scheme URI tells the settings screen which app's details page to
                // show.
                intent.setData(Uri.fromParts("package", packageName, null));
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            LogUtil.logError("Util", "requestAppInfoPage", e);
        }
    }
}
