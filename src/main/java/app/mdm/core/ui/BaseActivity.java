package app.mdm.core.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

    private android.app.ProgressDialog progressDialog;

    /** A progress dialog with the message; cancelable lets Back close it. */
    public void showProgress(String message, boolean cancelable) {
        hideProgress();
        progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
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
