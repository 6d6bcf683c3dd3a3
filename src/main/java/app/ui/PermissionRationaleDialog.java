package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.velvivel.uem.androidtv.R;

/**
 * Explains why notification access is needed and lets the user open its settings or skip it.
 */
public class PermissionRationaleDialog extends AlertDialog {

    public PermissionRationaleDialog(Context context, Runnable onSkip, Runnable onOpenSettings) {
        super(context, R.style.Theme_AlertDialog);
        setTitle(R.string.notification_permission_alert_title);
        setMessage(context.getString(R.string.notification_access_rationale));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.skip), (dialog, which) -> onSkip.run());
        setButton(BUTTON_POSITIVE, context.getString(R.string.open_settings), (dialog, which) -> onOpenSettings.run());
    }
}
