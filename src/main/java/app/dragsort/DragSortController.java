/*
 * Turns the list's touches into DragSortListView drag calls. Before a drag it records where the
 * finger went down and which row's handle it hit. It then starts the drag either on that press or
 * once the finger passes the touch slop. During a drag every event is consumed: moves are
 * forwarded and up or cancel end the drag. hitPosition, downX and downY carry one gesture's state
 * from event to event.
 */
package app.dragsort;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import obsarix.mp3player.mp3cutter.ringtonemaker.extras.drag.DragSortListView;

/**
 * The touch listener of a DragSortListView: a press on a row's drag handle (dragHandleId, or the
 * whole row when 0) starts the drag at once (dragInitMode 0) or once the finger moves (1). With
 * removeEnabled, a row dragged sideways past half the list's width is removed instead of moved.
 */
public class DragSortController extends FloatViewState implements View.OnTouchListener {

    /**
     * Values of dragInitMode: ON_DOWN starts on the press itself, ON_DRAG waits for movement.
     */
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    public final DragSortListView dslv;
    public int dragHandleId;
    public int dragInitMode;
    public int removeMode;
    public int clickRemoveId;
    public int flingHandleId;
    public boolean removeEnabled;
    /**
     * When false, the drag's y stays at the press point, so a row can only be dragged sideways to
     * remove it.
     */
    public boolean sortEnabled = true;

    /**
     * The device's scaled distance a finger must travel before a move counts as a drag.
     */
    public final int touchSlop;
    public final Rect handleRect = new Rect();
    public int hitPosition = AdapterView.INVALID_POSITION;
    public int downX;
    public int downY;

    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode,
                              int removeMode, int clickRemoveId, int flingHandleId) {
        super(dslv);
        this.dslv = dslv;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.removeMode = removeMode;
        this.clickRemoveId = clickRemoveId;
        this.flingHandleId = flingHandleId;
        touchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returning false lets the list handle the touch as usual, for example scrolling.
        if (!dslv.dragEnabled || (!sortEnabled && !removeEnabled)) return false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (dslv.isDragging()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    dslv.dragTo(x, sortEnabled ? y : downY);
                    break;
                case MotionEvent.ACTION_UP:
                    // The second argument is true only for a cancel. Example: on a list 1000 px
                    // wide, a release 600 px from the press point removes the row (600 > 500); 400
                    // px only drops it.
                    dslv.stopDrag(removeEnabled && Math.abs(x - downX) > dslv.getWidth() / 2, false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dslv.stopDrag(false, true);
                    break;
            }
            // Every event of a running drag is consumed, so the list does not scroll under the
            // dragged row.
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                hitPosition = handlePosition(x, y);
                // In ON_DRAG mode the press only marks the row; the move case below starts the
                // drag.
                if (hitPosition != AdapterView.INVALID_POSITION && dragInitMode == ON_DOWN) {
                    return dslv.startDrag(hitPosition, ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example with touchSlop 8: a 10 px vertical move starts the drag; a 10 px
                // sideways move starts it only when removing is enabled.
                if (hitPosition != AdapterView.INVALID_POSITION
                        && (Math.abs(y - downY) > touchSlop || (removeEnabled && Math.abs(x - downX) > touchSlop))) {
                    int position = hitPosition;
                    // Cleared before starting, so later moves of the same gesture cannot start a
                    // second drag.
                    hitPosition = AdapterView.INVALID_POSITION;
                    return dslv.startDrag(position, ev);
                }
                break;
            default:
                // An up or cancel without a drag clears the marked row, so the next gesture starts
                // fresh.
                hitPosition = AdapterView.INVALID_POSITION;
                break;
        }
        return false;
    }

    /** The row whose drag handle is under (x, y), or INVALID_POSITION. */
    public int handlePosition(int x, int y) {
        int position = dslv.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) return position;
        // Children are indexed from the first visible row. Example: position 12 with first visible
        // position 10 is child 2.
        View row = dslv.getChildAt(position - dslv.getFirstVisiblePosition());
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null) return AdapterView.INVALID_POSITION;
        handle.getHitRect(handleRect);
        // The handle's rect is in its parent's coordinates: move it into the list's.
        if (handle != row) {
            // Adds each ancestor's left and top up to the list. The loop stops at the list, so the
            // list's own position is never added.
            for (View p = (View) handle.getParent(); p != null && p != dslv; p = (View) p.getParent()) {
                handleRect.offset(p.getLeft(), p.getTop());
            }
        }
        return handleRect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
