package app.dragsort.listener;

/**
 * This interface can be applied on adapter which is set to
 * {@link RecyclerView}. With the help of this we can implement
 * drag and drop for list/grid {@link RecyclerView}.
 *
 */
public interface ItemMoveListener {

    /**
     * Called when the item is swiped.
     *
     * @param position The adapter position of the swiped {@link RecyclerView.ViewHolder}.
     */
    void onItemSwipe(int position);

    /**
     * Called when drag and drop has finished, with the position where the
     * drag started and the position where the item was dropped.
     *
     * @param fromPosition Previous position of the {@link RecyclerView.ViewHolder} from
     *                     where it is drag.
     * @param toPosition   New position of the {@link RecyclerView.ViewHolder} on drop.
     */
    void onItemDrop(int fromPosition, int toPosition);

    /**
     * Called on every move while the item is dragged.
     *
     * @param fromPosition It is an adapter position of {@link RecyclerView.ViewHolder} which is used for
     *                     being dragged by touch.
     * @param toPosition   It is the adapter position of the target {@link RecyclerView.ViewHolder}.
     */
    void onItemMove(int fromPosition, int toPosition);

}
