package app.dragsort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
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

    /**
     * The float view is a picture of the row, so the row itself can stay hidden in the list.
     */
    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        row.setPressed(false);
        bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        if (imageView == null) {
            imageView = new ImageView(listView.getContext());
        }
        imageView.setImageBitmap(bitmap);
        this.position = position;
        return imageView;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        position = -1;
    }
}
