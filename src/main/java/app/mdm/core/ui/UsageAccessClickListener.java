package app.mdm.core.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.velvivel.mdm.ui.MainActivity;

/** Opens the usage-access settings from the kiosk permissions dialog. */
public class UsageAccessClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public UsageAccessClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
