/*
 * Runs a Bluetooth settings screen that lets the user switch the adapter on and off, control
 * discoverability, list paired and discovered devices, and pair, unpair or connect them. Two
 * ArrayLists back the paired and available sections through DeviceListAdapter instances:
 * refreshDevices rebuilds them and starts discovery, and bluetoothReceiver applies each system
 * broadcast (device found, bond change, ACL link up or down, scan mode, adapter state) to them by
 * matching addresses. Non-audio LE devices are connected over GATT and audio devices through an
 * A2DP profile proxy, with each list item holding a status string such as "Paired",
 * "Connecting..." or "Connected". When discovery refuses to start, the screen moves through a
 * permission request, a location-settings resolution and a denial dialog, tracked by the location
 * fields. The Bluetooth receiver is registered from onResume to onPause and the location receiver
 * from onCreate to onDestroy.
 */
package com.velvivel.mdm.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.common.api.Status;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.uem.androidtv.R;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.DeviceItem;
import app.bluetooth.DeviceListAdapter;
import app.bluetooth.GattCallback;
import app.location.LocationUtil;
import app.logging.LogUtil;
import app.state.AppState;
import app.util.AfwUtil;
import app.util.FeatureFlags;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import core.device.ConnectivityUtils;
import core.platform.common.util.DeviceCapabilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("MissingPermission")
public class BluetoothActivity extends AppCompatActivity {
    /**
     * The bluetooth toggle's listener enables or disables the adapter, so any setChecked call that
     * changes its state also runs that whole path.
     */
    public SwitchCompat bluetoothToggle, discoverableToggle;

    public LinearLayout pairedLayout, availableLayout, refreshLayout, discoverableLayout;

    /**
     * Entries are matched to devices by address; pairedList statuses are "Paired", "Connecting..."
     * or "Connected", while availableList statuses are null or "Pairing...".
     */
    public ArrayList<DeviceItem> pairedList, availableList;
    public DeviceListAdapter pairedAdapter, availableAdapter;

    public ImageButton refreshButton;

    /**
     * The default adapter, which is null on a device without Bluetooth.
     */
    public BluetoothAdapter adapter;

    /**
     * Set when discovery fails to start; from then on onResume refreshes only when location is on
     * and the permission is held, so returning from a prompt does not retrigger the prompt.
     */
    public boolean locationRequested;
    /**
     * Set on the first permission request, so a later refusal without rationale shows the denial
     * dialog instead of asking again.
     */
    public boolean locationPermissionAsked;

    public BluetoothGattCallback gattCallback;

    public BroadcastReceiver locationReceiver;
    /**
     * Status of a location resolution currently shown; while non-null checkLocationSettings
     * returns early, and onActivityResult clears it.
     */
    public Status locationStatus;
    /**
     * Latest location-denied dialog; dismissed in onPause and when the GPS provider turns on.
     */
    public AppState pendingDialog;

    /**
     * Applies system Bluetooth broadcasts to the two lists. All broadcasts except the
     * adapter-state sync are ignored while the adapter is off, and any exception, such as a
     * missing device extra, ends the handling silently.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && BluetoothActivity.this.adapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
                    // setChecked fires the toggle listener, so a system-side state change also
                    // runs enable() or disable() and the layout updates there. With the adapter
                    // already in the new state, that call has no further effect. While the adapter
                    // is still turning on the toggle is left alone, so disable() cannot abort it.
                    BluetoothActivity.this.bluetoothToggle.setChecked(BluetoothActivity.this.adapter.isEnabled());
                }
                if (BluetoothActivity.this.adapter.isEnabled()) {
                    BluetoothDevice updatedDevice, device, disconnectedDevice;

                    // The case labels are the string values of the same constants registered in
                    // registerDeviceReceiver.
                    switch (action) {

                        case "android.bluetooth.device.action.BOND_STATE_CHANGED" :
                            updatedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            Log.d("BluetoothActivity", "onReceive: bond state : " + updatedDevice.getBondState());

                            // A completed bond moves the device from the available list to the
                            // paired list; refreshDevices below then clears and rebuilds both
                            // lists from system state.
                            if (updatedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                                // paired
                                if (containsAddress(BluetoothActivity.this.availableList, updatedDevice.getAddress())) {

                                    removeDeviceFromList(BluetoothActivity.this, BluetoothActivity.this.availableList, updatedDevice);

                                    BluetoothActivity.this.availableAdapter.notifyDataSetChanged();
                                }

                                if (!containsAddress(BluetoothActivity.this.pairedList, updatedDevice.getAddress())) {
                                    DeviceItem device_availableList = new DeviceItem(updatedDevice.getName(), updatedDevice.getAddress(), "Paired");
                                    pairedList.add(device_availableList);
                                    pairedAdapter.notifyDataSetChanged();
                                }

                                // connect the newly paired device if no device is connected yet
                                new Handler().postDelayed(() -> connectIfNoneConnected(updatedDevice), 1000);
                                // Runs before the delayed connect check, which one second later
                                // reads the statuses that this rebuild and its connectDevice(null)
                                // call have set.
                                refreshDevices();

                            } else if (updatedDevice.getBondState() == BluetoothDevice.BOND_NONE) {

                                // Unbonding drops the paired entry and clears any "Pairing..."
                                // status left on the device in the available list, which also
                                // covers a failed pairing attempt.
                                removeDeviceFromList(BluetoothActivity.this, BluetoothActivity.this.pairedList, updatedDevice);

                                BluetoothActivity.this.pairedAdapter.notifyDataSetChanged();
                                updateDeviceStatus(BluetoothActivity.this, updatedDevice, null, availableList, availableAdapter);

                                refreshDevices();

                                Toast.makeText(BluetoothActivity.this, "Please wait..", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "android.bluetooth.adapter.action.SCAN_MODE_CHANGED":
                            // Keeps the discoverable toggle in step with the adapter's scan mode.
                            BluetoothActivity.this.updateDiscoverability();
                            break;
                        case "android.bluetooth.device.action.ACL_CONNECTED":
                            Log.d("BluetoothActivity", "onReceive: device connected, ACL_CONNECTED");
                            updatedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            // An ACL link marks the device "Connected" in the paired list only; a
                            // device that is not in that list is left as it is.
                            updateDeviceStatus(BluetoothActivity.this, updatedDevice, "Connected", BluetoothActivity.this.pairedList, BluetoothActivity.this.pairedAdapter);

                            break;
                        case "android.bluetooth.device.action.ACL_DISCONNECTED":
                            Log.d("BluetoothActivity", "onReceive: device disconnected, ACL_DISCONNECTED");
                            disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // A dropped link returns the paired entry to "Paired" and clears the
                            // status of the available entry.
                            updateDeviceStatus(BluetoothActivity.this, disconnectedDevice, "Paired", BluetoothActivity.this.pairedList, BluetoothActivity.this.pairedAdapter);
                            updateDeviceStatus(BluetoothActivity.this, disconnectedDevice, null, BluetoothActivity.this.availableList, BluetoothActivity.this.availableAdapter);
                            // For LE devices a refresh follows, so that connectDevice(null)
                            // re-reads which LE devices still hold a GATT connection.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && disconnectedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                refreshDevices();
                            }
                            break;

                        case "android.bluetooth.device.action.FOUND":
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Bonded devices are kept out of the available list because they are shown under paired.
                            if (!containsAddress(BluetoothActivity.this.availableList, device.getAddress()) && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                String deviceName = device.getName();
                                Log.d("BluetoothActivity", "availableList name & address is : " + deviceName + "/" + device.getAddress());
                                // Unnamed devices are listed under their address.
                                if (deviceName == null) {
                                    deviceName = device.getAddress();
                                }
                                DeviceItem device_availableList = new DeviceItem(deviceName, device.getAddress(), null);
                                BluetoothActivity.this.availableList.add(device_availableList);
                                BluetoothActivity.this.availableAdapter.notifyDataSetChanged();
                            }
                            break;
                        case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                            // Found devices are added one by one as they arrive, so finishing
                            // discovery only redraws the list.
                            BluetoothActivity.this.availableAdapter.notifyDataSetChanged();
                            break;
                        case "android.bluetooth.device.action.PAIRING_REQUEST":
                            // Sets isOnBluetoothActivity to true, as the item clicks and the
                            // discoverable toggle do; onResume and onStop reset it to false.
                            PreferenceStore.getInstance(BluetoothActivity.this).putBoolean("isOnBluetoothActivity", true);
                            Log.d("BluetoothActivity", "enable com.android.settings");
                            break;
                    }

                    // Any broadcast handled while the adapter is on makes the available section
                    // visible.
                    BluetoothActivity.this.availableLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception exception) {
            }
        }

        // Connects the given device only when no pairedList entry is "Connected". It runs from the
        // handler posted after a bond completes, one second after that broadcast.
        public void connectIfNoneConnected(BluetoothDevice device) {
            boolean device_connected = false;
            //check if any device is connected
            for (int i = 0; i < pairedList.size(); i++) {
                if (pairedList.get(i).status.equals("Connected")) {
                    device_connected = true;
                }
            }

            if (!device_connected) {
                connectDevice(device);
            }
        }
    };

    /**
     * Removes entries whose address equals the device's address; callers notify the list adapter
     * afterwards themselves.
     */
    public static void removeDeviceFromList(BluetoothActivity bluetoothActivity, ArrayList<DeviceItem> list, BluetoothDevice device) {

        String address = device.getAddress();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).address.equals(address)) {
                list.remove(list.get(i));
            }
        }
    }

    /**
     * runOnUiThread runs the update at once when called on the main thread and posts it otherwise,
     * so the list and its adapter change only on the main thread.
     */
    public static void updateDeviceStatus(BluetoothActivity bluetoothActivity, BluetoothDevice device, String status, ArrayList<DeviceItem> list, DeviceListAdapter adapter) {

        bluetoothActivity.runOnUiThread(() -> setDeviceStatus(device, list, status, adapter));
    }

    /**
     * Sets the status on every entry with the device's address, then redraws; a null status clears
     * it. The adapter is notified even when no entry matched.
     */
    public static void setDeviceStatus(BluetoothDevice device, ArrayList<DeviceItem> list, String status, DeviceListAdapter adapter) {
        String add = device.getAddress();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).address.equals(add)) {
                list.get(i).status = status;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Instance form of updateDeviceStatus, used where the activity is implicit.
     */
    public final void updateStatusOnUi(BluetoothDevice device, String status, ArrayList<DeviceItem> list, DeviceListAdapter adapter) {
        runOnUiThread(() -> setDeviceStatus(device, list, status, adapter));
    }

    /**
     * Asks the user to turn location on when the provider is off, because a refused discovery
     * start is treated as missing location access. It returns early when the provider is already
     * on or when a resolution is already showing.
     */
    public final void checkLocationSettings(Context context) {
        if (LocationUtil.isLocationProviderEnabled(context))
            return;

        boolean requestLocation = false;

        if (locationStatus != null) {
            return;
        }

        // Without Play services requestLocation stays false, and the denial dialog is shown
        // instead.
        if (!LocationUtil.isPlayServicesAvailable(getApplicationContext())) {
            requestLocation = false;
        } else if (DeviceCapabilities.isKnoxSupported() ||
                ConnectivityUtils.isLgDevice() ||
                ConnectivityUtils.isKyoceraDevice()) {

            // On devices matched by the three vendor checks, the allowGps preference decides,
            // defaulting to true when unset.
            requestLocation = PreferenceStore.getInstance().getBoolean("allowGps", true);
        } else {
            requestLocation = true;
        }

        // When this app is device or profile owner on API 24 and above, its own
        // DISALLOW_SHARE_LOCATION restriction cancels the request and leads to the denial dialog.
        if (requestLocation && AfwUtil.isDeviceOrProfileOwner(getApplicationContext())) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminName = new ComponentName(getApplicationContext(), VelvivelDeviceAdminReceiver.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                requestLocation = !devicePolicyManager.getUserRestrictions(adminName).getBoolean(UserManager.DISALLOW_SHARE_LOCATION);
        }

        if (requestLocation) {
            // The callback stores the status before it starts the resolution, so overlapping calls
            // return early until onActivityResult with request code 1 clears it.
            LocationUtil.checkLocationSettings(getApplicationContext(), status -> {
                BluetoothActivity.this.locationStatus = status;
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            });
        } else {
            // Reached when location may not be requested, so the user is told why discovery cannot
            // run.
            showLocationDeniedDialog();
        }
    }

    /**
     * Returns true when a stored address contains deviceAddress; for full addresses in the same
     * format this amounts to an exact match. Any exception during the scan, such as a null stored
     * address, ends it with false.
     */
    public boolean containsAddress(ArrayList<DeviceItem> list, String deviceAddress) {
        try {
            Log.e("BluetoothActivity", "isAvailable");
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).address.contains(deviceAddress)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Syncs the screen to the adapter on resume. When the adapter is on, checking the toggle fires
     * its listener, which updates discoverability and refreshes the lists; when it is off, only
     * the sections are hidden and the toggle is left unchanged.
     */
    public void refreshToggleState() {
        try {
            if (this.adapter.isEnabled()) {
                LogUtil.logDebug("BluetoothActivity", "Bluetooth is Enabled");
                if (!this.bluetoothToggle.isChecked())
                    this.bluetoothToggle.setChecked(true);

            } else {

                LogUtil.logDebug("BluetoothActivity", "Bluetooth is not Enabled");

                this.discoverableLayout.setVisibility(View.GONE);
                this.pairedLayout.setVisibility(View.GONE);
                this.availableLayout.setVisibility(View.GONE);
                this.refreshLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors the scan mode onto the discoverable toggle. Before each flip it sets
     * isVisibilityAutomaticallyOn to true, so that onDiscoverableToggled treats the change as
     * automatic and sends no discoverability request. Nothing happens while the adapter is off.
     */
    public void updateDiscoverability() {

        try {
            if (BluetoothActivity.this.adapter.isEnabled()) {
                if (adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

                    LogUtil.logDebug("BluetoothActivity", "always discoverable");

                    if (!discoverableToggle.isChecked()) {
                        new PreferenceStore(getApplicationContext()).putBoolean("isVisibilityAutomaticallyOn", true);
                        discoverableToggle.setChecked(true);
                    }

                } else if (discoverableToggle.isChecked()) {
                    new PreferenceStore(getApplicationContext()).putBoolean("isVisibilityAutomaticallyOn", true);
                    discoverableToggle.setChecked(false);
                }
                discoverableLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogUtil.logError("BluetoothActivity", "isDiscoverable: ", e);
        }
    }

    /**
     * Handles both user and programmatic changes of the discoverable toggle, keyed on the
     * isVisibilityAutomaticallyOn flag. With the flag false, switching on requests 120 seconds and
     * switching off requests 1 second; a change made by updateDiscoverability finds the flag true,
     * skips both requests and resets the flag to false.
     */
    public void onDiscoverableToggled(CompoundButton listener, boolean value) {
        try {
            new PreferenceStore(getApplicationContext()).putBoolean("isOnBluetoothActivity", true);
            LogUtil.logDebug("BluetoothActivity", "enable com.android.settings");

            if (value) {
                SharedPreferences devicePrefs = null, userPrefs = null;
                Context context = getApplicationContext();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    devicePrefs = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
                }
                if (!MdmUtil.isUserLocked(context))
                    userPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Reads device-protected storage when FeatureFlags marks the key as
                // device-protected and that storage exists (API 24 and above), otherwise user
                // storage if it is unlocked. When neither can be read the flag counts as false, so
                // a request is sent.
                boolean isSetDiscoverableDisabled = FeatureFlags.isDeviceProtectedKey("isVisibilityAutomaticallyOn") && devicePrefs != null ?
                        !devicePrefs.getBoolean("isVisibilityAutomaticallyOn", false) : userPrefs != null ?
                        !userPrefs.getBoolean("isVisibilityAutomaticallyOn", false) : true;

                if (isSetDiscoverableDisabled) {
                    // A 120-second discoverable window when the user switches visibility on.
                    requestDiscoverable(120);
                    return;
                }
            }

            // Reached when switching off, or when switching on with the flag set; the flag is read
            // again in the same way.
            SharedPreferences devicePrefs = null, userPrefs = null;
            Context context = getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                devicePrefs = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
            }
            if (!MdmUtil.isUserLocked(context))
                userPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean isSetDiscoverableDisabled = FeatureFlags.isDeviceProtectedKey("isVisibilityAutomaticallyOn") && devicePrefs != null ?
                    !devicePrefs.getBoolean("isVisibilityAutomaticallyOn", false) : userPrefs != null ?
                    !userPrefs.getBoolean("isVisibilityAutomaticallyOn", false) : true;

            // With the flag false, this point is reached only when switching off, and a one-second
            // window lets discoverability lapse almost at once.
            if (isSetDiscoverableDisabled) {
                requestDiscoverable(1);
                return;
            }

            LogUtil.logDebug("BluetoothActivity", "press one more time to disable discoverability");
            // Clears the one-shot flag so that the next user change sends a request again.
            new PreferenceStore(getApplicationContext()).putBoolean("isVisibilityAutomaticallyOn", false);
        } catch (Exception e) {

        }
    }

    /**
     * Connects a bonded device or pairs it again, and does nothing for an entry already
     * "Connected"; exceptions, such as a malformed address, end the click silently.
     */
    public void onPairedItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {

            if (!pairedList.get(position).status.equals("Connected")) {
                BluetoothDevice deviceToConnect = BluetoothActivity.this.adapter.getRemoteDevice(pairedList.get(position).address);
                LogUtil.logDebug("BluetoothActivity", "setOnItemClickListener enable com.android.settings");
                Log.d("BluetoothActivity", "onItemClick: Trying to connect to device");

                // The bond state is read from the system rather than from the list entry, which
                // can be out of date.
                if (deviceToConnect.getBondState() == BluetoothDevice.BOND_BONDED) {
                    LogUtil.logDebug("BluetoothActivity", "onItemClick: device already paired, connecting");
                    connectDevice(deviceToConnect);
                } else {
                    LogUtil.logDebug("BluetoothActivity", "onItemClick: device not paired, pairing now");
                    pairDevice(deviceToConnect);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows "Pairing..." at once; the outcome arrives as BOND_STATE_CHANGED, which moves the
     * device to paired on success or clears the status on BOND_NONE.
     */
    public void onAvailableItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {

            BluetoothDevice deviceToConnect = BluetoothActivity.this.adapter.getRemoteDevice(availableList.get(position).address);
            updateStatusOnUi(deviceToConnect, "Pairing...", availableList, availableAdapter);

            new PreferenceStore(getApplicationContext()).putBoolean("isOnBluetoothActivity", true);
            LogUtil.logDebug("BluetoothActivity", "onItemClick enable com.android.settings");

            pairDevice(deviceToConnect);
        } catch (Exception e) {

        }
    }

    /**
     * The name and device are read before the try, so an invalid address throws out of this
     * handler. The unpair result arrives later as a BOND_NONE broadcast. The long press is
     * consumed, so the item click (connect or pair) does not follow it.
     */
    public boolean onPairedItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String name = pairedList.get(position).name;
        final BluetoothDevice deviceToUnpair = BluetoothActivity.this.adapter.getRemoteDevice(pairedList.get(position).address);
        try {
            View unpair_bluetooth_alert = LayoutInflater.from(BluetoothActivity.this).inflate(R.layout.unpair_bluetooth_alert, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothActivity.this);
            builder.setView(unpair_bluetooth_alert);
            ((TextView) unpair_bluetooth_alert.findViewById(R.id.bMessage)).setText("Do you want to unpair bluetooth device " + name);

            builder.setCancelable(true).setPositiveButton("OK", (dialog, which) -> {
                BluetoothActivity.this.unpairDevice(deviceToUnpair);
                dialog.dismiss();
            }).setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Opens the system discoverability prompt, with the duration in seconds; the resulting mode
     * change comes back through SCAN_MODE_CHANGED, and failures are ignored.
     */
    public void requestDiscoverable(int duration) {
        try {
            LogUtil.logDebug("BluetoothActivity", "onDiscoverable");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Stops discovery before bonding, and refreshDevices later starts it again. createBond is
     * called by reflection; the result arrives as a bond-state broadcast, and any failure is only
     * logged.
     */
    public final void pairDevice(BluetoothDevice device) {
        try {

            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }


            Method method = device.getClass().getMethod("createBond");
            method.invoke(device);

        } catch (Exception exception) {
            LogUtil.logDebug("BluetoothActivity", "pairDevice Exception");
        }
    }

    /**
     * With a device, non-audio LE devices connect over GATT, other non-audio devices get no
     * action, and audio/video devices are marked "Connecting..." and connected through an A2DP
     * proxy. With null, it marks bonded LE devices that hold a GATT connection, and bonded audio
     * devices that A2DP reports connected, as "Connected". The null mode needs bondedDevices,
     * which refreshDevices sets before calling it.
     */
    public void connectDevice(BluetoothDevice device) {

        if (device != null && device.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.AUDIO_VIDEO) {

            // non-audio LE devices are connected over GATT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MdmUtil.hasBleFeature() && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                LogUtil.logDebug("BluetoothActivity", "processConnection: Connecting to LE device");
                runOnUiThread(() -> BluetoothActivity.setDeviceStatus(device, BluetoothActivity.this.pairedList, "Connecting...", BluetoothActivity.this.pairedAdapter));
                // autoConnect false makes this a direct connection attempt; results go to
                // gattCallback, which exists only under these same API and BLE checks.
                device.connectGatt(this, false, gattCallback);
            }
        } else {

            // for classic bluetooth
            if (device != null) {
                final BluetoothDevice deviceClassic = device;
                runOnUiThread(() -> BluetoothActivity.setDeviceStatus(deviceClassic, BluetoothActivity.this.pairedList, "Connecting...", BluetoothActivity.this.pairedAdapter));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MdmUtil.hasBleFeature()) {

                // for Ble
                final BluetoothManager bluetoothManager = (BluetoothManager) BluetoothActivity.this.getSystemService(BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {

                    // Devices with an open GATT connection, used only to match the bonded LE
                    // devices below.
                    List<BluetoothDevice> connectedBluetoothList =
                            bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

                    for (BluetoothDevice bluetoothDevice : bondedDevices) {
                        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            if (connectedBluetoothList.contains(bluetoothDevice)) {

                                LogUtil.logDebug("BluetoothActivity", "processConnection: LE device connected");
                                runOnUiThread(() -> BluetoothActivity.setDeviceStatus(bluetoothDevice, BluetoothActivity.this.pairedList, "Connected", BluetoothActivity.this.pairedAdapter));
                            }
                        }
                    }
                }
            }
            // The proxy arrives later in onServiceConnected and is closed there in both branches.
            adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    BluetoothA2dp a2dpProxy = (BluetoothA2dp)proxy;

                    if (device != null) {
                        try {
                            // A2DP connect is called by reflection; on failure it is logged and
                            // the proxy is still closed.
                            Method connect = a2dpProxy.getClass().getMethod("connect", new Class[]{BluetoothDevice.class});
                            connect.invoke(a2dpProxy, new Object[]{device});
                        } catch (Exception e) {
                            LogUtil.logDebug("BluetoothActivity", "onServiceConnected: cannot connect to bluetooth device");
                            Log.e("BluetoothActivity", "onServiceConnected: ", e);
                        }
                        BluetoothActivity.this.adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);

                        // Three seconds later the lists are rebuilt, so the "Connecting..." entry
                        // is replaced by whatever state is read at that time.
                        new Handler().postDelayed(() -> BluetoothActivity.this.refreshDevices(), 3000);
                    } else {
                        for (BluetoothDevice bondedDevice : BluetoothActivity.this.bondedDevices) {
                            // Only audio/video devices whose A2DP connection state is connected
                            // are marked.
                            if (bondedDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO &&
                                    a2dpProxy.getConnectionState(bondedDevice) == BluetoothProfile.STATE_CONNECTED) {

                                BluetoothActivity.updateDeviceStatus(BluetoothActivity.this, bondedDevice, "Connected", BluetoothActivity.this.pairedList, BluetoothActivity.this.pairedAdapter);

                                LogUtil.logDebug("BluetoothActivity", "onServiceConnected: PROCESS_CONNECTION changing device status to connected");
                            }
                        }
                        BluetoothActivity.this.adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
                    }
                }

                public void onServiceDisconnected(int profile) {
                    LogUtil.logDebug("BluetoothActivity", "onServiceDisconnected: A2dp service disconnected");
                }
            }, BluetoothProfile.A2DP);
        }
    }

    /**
     * Rebuilds both lists and restarts discovery, and only does so while the adapter is on. The
     * available list then refills through FOUND broadcasts, and the paired list refills at once
     * from the bonded set.
     */
    public void refreshDevices() {
        try {
            if (this.adapter.isEnabled()) {
                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
                refreshLayout.setVisibility(View.VISIBLE);

                availableList.clear();
                availableAdapter.notifyDataSetChanged();
                // Cleared without a redraw; the notify after the rebuild below covers it.
                pairedList.clear();

                if (adapter.isDiscovering())
                    adapter.cancelDiscovery();
                // A false return is treated as missing location access. For example, on API 24
                // with the permission granted but location off, checkLocationSettings asks to turn
                // it on, and RESULT_OK in onActivityResult calls this method again.
                if (adapter.startDiscovery()) {
                    refreshButton.startAnimation(rotation);
                } else {
                    locationRequested = true;
                    // Only for API levels above 23; on older versions a refused start just sets
                    // locationRequested.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            checkLocationSettings(getApplicationContext());
                        } else if (!locationPermissionAsked || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // Request code 1 here is answered in onRequestPermissionsResult,
                            // separately from the code 1 used for location resolution in
                            // onActivityResult. The rationale check is false until the user has
                            // been asked once, so the first refusal always asks.
                            locationPermissionAsked = true;
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1);
                        } else {
                            showLocationDeniedDialog();
                        }
                    }
                }
                // Kept in the field for connectDevice(null) below and for its A2DP callback.
                bondedDevices = adapter.getBondedDevices();
                for (BluetoothDevice device : bondedDevices) {
                    DeviceItem pairedDevice = new DeviceItem(device.getName(), device.getAddress(), "Paired");
                    Log.d("BluetoothActivity", "name & address is : " + device.getName() + "/" + device.getAddress());
                    // Each bonded address is added once.
                    if (!containsAddress(pairedList, device.getAddress())) {
                        pairedList.add(pairedDevice);
                    }
                }
                // Redraws after the rebuild; connectDevice(null) then upgrades entries that are
                // already connected.
                pairedAdapter.notifyDataSetChanged();
                // Connect devices if not connected
                connectDevice(null);
                pairedLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    public Set<BluetoothDevice> bondedDevices;

    /**
     * Registered in onResume and removed in onPause; the pairing-request action is added only from
     * API 19 on.
     */
    public void registerDeviceReceiver() {
        IntentFilter intentFil = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFil.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFil.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            intentFil.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFil.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFil.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFil.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFil.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(bluetoothReceiver, intentFil);
    }

    /**
     * Builds the dialog with AppState.Builder over a themed application context. Each call
     * replaces pendingDialog, so only the latest dialog can be dismissed from onPause or the
     * location receiver.
     */
    public final void showLocationDeniedDialog() {
        @SuppressLint("InflateParams") View appDialog = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_generic_msg, null);
        TextView dialogTitle = appDialog.findViewById(R.id.pTitle);
        TextView dialogMsg = appDialog.findViewById(R.id.pMessage);
        dialogMsg.setTypeface(null, Typeface.NORMAL);

        AppState.Builder builder = new AppState.Builder(new ContextThemeWrapper(getApplicationContext(),
                R.style.Theme_AlertDialog));
        builder.contentView = appDialog;
        builder.cancelable = true;
        dialogTitle.setText(R.string.location_denied_title);
        dialogMsg.setText(R.string.location_denied_msg);
        builder.positiveText = "OK";
        builder.positiveListener = AppState::dismiss;
        pendingDialog = builder.build();
        pendingDialog.show();
    }

    /**
     * removeBond is called by reflection and any failure is ignored; the result arrives as a
     * BOND_NONE broadcast.
     */
    public final void unpairDevice(BluetoothDevice device) {
        try {
            LogUtil.logDebug("BluetoothActivity", "unpairDevice");
            Method method = device.getClass().getMethod("removeBond");
            method.invoke(device);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 here is the location resolution started in checkLocationSettings.
        if (requestCode == 1) {
            // Cleared first so that a later checkLocationSettings can start another resolution.
            locationStatus = null;
            // A cancel with location still off shows the denial dialog, and OK retries discovery;
            // any other result code does nothing.
            if (resultCode == RESULT_CANCELED && !LocationUtil.isLocationProviderEnabled(getApplicationContext())) {
                showLocationDeniedDialog();
            } else if (resultCode == RESULT_OK) {
                refreshDevices();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth);

        bluetoothToggle = (SwitchCompat) findViewById(R.id.toggle_bluetooth);
        discoverableToggle = (SwitchCompat) findViewById(R.id.toggle_discoverable);

        pairedLayout = (LinearLayout) findViewById(R.id.paired_layout);
        availableLayout = (LinearLayout) findViewById(R.id.availableLayout);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        discoverableLayout = (LinearLayout) findViewById(R.id.discoverable_layout);

        refreshButton = (ImageButton) findViewById(R.id.refresh);

        ListView pairedListView = (ListView) this.findViewById(R.id.bluetooth_paired_list);
        pairedList = new ArrayList();
        pairedAdapter = new DeviceListAdapter(BluetoothActivity.this, R.layout.single_row_bluetooth, pairedList);
        pairedListView.setAdapter(pairedAdapter);

        ListView availableListView = (ListView) this.findViewById(R.id.bluetooth_available_list);
        availableList = new ArrayList();
        availableAdapter = new DeviceListAdapter(BluetoothActivity.this, R.layout.single_row_bluetooth, availableList);
        availableListView.setAdapter(availableAdapter);

        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the screen shows a message and finishes.
        if (adapter == null) {
            Toast.makeText(BluetoothActivity.this, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Created only where connectDevice can reach connectGatt, under the same API and BLE
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MdmUtil.hasBleFeature()) {
            gattCallback = new GattCallback(this);
        }

        bluetoothToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked) {
                    LogUtil.logDebug("BluetoothActivity", "bluetooth ON");
                    BluetoothActivity.this.adapter.enable();
                    // Waits up to about two seconds for the adapter: the deadline is now plus 2000
                    // ms and the loop sleeps 1000 ms per pass. If the adapter is still off at 0
                    // and at 1000 ms, the loop ends at 2000 ms and the steps below run whatever
                    // the state.
                    for (long timer = System.currentTimeMillis() + 2000; System.currentTimeMillis() < timer && !BluetoothActivity.this.adapter.isEnabled(); ) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {

                            Log.e("BluetoothActivity", "onCheckedChanged: ", ex);
                        }
                    }
                    updateDiscoverability();
                    refreshDevices();
                } else {
                    LogUtil.logDebug("BluetoothActivity", "bluetooth OFF");
                    // The sections are hidden right away rather than on the later state broadcast.
                    BluetoothActivity.this.adapter.disable();

                    BluetoothActivity.this.discoverableLayout.setVisibility(View.GONE);
                    BluetoothActivity.this.pairedLayout.setVisibility(View.GONE);
                    BluetoothActivity.this.availableLayout.setVisibility(View.GONE);
                    BluetoothActivity.this.refreshLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {

            }
        });

        discoverableToggle.setOnCheckedChangeListener((compoundButton, b) -> {

            onDiscoverableToggled(compoundButton, b);
        });

        pairedListView.setOnItemClickListener((adapterView, view, i, l) -> {
            onPairedItemClick(adapterView, view, i, l);
        });

        availableListView.setOnItemClickListener((adapterView, view, i, l) -> {
            onAvailableItemClick(adapterView, view, i, l);
        });

        pairedListView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            return onPairedItemLongClick(adapterView, view, i, l);
        });

        // Dismisses the pending denial dialog once the GPS provider is on; registered here and
        // unregistered in onDestroy.
        locationReceiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (pendingDialog != null)
                        pendingDialog.dismiss();
                }
            }
        };
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(locationReceiver);
    }

    @Override
    public void onPause() {

        super.onPause();

        try {
            // Registration happens in onResume; if it did not run, unregisterReceiver throws and
            // the exception is only logged.
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            LogUtil.logError("BluetoothActivity", "Exception in unregisterReceiver", e);
        }
        // Keeps the denial dialog from outliving the visible screen.
        if (pendingDialog != null)
            pendingDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showLocationDeniedDialog();
            } else {
                // Once the permission is granted, the next step is asking for location to be
                // turned on.
                checkLocationSettings(getApplicationContext());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Resets isOnBluetoothActivity, which the clicks, toggles and pairing requests set to
            // true.
            new PreferenceStore(getApplicationContext()).putBoolean("isOnBluetoothActivity", false);
            refreshToggleState();
            updateDiscoverability();
            // Registered after the toggles are synced, so broadcasts then update a screen that
            // matches the adapter.
            registerDeviceReceiver();
            // After a location prompt, the lists refresh only when location is on and the
            // permission is held; otherwise every resume refreshes.
            if (locationRequested) {
                if (LocationUtil.isLocationProviderEnabled(getApplicationContext()) && MdmUtil.hasLocationPermission())
                    refreshDevices();
            } else {
                refreshDevices();
            }
        } catch (Exception e) {

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        // Stops any discovery still running once the screen is no longer visible, and resets the
        // flag.
        super.onStop();
        try {
            Log.d("BluetoothActivity", "onStop");
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            Log.d("BluetoothActivity", "disable com.android.settings");
            new PreferenceStore(getApplicationContext()).putBoolean("isOnBluetoothActivity", false);
        } catch (Exception e) {

        }
    }

    /**
     * The View parameter fits the signature used by XML onClick handlers; the view itself is not
     * used.
     */
    public void refreshNetworks(View v) {
        refreshDevices();
    }
}
