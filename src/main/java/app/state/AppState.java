/*
 * Builds an AlertDialog from a Builder and tracks the dialog shown last in the static
 * activeDialog. show() sets activeDialog, and the dismiss listener clears it again. Buttons get
 * their listeners only once the dialog is on screen.
 */
package app.state;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * The agent's alert dialog: a content view with up to two buttons whose listeners decide
 * themselves whether the dialog closes. The dialog shown last is kept in activeDialog. Shown from
 * a non-Activity context it becomes an overlay window (needs the overlay permission).
 */
public class AppState {

    /** The dialog shown last, while it is up. */
    public static AlertDialog activeDialog;

    public final AlertDialog dialog;

    public interface PermissionResultListener {
        void onClick(AppState appState);
    }

    private AppState(Builder builder) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context)
                .setView(builder.contentView)
                .setCancelable(builder.cancelable);
        // A null listener here still gives a button that closes the dialog; bind swaps in the
        // supplied listener later.
        if (builder.positiveText != null) {
            dialogBuilder.setPositiveButton(builder.positiveText, null);
        }
        if (builder.negativeText != null) {
            dialogBuilder.setNegativeButton(builder.negativeText, null);
        }
        dialog = dialogBuilder.create();
        // unwrap looks past wrappers such as a themed context around an Activity, so that case
        // keeps the normal window type. Only a context with no Activity behind it, such as the
        // application context, gets the overlay type.
        if (!(unwrap(builder.context) instanceof Activity)) {
            Window window = dialog.getWindow();
            if (window != null) {
                // TYPE_APPLICATION_OVERLAY is used from O on, and TYPE_PHONE before it.
                window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE);
            }
        }
        // Buttons with a listener leave closing to it; without one they close the dialog.
        dialog.setOnShowListener(d -> {
            // This runs at show time because getButton returns null before the dialog is shown.
            // Setting the button's own click listener replaces AlertDialog's handler, which is why
            // the dialog then stays open unless the listener closes it.
            bind(DialogInterface.BUTTON_POSITIVE, builder.positiveListener);
            bind(DialogInterface.BUTTON_NEGATIVE, builder.negativeListener);
        });
        dialog.setOnDismissListener(d -> {
            // The identity check keeps a newer dialog in activeDialog when an older one closes
            // after it was replaced.
            if (activeDialog == dialog) {
                activeDialog = null;
            }
        });
    }

    private void bind(int which, PermissionResultListener listener) {
        Button button = dialog.getButton(which);
        if (button != null && listener != null) {
            button.setOnClickListener(v -> listener.onClick(this));
        }
    }

    private static Context unwrap(Context context) {
        // The loop stops at the first Activity, or at a context that is not a ContextWrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    public static boolean isShowing() {
        return activeDialog != null && activeDialog.isShowing();
    }

    public static void dismissActive() {
        // activeDialog is cleared here at once, without waiting for the dismiss listener.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    public void show() {
        dialog.show();
        // activeDialog is assigned after show(), so isShowing reports true only for a dialog that
        // was really shown.
        activeDialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        public View contentView;
        public boolean cancelable = true;
        public String positiveText;
        public PermissionResultListener positiveListener;
        public String negativeText;
        public PermissionResultListener negativeListener;
        public int alertType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            contentView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(String text, PermissionResultListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, PermissionResultListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** Which agent alert this is (the showAgentAlert type). */
        public Builder setAlertType(int alertType) {
            this.alertType = alertType;
            return this;
        }

        public AppState build() {
            return new AppState(this);
        }
    }
}
