/*
 * Drives drag-and-drop of launcher icons in a RecyclerView through ItemTouchHelper, with dragging
 * allowed in four directions and no swiping. While an icon moves, chooseDropTarget highlights the
 * first candidate target whose bounds overlap the dragged view. onMove records where the drag
 * started and where it last landed. On release, clearView restores the icon's scale, reports the
 * drop on the highlighted holder, applies the recorded move once through the adapter, and resets
 * the shared drag state for the next gesture.
 */
package app.mdm.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.mdm.core.dragdrop.DragListener;
import app.mdm.core.dragdrop.DropTargetViewHolder;
import app.util.LauncherLayoutManager;

import java.util.List;

public class RecyclerSwipeCallback extends ItemTouchHelper.Callback {
    /**
     * Must be a LauncherAdapter at runtime, because clearView casts it to call moveItem.
     */
    public final DragListener listener;

    public RecyclerSwipeCallback(DragListener listener) {
        this.listener = listener;
    }

    /**
     * The target currently shown as highlighted; it is kept across calls so the previous target
     * can be unhighlighted and the drop reported on release.
     */
    public RecyclerView.ViewHolder lastHighlighted = null;
    /**
     * -1 means no move has been recorded in the current drag.
     */
    public int pendingFromPosition = -1;
    public int pendingToPosition = -1;

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected,
                                     List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // determine candidate drop target

        RecyclerView.ViewHolder target = dropTargets.get(0);
        // Only the first candidate is considered. getX and getY include any drag translation, so
        // these rectangles reflect where the views are drawn right now.
        View draggedItem = selected.itemView;
        View targetItem = target.itemView;
        Rect draggedItemRect = new Rect(
                (int) draggedItem.getX(),
                (int) draggedItem.getY(),
                ((int) draggedItem.getX()) + draggedItem.getWidth(),
                ((int) draggedItem.getY())+draggedItem.getHeight()
        );
        Rect targetItemRect = new Rect(
                (int) targetItem.getX(),
                (int) targetItem.getY(),
                ((int) targetItem.getX()) + targetItem.getWidth(),
                ((int) targetItem.getY())+targetItem.getHeight()
        );
        // The highlight moves only when the views overlap; without overlap, the previous highlight
        // stays in place.
        if (draggedItemRect.intersect(targetItemRect)) {
            if (lastHighlighted != null && lastHighlighted != target) {
                LauncherLayoutManager.highlightIcon(lastHighlighted.itemView, false);
            }
            lastHighlighted = target;
            LauncherLayoutManager.highlightIcon(lastHighlighted.itemView, true);

        }

        // The highlight is only visual; the target actually returned is the default choice.
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores normal icon size after the drag ends.
        LauncherLayoutManager.setIconScale(viewHolder.itemView, 1.0f);

        if (viewHolder instanceof DropTargetViewHolder) {
            DropTargetViewHolder itemViewHolder = (DropTargetViewHolder) viewHolder;
            if (lastHighlighted != null) {
                // Passes the dragged holder and the last highlighted target, then clears the
                // highlight so the next drag starts fresh.
                itemViewHolder.onItemDropped(viewHolder, lastHighlighted);
                lastHighlighted = null;
            }
            // Example: a drag from 2 over 3 and then 4 gives moveItem(2, 4, true); a drag that
            // returns to its start gives equal positions and no move.
            if (pendingFromPosition >= 0 && pendingToPosition >= 0 && pendingFromPosition != pendingToPosition) {
                ((LauncherAdapter)listener).moveItem(pendingFromPosition, pendingToPosition, true);
            }
            // The reset happens only inside this branch, that is, only for DropTargetViewHolder
            // items.
            pendingFromPosition = -1;
            pendingToPosition = -1;
        }
    }

    @Override
    public void onChildDraw(Canvas c,
                  RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder,
                  float dX, float dY,
                  int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c,
                recyclerView,
                viewHolder,
                dX, dY,
                actionState, isCurrentlyActive);
    }

    /**
     * Icons are dragged in every direction and never swiped away.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    /**
     * Only records the move; clearView applies it once on release.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Only the first call of a drag sets the source, so intermediate targets never replace it.
        if (pendingFromPosition == -1) {
            pendingFromPosition = viewHolder.getAdapterPosition();
        }
        pendingToPosition = target.getAdapterPosition();
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
