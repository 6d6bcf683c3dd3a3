package app.mdm.core.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvivel.mdm.ui.EnrollValidationActivity;

/**
 * When the domain picker takes focus, the soft keyboard of the text fields is closed so that it
 * does not cover the picker.
 */
public class DomainFocusListener implements View.OnFocusChangeListener {
    private final EnrollValidationActivity activity;

    public DomainFocusListener(EnrollValidationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
