package app.mdm.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/** Opens the usage-access settings from the kiosk permissions dialog and the permission list. */
public class UsageAccessClickListener implements View.OnClickListener {

    private final Activity activity;

    public UsageAccessClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
