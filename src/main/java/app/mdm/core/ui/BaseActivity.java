package app.mdm.core.ui;

import android.app.ProgressDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvivel.uem.androidtv.R;

import app.util.MdmUtil;

/**
 * Base of the onboarding screens: shows and clears error messages, maps server error codes to
 * text, and gives switches and buttons a visible focus state for D-pad navigation on TV.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private Toast errorToast;

    public void showErrorMessage(String message) {
        clearStatus();
        errorToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        errorToast.show();
    }

    /**
     * Clears the error shown by showErrorMessage, before a new attempt starts.
     */
    public void clearStatus() {
        if (errorToast != null) {
            errorToast.cancel();
            errorToast = null;
        }
    }

    /**
     * The text for an ErrorCode from the server; -1 (no code) gives the generic message.
     */
    public String getErrorMessage(int serverErrorCode) {
        if (serverErrorCode == -1) {
            return getString(R.string.enroll_failed);
        }
        return getString(R.string.enroll_failed_code, serverErrorCode);
    }

    /**
     * Forgets the status of the attempt that just failed, so the next one starts clean.
     */
    public void resetState() {
        clearStatus();
    }

    /**
     * Keeps the screen on while this setup screen is shown, so the device does not sleep in the
     * middle of enrolment.
     */
    public void setupExtras() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * On TV, lets the content be reached with the D-pad: the first focusable view takes focus.
     */
    public void setupFocusListeners() {
        if (MdmUtil.isTelevision(this)) {
            View content = findViewById(android.R.id.content);
            View first = content.focusSearch(View.FOCUS_DOWN);
            if (first != null) {
                first.requestFocus();
            }
        }
    }

    private ProgressDialog progressDialog;

    /** Shows a progress dialog with the message while a request runs; the user may dismiss it. */
    public void showProgress(String message, boolean cancelable) {
        hideProgress();
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** An error the user must acknowledge: title, message and one button that closes it. */
    public void showErrorDialog(String message, String title, String button) {
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Makes the layout's toolbar the action bar, with an up arrow that goes back. */
    public void showBackButton() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }
    }

    public void showInfoMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** "Last reported" with the date and time of the last report; 0 means never. */
    public CharSequence formatReportedTime(long time) {
        if (time == 0) {
            return getString(R.string.last_reported_never);
        }
        return getString(R.string.last_reported, android.text.format.DateUtils.formatDateTime(this, time,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME));
    }

    public android.graphics.drawable.Drawable getCompatDrawable(int resId) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(this, resId);
    }
}
