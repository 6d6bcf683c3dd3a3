package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import app.util.MdmUtil;

/**
 * Switching the all-files access row on opens the all-files access setting of this app, unless it
 * is already granted.
 */
public class ExternalStorageToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final Activity activity;

    public ExternalStorageToggleListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !MdmUtil.hasAllFilesAccess()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
