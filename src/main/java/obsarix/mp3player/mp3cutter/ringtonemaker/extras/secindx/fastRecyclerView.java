/*
 * A RecyclerView that draws a FastScroller thumb over its items and sends its own touch events to
 * that scroller. On every draw pass the items are drawn first. Then updateScrollState reads the
 * first laid-out child, updateThumb turns that into a thumb position, and the scroller draws on
 * top. Each touch goes through handleTouchEvent, which records the down point and the latest y and
 * passes them to the scroller. The list's normal scrolling is intercepted only while the scroller
 * reports that it is dragging.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fastscroll.FastScroller;

/**
 * A RecyclerView with a fast-scroll thumb on its edge: the thumb follows the scroll position,
 * and dragging it jumps through the list while a bubble shows the adapter's section name.
 */
public class fastRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {

    /** Adapters that name the section of a position (the letter shown in the bubble). */
    public interface SectionIndexer {
        String getSectionName(int position);
    }

    /** The first visible row, its top and the height of a row. */
    public static class ScrollPositionState {
        /**
         * All three fields are -1 when no child is laid out (see updateScrollState). In a grid,
         * rowIndex counts rows, not items.
         */
        public int rowIndex;
        public int rowTopOffset;
        public int rowHeight;
    }

    /**
     * Created in the three-argument constructor, which the other two call, so it is never null
     * after construction.
     */
    public FastScroller scroller;
    public final ScrollPositionState scrollState = new ScrollPositionState();
    /**
     * downX and downY hold the ACTION_DOWN point and lastY the newest move. All three go to the
     * scroller with every event.
     */
    public int downX;
    public int downY;
    public int lastY;

    public fastRecyclerView(Context context) {
        this(context, null);
    }

    public fastRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public fastRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new FastScroller(context, this, attrs);
        // The view registers itself as its own item-touch listener, so the scroller sees each
        // event before the children do.
        addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent ev) {
        // Returning true claims the rest of the gesture for onTouchEvent, which happens only while
        // the scroller is dragging.
        return handleTouchEvent(ev);
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent ev) {
        handleTouchEvent(ev);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }

    public boolean handleTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Actions other than DOWN and MOVE, such as UP or CANCEL, leave the recorded points as
        // they are, but the scroller still receives the event.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = y;
                break;
        }
        scroller.onTouchEvent(ev, downX, downY, lastY);
        return scroller.dragging;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        // The thumb is placed again on every draw, after the children, so it matches the scroll
        // offset of the frame being drawn.
        updateThumb();
        scroller.draw(c);
    }

    /** Puts the thumb where the scroll position is, or hides it when the list does not scroll. */
    public void updateThumb() {
        if (getAdapter() == null) return;
        int rowCount = getAdapter().getItemCount();
        if (getLayoutManager() instanceof GridLayoutManager) {
            int spans = ((GridLayoutManager) getLayoutManager()).getSpanCount();
            // Grid items are grouped into rows. For example, 25 items in 4 spans give ceil(6.25) =
            // 7 rows.
            rowCount = (int) Math.ceil((double) rowCount / spans);
        }
        updateScrollState(scrollState);
        int available = getAvailableScrollHeight(rowCount, scrollState.rowHeight, 0);
        // moveTo(-1, -1) hides the thumb. That happens when there are no rows, no laid-out child,
        // or content no taller than the view.
        if (rowCount == 0 || scrollState.rowIndex < 0 || available <= 0) {
            scroller.moveTo(-1, -1);
            return;
        }
        // Pixels scrolled so far. For example, no padding, row 10 of height 100 and a row top at
        // -30 give 0 + 1000 + 30 = 1030.
        int scrolled = getPaddingTop() + scrollState.rowIndex * scrollState.rowHeight - scrollState.rowTopOffset;
        // Maps scrolled/available onto the track left for the thumb. With available 4000, height
        // 1000 and thumb 100, a scroll of 1030 gives 0.2575 × 900, truncated to 231.
        int y = (int) ((float) scrolled / available * (getHeight() - scroller.thumbHeight));
        // In right-to-left layouts the thumb sits at the left edge; otherwise it sits flush
        // against the right edge.
        int x = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 0 : getWidth() - scroller.thumbWidth;
        scroller.moveTo(x, y);
    }

    /** How far the list can scroll, for rowCount rows of rowHeight plus yOffset. */
    public int getAvailableScrollHeight(int rowCount, int rowHeight, int yOffset) {
        // Content height minus the viewport. For example, 7 rows of 100 with no padding in a
        // 500-pixel view give 200. Zero or less means there is nothing to scroll.
        return getPaddingTop() + yOffset + rowCount * rowHeight + getPaddingBottom() - getHeight();
    }

    public void updateScrollState(ScrollPositionState state) {
        // Reset to -1 first, so an early return leaves a state that updateThumb treats as hidden.
        state.rowIndex = -1;
        state.rowTopOffset = -1;
        state.rowHeight = -1;
        if (getAdapter() == null || getAdapter().getItemCount() == 0 || getChildCount() == 0) return;
        View child = getChildAt(0);
        // Child 0 is the topmost laid-out child and serves as the reference row.
        state.rowIndex = getChildAdapterPosition(child);
        if (getLayoutManager() instanceof GridLayoutManager) {
            // Converts an item position to a row. For example, item 9 in 4 spans is row 2.
            state.rowIndex = state.rowIndex / ((GridLayoutManager) getLayoutManager()).getSpanCount();
        }
        LayoutManager lm = getLayoutManager();
        state.rowTopOffset = lm.getDecoratedTop(child);
        // The height includes item decorations. Every row is taken to be as tall as this one when
        // the scroll range is computed.
        state.rowHeight = child.getHeight() + lm.getTopDecorationHeight(child) + lm.getBottomDecorationHeight(child);
    }
}
