/*
 * Cancel button of the kiosk permissions dialog. It only dismisses the dialog and does not call
 * into the activity, so the kiosk stays inactive.
 */
package app.mdm.core.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velvivel.mdm.ui.MainActivity;

/** Closes the kiosk permissions dialog without activating the kiosk. */
public class KioskCancelClickListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public KioskCancelClickListener(MainActivity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
