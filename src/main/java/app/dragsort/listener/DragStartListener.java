package app.dragsort.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * It initiates the drag action for a {@link RecyclerView.ViewHolder}.
 */
public interface DragStartListener {

    /**
     * @param viewHolder The {@link RecyclerView.ViewHolder} to drag.
     */
    void onDragStart(RecyclerView.ViewHolder viewHolder);

}
