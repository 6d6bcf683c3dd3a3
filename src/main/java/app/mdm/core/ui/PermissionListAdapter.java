package app.mdm.core.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.uem.androidtv.R;

import app.util.MdmUtil;

import java.util.ArrayList;

/**
 * Rows of the permissions list. Turning on the switch of a missing permission asks for it: the
 * runtime permissions through the activity's PermissionsCallback, the special accesses in the
 * special app access settings.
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
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(layout, parent, false);
        final PermissionItem item = items.get(position);
        ((TextView) row.findViewById(R.id.permission_title)).setText(item.titleRes);
        ((TextView) row.findViewById(R.id.permission_description)).setText(item.descRes);
        SwitchCompat toggle = row.findViewById(R.id.permission_toggle);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(item.granted);
        toggle.setClickable(!item.granted);
        toggle.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!checked || item.granted) return;
            if (item.titleRes == R.string.dangerous_permission) {
                ((PermissionsCallback) activity).requestMissingPermissions();
            } else {
                MdmUtil.openSpecialAppAccessSettings(activity);
            }
        });
        return row;
    }
}
