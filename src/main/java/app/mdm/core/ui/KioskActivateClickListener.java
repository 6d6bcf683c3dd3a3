/*
 * Button handler of the kiosk permissions dialog that closes the dialog and asks the main activity
 * to try activating the kiosk again.
 */
package app.mdm.core.ui;

import android.app.AlertDialog;
import android.view.View;

import com.velvivel.mdm.ui.MainActivity;

/** Closes the kiosk permissions dialog and tries the kiosk activation again. */
public class KioskActivateClickListener implements View.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog dialog;

    public KioskActivateClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it is already gone when the retry starts.
        dialog.dismiss();
        activity.activateKiosk();
    }
}
