package app.mdm.core.dragdrop;

/**
 * What the launcher grid's drag callback reports to: the grid's adapter.
 */
public interface DragListener {
}
