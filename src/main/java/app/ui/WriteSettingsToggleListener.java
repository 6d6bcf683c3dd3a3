package app.ui;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.MdmUtil;

/**
 * Switching the write settings row on explains where to grant it, unless it is already granted.
 */
public class WriteSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final AdminActivationActivity activity;

    public WriteSettingsToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !MdmUtil.canWriteSettings(activity)) {
            AdminActivationActivity.showSpecialAccessDialog(activity, 2);
        }
    }
}
