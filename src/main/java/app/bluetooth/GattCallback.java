/*
 * Turns Bluetooth LE connection-state callbacks into status labels on the activity's paired-device
 * list. STATE_CONNECTED marks the device "Connected", and STATE_DISCONNECTED sets it back to
 * "Paired".
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.velvivel.mdm.bluetooth.BluetoothActivity;

import app.logging.LogUtil;

public class GattCallback extends BluetoothGattCallback {
    public final BluetoothActivity activity;

    public GattCallback(BluetoothActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        LogUtil.logDebug("BluetoothActivity", "onConnectionStateChange: LE connection " + "status : newstate ", status, newState);
        // The status argument is only logged. Any other new state, such as connecting or
        // disconnecting, leaves the list unchanged.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothActivity.updateDeviceStatus(activity, gatt.getDevice(), "Connected",
                    activity.pairedList, activity.pairedAdapter);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BluetoothActivity.updateDeviceStatus(activity, gatt.getDevice(), "Paired",
                    activity.pairedList, activity.pairedAdapter);
        }
    }
}
