/*
 * Binds the caller's AppItem list, the same instance and not a copy, to grid cells and keeps one
 * piece of shared state, selectedPosition. onBindViewHolder wires each cell's tap to open and long
 * press to select. While something is selected, the next tap only clears the selection. moveItem
 * reorders that same list in place and can hand off to saveOrder, which writes each app's new
 * index into the stored kioskMainApps JSON.
 */
package app.mdm.core;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.mdm.ui.WebViewActivity;
import com.velvivel.uem.androidtv.R;

import app.devicemanager.AppItem;
import app.logging.LogUtil;
import app.mdm.core.dragdrop.DragListener;
import app.mdm.core.dragdrop.DropTargetViewHolder;
import app.util.LauncherLayoutManager;
import app.util.PreferenceStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kiosk launcher grid. A tap opens the app; a long press selects the icon and shows its remove
 * button; a drag moves it, and the new order is kept in the stored kioskMainApps.
 */
public class LauncherAdapter extends RecyclerView.Adapter<LauncherAdapter.ItemViewHolder> implements DragListener {

    private static final String TAG = "LauncherAdapter";

    /**
     * Told before an item leaves the grid, while it is still in the list.
     */
    public interface RemoveListener {
        void onItemRemoved(Context context, int position, List<AppItem> items);
    }

    public final Context context;
    public final List<AppItem> items;
    public final RemoveListener removeListener;
    /**
     * The long-pressed item, -1 when none.
     */
    public int selectedPosition = -1;

    public LauncherAdapter(Context context, List<AppItem> items, RemoveListener removeListener) {
        this.context = context;
        this.items = items;
        this.removeListener = removeListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.launcher_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        AppItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.label.setText(item.label);
        // INVISIBLE rather than GONE keeps the button's space, so cells keep the same size whether
        // or not they are selected.
        holder.removeButton.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        holder.removeButton.setOnClickListener(new RemoveItemClickListener(this, holder));
        // The position is read at click time through getAdapterPosition, because a move shifts
        // items without rebinding and the bound position would then be stale.
        holder.itemView.setOnClickListener(v -> open(items.get(holder.getAdapterPosition())));
        holder.itemView.setOnLongClickListener(v -> {
            select(holder.getAdapterPosition());
            // Returning false leaves the long press unconsumed.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Moves the item at fromPosition to toPosition; with save, the new order is stored as each
     * entry's kioskAppPosition.
     */
    public void moveItem(int fromPosition, int toPosition, boolean save) {
        // Removing first and then inserting at toPosition shifts the items in between. From 0 to 2
        // in [A,B,C,D], [B,C,D] becomes [B,C,A,D], which matches notifyItemMoved(0, 2).
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        if (save) {
            saveOrder();
        }
    }

    /**
     * Both the old and the new cell are rebound, so the old one hides its remove button and the
     * new one shows it.
     */
    private void select(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous != -1) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    private void open(AppItem item) {
        // A tap while an icon is selected only deselects it and launches nothing.
        if (selectedPosition != -1) {
            int previous = selectedPosition;
            selectedPosition = -1;
            notifyItemChanged(previous);
            return;
        }
        try {
            if (item.isCustomIcon()) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", item.url.toString());
                intent.putExtra("name", item.label.toString());
                context.startActivity(intent);
            } else if (item.componentName != null) {
                context.startActivity(item.createLaunchIntent(context));
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "open: ", e);
        }
    }

    /**
     * Each stored entry whose appId matches an item gets that item's current index. For items
     * [B,A], A is stored as 1 and B as 0. Entries with no matching item keep their old value, and
     * if appIds repeat the last index wins. Stored text that is not a JSON array is logged and
     * nothing is written.
     */
    private void saveOrder() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        try {
            JSONArray apps = new JSONArray(preferenceStore.getString("kioskMainApps", "[]"));
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                for (int position = 0; position < items.size(); position++) {
                    if (items.get(position).appId.equals(app.optString("appId"))) {
                        app.put("kioskAppPosition", position);
                    }
                }
            }
            preferenceStore.putString("kioskMainApps", apps.toString());
        } catch (Exception e) {
            LogUtil.logError(TAG, "saveOrder: ", e);
        }
    }

    /**
     * Looks the three views up once per cell so binding does not search the layout again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements DropTargetViewHolder {
        public final ImageView icon;
        public final TextView label;
        public final View removeButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appIcon);
            label = itemView.findViewById(R.id.appLabel);
            removeButton = itemView.findViewById(R.id.removeButton);
        }

        /**
         * The move itself is recorded by the drag callback; the icon it was released over loses
         * its highlight.
         */
        @Override
        public void onItemDropped(RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
            LauncherLayoutManager.highlightIcon(target.itemView, false);
        }
    }
}
