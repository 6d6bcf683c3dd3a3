/*
 * Binds a list of DeviceItem entries to rows inflated from a layout resource, showing each item's
 * name and, when one is set, its status line. getView reuses a recycled row together with the
 * ViewHolder stored in its tag, so findViewById runs only when a row is first inflated.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvivel.uem.androidtv.R;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {
    public final LayoutInflater inflater;
    /**
     * The same list object is handed to the superclass, so getView reads the entries the adapter
     * counts.
     */
    public final ArrayList<DeviceItem> items;
    public final int resource;

    public DeviceListAdapter(Activity activity, int resource, ArrayList<DeviceItem> array) {
        super(activity, resource, array);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        items = array;
    }


    @Override
    public View getView(int pos, View vw, ViewGroup grp) {
        final ViewHolder holder;
        final View view;
        if (vw == null) {
            holder = new ViewHolder();
            view = inflater.inflate(resource, null);
            holder.nameView = view.findViewById(R.id.bluetooth_name);
            holder.statusView = view.findViewById(R.id.connection_status);
            view.setTag(holder);
        } else {
            view = vw;
            holder = (ViewHolder) view.getTag();
        }

        holder.nameView.setText(items.get(pos).name);
        // A null status hides the status view with GONE so it takes no space. A recycled row may
        // have been hidden before, so it is made visible again before its text is set.
        if (items.get(pos).status != null) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(items.get(pos).status);
        } else holder.statusView.setVisibility(View.GONE);

        return view;
    }

    public static class ViewHolder {
        public TextView nameView, statusView;
    }
}
