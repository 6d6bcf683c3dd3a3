package app.ui;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.MdmUtil;

/**
 * Switching the overlay row on explains where to grant it, unless it is already granted or the row
 * is hidden because Wi-Fi cannot be changed (its switch is then checked without a grant).
 */
public class OverlayToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final AdminActivationActivity activity;

    public OverlayToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !MdmUtil.hasOverlayPermission(activity) && MdmUtil.canChangeWifiState(activity)) {
            AdminActivationActivity.showSpecialAccessDialog(activity, 1);
        }
    }
}
