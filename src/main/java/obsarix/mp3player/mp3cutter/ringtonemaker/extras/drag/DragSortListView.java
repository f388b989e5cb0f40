/*
 * Lets a touch controller start a row drag with startDrag, move it with dragTo on each move event
 * and end it with stopDrag. The controller must call them in that order. While dragging, the real
 * row is hidden and a copy made by the FloatViewManager is drawn over the list at floatLocation.
 * dragTo tracks the row under the finger as the drop place, and stopDrag reports the move or
 * removal.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.extras.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place or flung off the list. A controller set as
 * the touch listener starts and ends the drag; the row follows the finger as a float view, and on
 * release dropListener gets (from, to) or removeListener the removed row.
 */
public class DragSortListView extends ListView {

    /**
     * Makes the copy that follows the finger, is told its place on every move, and is told when
     * the drag ends.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public DropListener dropListener;
    public RemoveListener removeListener;
    public FloatViewManager floatViewManager;
    public boolean dragEnabled = true;

    /**
     * Not null exactly while a drag is running, which is what isDragging tests.
     */
    public View floatView;
    public int dragFrom = INVALID_POSITION;
    /**
     * Adapter positions: where the row was picked up, and where it would land now.
     */
    public int dragTo = INVALID_POSITION;
    public final Point floatLocation = new Point();
    public final Point touch = new Point();
    /**
     * touchOffsetY is the finger's distance below the row's top, so the copy keeps the grab point;
     * downX is the starting x, so sideways movement is measured from it.
     */
    public int touchOffsetY;
    public int downX;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /** Starts dragging the row at position, grabbed at the event's point. */
    public boolean startDrag(int position, MotionEvent ev) {
        if (!dragEnabled || floatViewManager == null || isDragging()) return false;
        // A position outside the visible rows has no child view, and the drag does not start.
        View row = getChildAt(position - getFirstVisiblePosition());
        View fv = floatViewManager.onCreateFloatView(position);
        if (row == null || fv == null) return false;
        // Measured exactly to the row's size, so the copy covers the row it replaces.
        fv.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        // Laid out at 0,0; its place on screen comes only from the translate in dispatchDraw.
        fv.layout(0, 0, fv.getMeasuredWidth(), fv.getMeasuredHeight());
        floatView = fv;
        dragFrom = dragTo = position;
        downX = (int) ev.getX();
        touchOffsetY = (int) ev.getY() - row.getTop();
        // The real row is hidden, so only the copy shows and a gap marks its old place.
        row.setVisibility(INVISIBLE);
        // The list's own press and long press end here; the drag owns the gesture now.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewGroup parent = (ViewGroup) getParent();
        // Keeps a scrolling parent from taking the gesture away during the drag.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        // Places the copy at once, before the first move event.
        dragTo((int) ev.getX(), (int) ev.getY());
        return true;
    }

    /** Moves the float view with the finger; the row under it becomes the drop place. */
    public void dragTo(int x, int y) {
        if (!isDragging()) return;
        // Example: down at (50, 130) on a row whose top is 100, so downX is 50 and touchOffsetY is
        // 30. A finger at (80, 300) puts the copy at (30, 270).
        floatLocation.set(x - downX, y - touchOffsetY);
        touch.set(x, y);
        floatViewManager.onDragFloatView(floatView, floatLocation, touch);
        // Looked up down the middle of the list, so sideways drift does not change the target.
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos == INVALID_POSITION && getChildCount() > 0) {
            // A miss above the first child counts as the first visible row; any other miss, below
            // the rows or in a gap between them, counts as the last visible row.
            pos = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        // Capped at the last adapter index; if nothing is found, the previous target is kept.
        if (pos != INVALID_POSITION) dragTo = Math.min(pos, getCount() - 1);
        invalidate();
    }

    /** Ends the drag: reports the removal or the move, unless cancelled. */
    public void stopDrag(boolean remove, boolean cancel) {
        if (!isDragging()) return;
        View row = getChildAt(dragFrom - getFirstVisiblePosition());
        if (row != null) row.setVisibility(VISIBLE);
        floatViewManager.onDestroyFloatView(floatView);
        floatView = null;
        invalidate();
        // A cancel only restores the row and removes the copy, with no report.
        if (cancel) return;
        if (remove) {
            if (removeListener != null) removeListener.remove(dragFrom);
        } else if (dropListener != null) {
            // Sent even when from equals to, so the listener must handle a drop back in place.
            dropListener.drop(dragFrom, dragTo);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            // Drawn after the rows so the copy is on top; save and restore keep the translate from
            // affecting later drawing.
            int save = canvas.save();
            canvas.translate(floatLocation.x, floatLocation.y);
            floatView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
