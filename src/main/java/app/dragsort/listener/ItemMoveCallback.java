package app.dragsort.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

/**
 * It handles the event of dragging for the {@link RecyclerView.ViewHolder}
 * and reports it to an {@link ItemMoveListener}.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public final ItemMoveListener listener;

    public int fromPosition = -1;
    public int toPosition = -1;

    public ItemMoveCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    /**
     * Long press never starts a drag, so drags start only when code calls
     * ItemTouchHelper.startDrag.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * Enables or Disables the ability to move items up and down.
     *
     * @param recyclerView The RecyclerView to which ItemTouchHelper is attached to.
     * @param viewHolder   The ViewHolder for which the movement information is necessary.
     * @return {@link ItemTouchHelper.Callback#makeMovementFlags(int, int)} for {@link RecyclerView}.
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull ViewHolder viewHolder) {

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // With no swipe directions no swipe gesture completes, even though isItemViewSwipeEnabled
        // returns true.
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * @param recyclerView   The RecyclerView to which ItemTouchHelper is attached to.
     * @param source         The ViewHolder which is being dragged by the user.
     * @param target         The ViewHolder over which the currently active item is being dragged.
     * @return {@code true} if the source ViewHolder has been moved to the adapter position of
     * target ViewHolder.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull ViewHolder source, @NonNull ViewHolder target) {

        int fromPos = source.getAdapterPosition();
        int toPos = target.getAdapterPosition();

        // Only the first move of a drag sets the start, so moves 2→3 then 3→4 end as a drop from 2
        // to 4.
        if (fromPosition == -1) {
            fromPosition = fromPos;
        }
        toPosition = toPos;
        // The listener gets every single step so the adapter can move items while the finger
        // moves.
        listener.onItemMove(fromPos, toPos);
        return true;
    }

    /**
     * When an item in the {@link RecyclerView} is swiped.
     *
     * @param viewHolder target ViewHolder which position can be get in
     *                   {@link ViewHolder#getAdapterPosition()}.
     * @param direction  It is an identifier for which direction swipe can be done.
     */
    @Override
    public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {

        int position = viewHolder.getAdapterPosition();
        listener.onItemSwipe(position);
    }

    /**
     * When a view is dropped after being dragged.
     *
     * @param recyclerView {@link RecyclerView} The RecyclerView which is controlled
     *                     by ItemTouchHelper.
     * @param viewHolder   The View that has been dropped.
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // tell the listener about it
        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
            listener.onItemDrop(fromPosition, toPosition);
        }

        // reset our variables
        toPosition = -1;
        // Both reset to -1 so the next drag's first onMove records a fresh start.
        fromPosition = -1;
    }
}
