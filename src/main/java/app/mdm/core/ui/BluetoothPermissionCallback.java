/*
 * Records that the nearby-devices request has been answered and, when it is granted, applies the
 * stored restriction policy's Bluetooth setting to the device. Both outcomes write the same
 * preference flag, so the request counts as done whether it was granted or denied. Only a grant
 * goes on to load the policy.
 */
package app.mdm.core.ui;

import com.velvivel.mdm.ui.MainActivity;

import app.policy.BasePasscodePolicy;
import app.policy.RestrictionPolicy;
import app.util.ComplianceHolder;
import app.util.OverlayCallback;
import app.util.PreferenceStore;

/**
 * Result of the one-time nearby-devices request: it is noted as asked
 * (hasRequestedBluetoothPermisison), and once granted the restriction policy's allowBluetooth is
 * applied.
 */
public class BluetoothPermissionCallback implements OverlayCallback {

    private final PreferenceStore store;

    public BluetoothPermissionCallback(MainActivity activity, PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void onPermissionsGranted() {
        store.putBoolean("hasRequestedBluetoothPermisison", true);
        RestrictionPolicy policy = BasePasscodePolicy.loadPolicy(RestrictionPolicy.class,
                "com.velvivel.mdm.android.common", "com.velvivel.android.restriction");
        // A null policy leaves the Bluetooth state as it is.
        if (policy != null) {
            new ComplianceHolder().applyBluetoothState(policy.allowBluetooth);
        }
    }

    @Override
    public void onPermissionsDenied() {
        store.putBoolean("hasRequestedBluetoothPermisison", true);
    }
}
