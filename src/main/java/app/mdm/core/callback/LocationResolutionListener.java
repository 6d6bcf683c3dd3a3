package app.mdm.core.callback;

import com.google.android.gms.common.api.Status;

/**
 * Receives the resolvable status of a failed location settings check, to show the system dialog
 * that turns location on.
 */
public interface LocationResolutionListener {
    void onResolutionRequired(Status status);
}
