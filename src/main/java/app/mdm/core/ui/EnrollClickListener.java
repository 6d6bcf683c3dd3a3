package app.mdm.core.ui;

import android.view.View;

import com.velvivel.mdm.ui.EnrollValidationActivity;
import com.velvivel.uem.androidtv.R;

import org.json.JSONObject;

import app.util.MdmUtil;

/**
 * The login button. In the Okta form it sends the user name; in the credentials form it refuses
 * an empty user name or password, and otherwise sends both as AUTHENTICATE (or AUTO_ENROLL).
 * The button stays disabled until a reply or a refused field enables it again.
 */
public class EnrollClickListener implements View.OnClickListener {
    private final EnrollValidationActivity activity;

    public EnrollClickListener(EnrollValidationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.enrollButton.setEnabled(false);
        if (activity.usernameFlow) {
            activity.loginForOkta();
            return;
        }
        FormUtil.clearInputError(activity.userInputLayout, activity.emailText);
        FormUtil.clearInputError(activity.passwordInputLayout, activity.passwordText);
        String user = activity.emailText.getText().toString().trim();
        String password = activity.passwordText.getText().toString();
        if (user.isEmpty()) {
            activity.userInputLayout.setError(activity.getString(R.string.enroll_empty_username));
            activity.enrollButton.setEnabled(true);
            return;
        }
        if (password.isEmpty()) {
            activity.passwordInputLayout.setError(activity.getString(R.string.enroll_empty_password));
            activity.enrollButton.setEnabled(true);
            return;
        }
        JSONObject enrollmentParams = new MdmUtil(activity).buildEnrollJsonParameter(activity.serverUrl, user, password, "");
        activity.sendAuthToServer(enrollmentParams);
    }
}
