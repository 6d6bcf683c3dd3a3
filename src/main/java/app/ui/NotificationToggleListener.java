package app.ui;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.MdmUtil;

/**
 * Switching the notification access row on explains where to grant it, unless it is already
 * granted.
 */
public class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final AdminActivationActivity activity;

    public NotificationToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !MdmUtil.isNotificationAccessGranted(activity)) {
            AdminActivationActivity.showSpecialAccessDialog(activity, 3);
        }
    }
}
