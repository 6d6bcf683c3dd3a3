package app.ui;

import android.widget.CompoundButton;

import com.velvivel.mdm.ui.AdminActivationActivity;

import app.util.MdmUtil;

/**
 * Switching the battery optimisation row on explains where to turn it off, unless it is already
 * off.
 */
public class BatteryOptimisationToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final AdminActivationActivity activity;

    public BatteryOptimisationToggleListener(AdminActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked && !MdmUtil.isBatteryOptimizationIgnored(activity)) {
            AdminActivationActivity.showSpecialAccessDialog(activity, 4);
        }
    }
}
