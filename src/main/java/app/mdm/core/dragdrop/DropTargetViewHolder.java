package app.mdm.core.dragdrop;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A launcher grid cell that is told when a dragged icon is released over another.
 */
public interface DropTargetViewHolder {
    void onItemDropped(RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target);
}
