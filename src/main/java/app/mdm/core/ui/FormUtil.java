package app.mdm.core.ui;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Helpers for the input forms of the enrolment screens.
 */
public final class FormUtil {

    private FormUtil() {
    }

    /** Removes the error shown under the field, once the user starts correcting it. */
    public static void clearInputError(TextInputLayout layout, EditText field) {
        layout.setError(null);
        layout.setErrorEnabled(false);
        field.setError(null);
    }
}
