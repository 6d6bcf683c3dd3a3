/*
 * Handles a tap on an icon's remove button. When the adapter has a selected position, it reports
 * the removal, drops that item from the shared list and notifies the RecyclerView; otherwise it
 * only hides the button.
 */
package app.mdm.core;

import android.view.View;

import app.util.LauncherLayoutManager;

public class RemoveItemClickListener implements View.OnClickListener {
    public final LauncherAdapter adapter;
    public final LauncherAdapter.ItemViewHolder holder;

    public RemoveItemClickListener(LauncherAdapter adapter, LauncherAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.selectedPosition != -1) {
            // Called before the removal, so the listener still sees the item at selectedPosition
            // in the list.
            adapter.removeListener.onItemRemoved(adapter.context, adapter.selectedPosition, adapter.items);
            LauncherLayoutManager.setIconScale(holder.itemView, 1.0f);
            adapter.items.remove(adapter.selectedPosition);
            adapter.notifyItemRemoved(adapter.selectedPosition);
            // Example: with two items, removing one leaves one, which is then removed too, leaving
            // the list empty.
            if (adapter.items.size() == 1) {
                adapter.items.remove(0);
                adapter.notifyItemRemoved(0);
            }
            adapter.selectedPosition = -1;
        } else {
            holder.removeButton.setVisibility(View.INVISIBLE);
        }
    }
}
