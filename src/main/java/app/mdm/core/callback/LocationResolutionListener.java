package app.mdm.core.callback;

import com.google.android.gms.common.api.Status;

/**
 * Receives the location settings check's status when the user can fix the settings through the
 * resolution it carries.
 */
public interface LocationResolutionListener {
    void onResolutionRequired(Status status);
}
