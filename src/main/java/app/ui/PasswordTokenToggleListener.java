package app.ui;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.MdmUtil;

/**
 * Switching the password token row on creates and activates the token, unless it is already
 * active.
 */
public class PasswordTokenToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final AdminActivationActivity activity;

    public PasswordTokenToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !MdmUtil.isPasswordTokenActive(activity)) {
            AdminActivationActivity.activatePasswordToken(activity);
        }
    }
}
