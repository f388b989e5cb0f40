/*
 * Starts a drag for one track row as soon as its handle is touched. On ACTION_DOWN it passes the
 * row's holder to the adapter's dragStartListener, and it returns false so the touch is not
 * consumed.
 */
package app.ui.playlists;

import android.view.MotionEvent;
import android.view.View;

public class DragTouchListener implements View.OnTouchListener {

    public final TrackDragAdapter.TrackViewHolder holder;
    public final TrackDragAdapter adapter;

    public DragTouchListener(TrackDragAdapter adapter, TrackDragAdapter.TrackViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            adapter.dragStartListener.onDragStart(holder);
        }

        return false;
    }



}
