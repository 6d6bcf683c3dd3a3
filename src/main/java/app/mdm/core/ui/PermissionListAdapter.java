/*
 * List adapter that binds each PermissionItem to a row with a title, a description and a switch,
 * and turns switching on a missing permission into the matching request. The item's title string
 * id chooses the request path, so titles act as the type key, and any title not listed falls
 * through to the special app access settings. Turning the switch on does not change the item, so
 * the row shows the real state only once it is bound again with new items.
 */
package app.mdm.core.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.uem.androidtv.R;

import app.ui.ExternalStorageToggleListener;
import app.ui.UnknownSourceToggleListener;
import app.util.MdmUtil;

import java.util.ArrayList;

/**
 * Rows of the permissions list. Turning on the switch of a missing permission asks for it: the
 * runtime permissions through the activity's PermissionsCallback, each special access in its own
 * setting, with the openers of the onboarding and main screens; write settings in the special app
 * access settings.
 */
public class PermissionListAdapter extends ArrayAdapter<PermissionItem> {
    public final ArrayList<PermissionItem> items;
    private final Activity activity;
    private final int layout;

    public PermissionListAdapter(Activity activity, int layout, ArrayList<PermissionItem> items) {
        super(activity, layout, items);
        this.activity = activity;
        this.layout = layout;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every bound property, including the listener, is set again for
        // each position.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(layout, parent, false);
        final PermissionItem item = items.get(position);
        ((TextView) row.findViewById(R.id.permission_title)).setText(item.titleRes);
        ((TextView) row.findViewById(R.id.permission_description)).setText(item.descRes);
        SwitchCompat toggle = row.findViewById(R.id.permission_toggle);
        // The old listener is cleared before setChecked; otherwise setting a recycled switch's
        // state could fire the previous row's listener and start a request.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(item.granted);
        // A granted item's switch cannot be clicked, so it cannot be turned off from the list.
        toggle.setClickable(!item.granted);
        toggle.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Switching off is ignored, and so is a granted item if its listener fires anyway.
            if (!checked || item.granted) return;
            // The activity must implement PermissionsCallback for this row, or the cast throws
            // ClassCastException.
            if (item.titleRes == R.string.dangerous_permission) {
                ((PermissionsCallback) activity).requestMissingPermissions();
            } else if (item.titleRes == R.string.permission_usage_access) {
                new UsageAccessClickListener(activity).onClick(compoundButton);
            } else if (item.titleRes == R.string.permission_overlay) {
                MdmUtil.requestOverlayPermission(activity);
            } else if (item.titleRes == R.string.kiosk_permission_notification_access) {
                MdmUtil.openNotificationAccessSettings(activity);
            } else if (item.titleRes == R.string.permission_unknown_source) {
                new UnknownSourceToggleListener(activity).onCheckedChanged(compoundButton, true);
            } else if (item.titleRes == R.string.permission_battery_optimisation) {
                MdmUtil.requestIgnoreBatteryOptimization(activity);
            } else if (item.titleRes == R.string.permission_manage_external_storage) {
                new ExternalStorageToggleListener(activity).onCheckedChanged(compoundButton, true);
            } else {
                MdmUtil.openSpecialAppAccessSettings(activity);
            }
        });
        return row;
    }
}
