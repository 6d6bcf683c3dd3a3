package app.mdm.core.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import com.velvivel.mdm.ui.MainActivity;

/**
 * Result of the high-accuracy settings check: the location card shows while the user can still
 * fix the settings, and hides when they already suffice or cannot be changed.
 */
public class LocationSettingsResultCallback implements ResultCallback<LocationSettingsResult> {

    private final MainActivity activity;

    public LocationSettingsResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult result) {
        activity.locationStatus = result.getStatus();
        boolean fixable = result.getStatus().getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        activity.locationEnforceLayout.setVisibility(fixable ? View.VISIBLE : View.GONE);
    }
}
