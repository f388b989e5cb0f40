package app.dragsort;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;

import obsarix.mp3player.mp3cutter.ringtonemaker.extras.drag.DragSortListView;

/**
 * Float view state for {@link DragSortListView}. It holds a {@link Bitmap}
 * and an {@link ImageView} for an item of the {@link ListView}.
 */
public class FloatViewState implements DragSortListView.FloatViewManager {

    /**
     * {@link ListView} associated with this state.
     */
    public final ListView listView;

    public FloatViewState(ListView listView) {
        // The view is fixed per state; bitmap, imageView and position are set later.
        this.listView = listView;
    }

    /**
     * Bitmap of the item.
     */
    public Bitmap bitmap;

    /**
     * View for the item's {@link Bitmap}.
     */
    public ImageView imageView;

    /**
     * Starts at -1, outside the list's positions of 0 and up, until an item is assigned.
     */
    public int position = -1;
}
