package app.mdm.core.ui;

import android.view.View;

import com.velvivel.mdm.ui.MainActivity;

import app.util.MdmUtil;

/** Asks for the draw-over-other-apps permission from the kiosk permissions dialog. */
public class OverlayPermissionClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public OverlayPermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MdmUtil.requestOverlayPermission(activity);
    }
}
