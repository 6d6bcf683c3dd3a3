package app.ui;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.DeviceUtils;

/**
 * Switching the admin row on asks to activate the device admin, unless it is already active.
 */
public class AdminToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final AdminActivationActivity activity;

    public AdminToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !DeviceUtils.getInstance().isAdminActive(activity)) {
            AdminActivationActivity.activateAdministration(activity);
        }
    }
}
