/*
 * Kiosk-dialog handler that opens the install-unknown-apps setting for this app. The package: URI
 * narrows the page to this package instead of listing every app.
 */
package app.mdm.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.velvivel.mdm.ui.MainActivity;

/** Opens this app's install-unknown-apps setting from the kiosk permissions dialog (O+). */
public class UnknownSourcesClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public UnknownSourcesClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists from API 26, Android O.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
