/*
 * Lists special and runtime permissions, each with a title, description and granted flag, and
 * keeps the flags current. buildPermissionItems fills three parallel lists according to API level
 * and device checks, then pairs them into permissionItems. onCreate gives that list to the
 * adapter, and onResume rebuilds it and copies it in. requestMissingPermissions, the
 * PermissionsCallback method, requests every ungranted runtime permission under code 124, and
 * onRequestPermissionsResult stores those still denied so that the next request first shows a
 * rationale dialog. On television, a D-pad center press switches on the toggle of the selected
 * row.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.uem.androidtv.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.mdm.core.ui.PermissionItem;
import app.mdm.core.ui.PermissionsCallback;
import app.mdm.core.ui.PermissionListAdapter;
import app.util.MdmUtil;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;

public class PermissionsListActivity extends AppCompatActivity implements PermissionsCallback{
    /**
     * Created once in onCreate; onResume dereferences it, relying on the activity lifecycle
     * running onCreate first.
     */
    public PermissionListAdapter permissionAdapter;
    /**
     * Replaced by a fresh list on every buildPermissionItems call; onResume copies its contents
     * into the adapter's items rather than handing over the new list.
     */
    public ArrayList<PermissionItem> permissionItems;
    /**
     * The row view most recently reported by the selection listener, set only on television
     * devices; it stays null until the first selection, which the key handler checks before using
     * it.
     */
    public View lastSelectedView;
    /**
     * Permissions still ungranted after the last request; an empty set means
     * requestMissingPermissions asks directly, without a rationale dialog.
     */
    public HashSet<String> deniedPermissions = new HashSet<>();

    /**
     * Appends the permission only if it is not yet granted and never de-duplicates, so callers
     * pass each name once; Activity.checkSelfPermission is an API 23 method, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void addPermission(List<String> permissionsList, String permission) {
        Log.d("PermissionsListActivity","addPermission");
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    /**
     * Keeps three parallel lists in step: every block that adds a title also adds the matching
     * description and status, because the final loop pairs them by index and a shorter list would
     * throw. For example, on API 33, on a device that is not a television, outside the
     * work-profile app and with the Wi-Fi and battery checks true, it yields eight rows: usage
     * access, overlay, write settings, dangerous permissions, notification access, unknown
     * sources, battery optimisation and all-files access.
     */
    public final void buildPermissionItems(){
        ArrayList<Integer> permissionTitles = new ArrayList<>();
        ArrayList<Integer> permissionDesc = new ArrayList<>();
        ArrayList<Boolean> permissionStatus = new ArrayList<>();
        permissionItems = new ArrayList<>();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            permissionTitles.add(R.string.permission_usage_access);
            permissionDesc.add(R.string.usage_access_msg);
            permissionStatus.add(MdmUtil.hasUsageStatsPermission(this));
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (MdmUtil.canChangeWifiState(this)) {
                permissionTitles.add(R.string.permission_overlay);
                permissionDesc.add(R.string.overlay_msg);
                permissionStatus.add(MdmUtil.hasOverlayPermission(this) || !MdmUtil.canChangeWifiState(this));
            }
            permissionTitles.add(R.string.permission_write_settings);
            permissionDesc.add(R.string.write_settings_msg);
            permissionStatus.add(MdmUtil.canWriteSettings(this));

            // The status for this dangerous-permissions row is added further down in exactly one
            // of two branches, which keeps the lists aligned.
            permissionTitles.add(R.string.dangerous_permission);
            permissionDesc.add(R.string.dangerous_permission_msg);

            boolean isLocationPermissionGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Below API 29 there is no separate background location permission, so it counts as
            // granted.
            boolean isBackgroundLocationPermissionGranted = android.os.Build.VERSION.SDK_INT <
                    android.os.Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;

            // Below API 30, the row is granted by the base check plus foreground location; from
            // API 30, background location and Bluetooth must also be granted.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                permissionStatus.add(MdmUtil.arePermissionsGranted(this)
                        && isLocationPermissionGranted);

            } else {
                permissionStatus.add(MdmUtil.arePermissionsGranted(this)
                        && isLocationPermissionGranted
                        && isBackgroundLocationPermissionGranted
                        && MdmUtil.hasBluetoothPermissions());
            }
        }

        //check notification access permission
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            permissionTitles.add(R.string.kiosk_permission_notification_access);
            permissionDesc.add(R.string.kiosk_permission_notification_access_msg);
            permissionStatus.add(MdmUtil.isNotificationAccessGranted(this));
        }

        // The unknown-sources row is left out for the work-profile app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !MdmUtil.isWorkProfileApp(this)) {
            permissionTitles.add(R.string.permission_unknown_source);
            permissionDesc.add(R.string.unknown_source_msg);
            permissionStatus.add(MdmUtil.canInstallUnknownSources(this));
        }

        // Greater than LOLLIPOP_MR1 means API 23 or newer; the row appears only when
        // isBatteryOptDisabledForAdmin returns true.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (MdmUtil.isBatteryOptDisabledForAdmin(this)) {
                permissionTitles.add(R.string.permission_battery_optimisation);
                permissionDesc.add(R.string.battery_optimisation_message);
                permissionStatus.add(MdmUtil.isBatteryOptimizationIgnored(this));
            }
        }

        // The all-files access row is omitted on television devices.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !MdmUtil.isTelevision(getApplicationContext())) {
            permissionTitles.add(R.string.permission_manage_external_storage);
            permissionDesc.add(R.string.manage_external_storage_message);
            permissionStatus.add(MdmUtil.hasAllFilesAccess());
        }

        for (int i=0;i<permissionTitles.size();i++){
            PermissionItem permissionItem = new PermissionItem(permissionTitles.get(i),
                    permissionDesc.get(i),
                    permissionStatus.get(i));
            permissionItems.add(permissionItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_list);
        ListView permissionsList = findViewById(R.id.permissionsList);
        // The items must exist before the adapter is built, since the adapter receives the
        // permissionItems list.
        buildPermissionItems();
        this.permissionAdapter = new PermissionListAdapter(this,
                R.layout.single_permission_row,
                permissionItems);
        permissionsList.setAdapter(this.permissionAdapter);

        // On television, rows are reached by D-pad focus rather than touch, so the selected row is
        // tracked and a center press acts on it.
        if(MdmUtil.isTelevision(this)) {
            permissionsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    lastSelectedView = view;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Acts on key release only and switches the row's toggle on but never off; returning
            // false lets the list still handle the key.
            permissionsList.setOnKeyListener((v, keyCode, event) -> {
                if (lastSelectedView != null && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    SwitchCompat toggle = lastSelectedView.findViewById(R.id.permission_toggle);
                    if (!toggle.isChecked()) {
                        toggle.setChecked(true);
                    }
                }
                return false;
            });
        }
    }

    public final void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener){
        // The dialog cannot be cancelled, so it closes only through its button, whose listener
        // runs the caller's follow-up.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
        AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setMessage(message)
                .setPositiveButton("Got it!", onClickListener)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    @Override
    public void requestMissingPermissions() {
        // Collects every runtime permission not yet granted for the current API level and requests
        // them all at once with code 124, which onRequestPermissionsResult matches.
        List<String> permissionsList = new ArrayList<>();
        addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION);
        addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION);
        addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
        addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addPermission(permissionsList, Manifest.permission.READ_CONTACTS);
            addPermission(permissionsList,Manifest.permission.READ_PHONE_NUMBERS);
        }
        // On API 29 alone, background location is asked for in the same request as foreground
        // location.
        if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            addPermission(permissionsList, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // From API 30, background location has to be requested on its own after foreground
            // access, so it is added only when nothing else is pending.
            if(permissionsList.isEmpty() && MdmUtil.lacksBackgroundLocationPermission(this)){
                addPermission(permissionsList, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }}

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addPermission(permissionsList, Manifest.permission.BLUETOOTH_SCAN);
            addPermission(permissionsList, Manifest.permission.BLUETOOTH_CONNECT);
            addPermission(permissionsList, Manifest.permission.BLUETOOTH_ADVERTISE);
        }

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            addPermission(permissionsList,Manifest.permission.POST_NOTIFICATIONS);
        }

        if (permissionsList.size() > 0) {
            final String[] permissions = permissionsList.toArray(new String[0]);
            // If an earlier request left some permissions denied, a rationale built from them is
            // shown first, and the request runs when its button is pressed. If building the
            // rationale throws one of the caught exceptions, the request is made straight away.
            if (!deniedPermissions.isEmpty()) {
                try {
                    showMessageDialog(MdmUtil.buildPermissionRationale(deniedPermissions), (dialogInterface, i) ->
                            requestPermissions(permissions, 124));
                } catch (InvalidObjectException | EmptyStackException e) {
                    requestPermissions(permissionsList.toArray(new String[0]), 124);
                    Log.wtf("PermissionsListActivity", "getPermissions: ", e);
                }
            } else {
                requestPermissions(permissionsList.toArray(new String[0]), 124);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request codes other than 124 are ignored.
            switch (requestCode) {
                case 124:
                    Log.d("PermissionsListActivity", "permission request results received");
                    // Each requested permission is re-checked with checkSelfPermission rather than
                    // read from grantResults; the new set replaces the field, so an empty
                    // permissions array clears any earlier rationale.
                    HashSet<String> deniedPermissions = new HashSet<>();
                    for (String permission : permissions) {
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            Log.e("PermissionsListActivity", "denied " + permission);
                            deniedPermissions.add(permission);
                        }
                    }
                    this.deniedPermissions = deniedPermissions;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("PermissionsListActivity","onResume");
        // Rebuilds on every resume, including right after onCreate, so statuses changed in system
        // settings show up; the adapter's items list is then refilled in place and the adapter
        // notified.
        buildPermissionItems();
        permissionAdapter.items.clear();
        permissionAdapter.items.addAll(permissionItems);
        permissionAdapter.notifyDataSetChanged();
    }

}
