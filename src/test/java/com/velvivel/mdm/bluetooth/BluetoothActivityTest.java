/*
 * Drives BluetoothActivity on Robolectric's Bluetooth, location and permission shadows. Each test
 * builds the activity, then plays the system's part by changing shadow state and sending the
 * matching broadcast, and reads the result back as list rows or dialog text. setUp runs before
 * every test: it grants the Bluetooth and fine-location permissions, turns the adapter on and
 * bonds one headset. Broadcasts, clicks and touches are followed by idling the main looper,
 * because the activity's receivers and posted work run there. The RefusedDiscovery shadow replaces
 * startDiscovery so that it fails.
 */
package com.velvivel.mdm.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.uem.androidtv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.state.AppState;

/** The Bluetooth screen on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    private Application app;
    /**
     * The default adapter; changing its shadow is how the tests act as the system.
     */
    private BluetoothAdapter adapter;
    private BluetoothDevice headset;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bond state and the adapter's bonded set are separate shadow values, so the later tests
        // that pair or unpair a device change both.
        headset = device("AA:BB:CC:DD:EE:01", "Headset", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(headset)));
    }

    /**
     * Gets the device for a MAC address from the adapter, then names it, sets its bond state and
     * gives it the audio/video major class. BluetoothClass's int constructor is reached by
     * reflection because it is not part of the public API.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        try {
            shadowOf(device).setBluetoothClass(BluetoothClass.class.getDeclaredConstructor(int.class)
                    .newInstance(BluetoothClass.Device.Major.AUDIO_VIDEO));
        } catch (ReflectiveOperationException e) {
            // A reflection failure is a setup error, so it is rethrown as an AssertionError that
            // fails the test.
            throw new AssertionError(e);
        }
        return device;
    }

    /**
     * Puts the device in EXTRA_DEVICE, as the system's Bluetooth broadcasts do, then idles the
     * main looper so the registered receivers have run before the caller asserts.
     */
    private void broadcast(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a list as the user reads them: "name|status". */
    private static String rows(BluetoothActivity activity, int listId) {
        // Rows are built through the list adapter's getView with no recycled view, so rows that
        // are off screen are read too. The status text counts only when it is visible, so
        // "Speaker|" means the status is hidden. Two rows join as
        // "Speaker|Connecting...;Headset|Paired".
        ListView list = activity.findViewById(listId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView status = row.findViewById(R.id.connection_status);
            text.append(i > 0 ? ";" : "").append(((TextView) row.findViewById(R.id.bluetooth_name)).getText())
                    .append('|').append(status.getVisibility() == View.VISIBLE ? status.getText() : "");
        }
        return text.toString();
    }

    @Test
    public void listsPairedAndFoundDevicesAndPairsATappedOne() {
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // Because setUp enabled the adapter, the toggle starts checked and only the bonded headset
        // is listed.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.toggle_bluetooth)).isChecked());
        assertEquals("Headset|Paired", rows(activity, R.id.bluetooth_paired_list));

        BluetoothDevice speaker = device("AA:BB:CC:DD:EE:02", "Speaker", BluetoothDevice.BOND_NONE);
        // ACTION_FOUND for an unbonded device adds it to the available list with no status and
        // makes the available section visible.
        broadcast(BluetoothDevice.ACTION_FOUND, speaker);
        assertEquals("Speaker|", rows(activity, R.id.bluetooth_available_list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.availableLayout).getVisibility());

        ListView available = activity.findViewById(R.id.bluetooth_available_list);
        // Clicking the unbonded row starts pairing, so the row then reads "Pairing...".
        shadowOf(available).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speaker|Pairing...", rows(activity, R.id.bluetooth_available_list));

        // the system bonds it: it moves to the paired list
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, speaker)));
        // Once the bond-state broadcast arrives, the speaker leaves the available list, which is
        // then empty.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, speaker);
        assertEquals("", rows(activity, R.id.bluetooth_available_list));
        // a second later the newly paired device is connected, since none is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // idleFor moves the looper clock forward so the delayed connect runs; the paired list then
        // shows the new device above the headset.
        assertEquals("Speaker|Connecting...;Headset|Paired", rows(activity, R.id.bluetooth_paired_list));

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        // contains is used because the speaker row is also in the list; ACL connect and disconnect
        // switch the headset between Connected and Paired.
        assertTrue(rows(activity, R.id.bluetooth_paired_list).contains("Headset|Connected"));
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertTrue(rows(activity, R.id.bluetooth_paired_list).contains("Headset|Paired"));
    }

    @Test
    public void turningBluetoothOffHidesTheLists() {
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ((SwitchCompat) activity.findViewById(R.id.toggle_bluetooth)).setChecked(false);
        assertFalse(adapter.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.paired_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_layout).getVisibility());
    }

    @Test
    public void longPressUnpairsAfterConfirmation() {
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ListView paired = activity.findViewById(R.id.bluetooth_paired_list);
        // a finger held on the row: the unpair question, and no connect when it lifts
        View row = paired.getChildAt(0);
        // Aims at the middle of the first row in the list's coordinates, taking the row's left
        // edge as 0.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        paired.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the touch 200 ms past the long-press timeout, so the long press fires before
        // ACTION_UP is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        paired.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The row still reads "Paired" after the finger lifts, which shows the long press started
        // no connect.
        assertEquals("Headset|Paired", rows(activity, R.id.bluetooth_paired_list));
        // The unpair question is a platform AlertDialog with its text in bMessage, fetched as the
        // most recent dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to unpair bluetooth device Headset",
                ((TextView) dialog.findViewById(R.id.bMessage)).getText().toString());
        // Confirming is not enough by itself: the list only empties after the test clears the bond
        // state and the bonded set and sends the bond-state broadcast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the system unbonds it
        shadowOf(headset).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset);
        assertEquals("", rows(activity, R.id.bluetooth_paired_list));
    }

    @Test
    public void aTurningOnBroadcastLeavesTheToggleOnWhileTheAdapterIsStillStarting() {
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // the user switched Bluetooth on; the adapter is still turning on when its broadcast arrives
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.toggle_bluetooth)).isChecked());
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, adapter.getState());
    }

    /** Discovery refused while location was never asked for: the app asks for it. */
    @Test
    @Config(shadows = RefusedDiscovery.class)
    public void aRefusedScanAsksForTheLocationPermissionNeverAskedBefore() {
        // Fine location is denied before the activity is built, so by the time setup returns the
        // refused discovery has led to a request for exactly that one permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** An adapter that refuses to start discovery, as Android does without location access. */
    @Implements(BluetoothAdapter.class)
    public static class RefusedDiscovery extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // A false return is how startDiscovery reports that discovery did not start.
            return false;
        }
    }

    @Test
    public void scanningWithLocationOffShowsTheDeniedDialogUntilLocationTurnsOn() {
        // Both the GPS and network providers are turned off, so location counts as off.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        // location permission granted, but location is off and Play services are absent
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant is delivered by calling onRequestPermissionsResult directly with request code
        // 1; the activity goes on to scan, and with location off the denied dialog appears through
        // AppState.
        assertTrue(AppState.isShowing());
        assertEquals(app.getString(R.string.location_denied_title),
                ((TextView) AppState.activeDialog.findViewById(R.id.pTitle)).getText().toString());

        // Changing the provider and sending PROVIDERS_CHANGED_ACTION together stand for the user
        // turning location on, after which the dialog must be gone.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.isShowing());
    }
}
