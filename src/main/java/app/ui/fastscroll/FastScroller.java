/*
 * Draws a vertical track, a thumb and a section bubble over a fastRecyclerView, and turns thumb
 * drags into jumps through the list. onTouchEvent takes each touch together with its down and last
 * y values, moveTo places the thumb, and draw paints the track, the thumb and the bubble. During a
 * drag, the thumb's clamped y becomes a 0..1 ratio; that ratio scrolls the layout manager to the
 * matching offset and picks the adapter's section name for the SectionBubble. Scrolling slides the
 * thumb in by animating offsetX to 0, and hideRunnable, posted by scheduleHide, later slides it
 * out by 30. The animatingOut flag, cleared by ScrollerFadeListener, lets only one slide-in run at
 * a time.
 */
package app.ui.fastscroll;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.mediastore.ActivityHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx.fastRecyclerView;

public class FastScroller {

    public final Paint trackPaint;
    public final Paint thumbPaint;
    public final SectionBubble bubble;
    public final int thumbHeight;
    public final int thumbWidth;
    /**
     * Negative, so the inset in hitTest enlarges the thumb's touch rect by this amount on every
     * side instead of shrinking it.
     */
    public final int hitSlop;
    public final fastRecyclerView recyclerView;
    public final Runnable hideRunnable;

    /**
     * Starts at (-1, -1), which makes draw skip everything until moveTo sets a real position.
     */
    public final Point thumbPosition = new Point(-1, -1);
    /**
     * Only x changes, through setOffsetX, to slide the track and thumb sideways; y stays 0.
     */
    public final Point thumbOffset = new Point(0, 0);
    public final Rect hitRect = new Rect();
    /**
     * Reused scratch rects for invalidation, so moving or sliding the thumb allocates nothing.
     */
    public final Rect prevRect = new Rect();
    public final Rect newRect = new Rect();

    public boolean dragging;
    public int touchOffset; // "Grab point" of the initial touch event within the thumb
    public Animator fadeAnimator;
    /**
     * True while a slide-in animation runs. The scroll listener starts no new one until
     * ScrollerFadeListener clears the flag.
     */
    public boolean animatingOut;
    public int autoHideDelay = 1500;
    public boolean autoHide = true;
    public boolean showOnScroll = true;

    public FastScroller(Context context, fastRecyclerView parent, AttributeSet attrs) {
        Resources resources = context.getResources();
        this.recyclerView = parent;

        bubble = new SectionBubble(resources, parent);
        thumbHeight = ActivityHelper.dpToPx(35);
        thumbWidth = ActivityHelper.dpToPx(5);
        hitSlop = ActivityHelper.dpToPx(-30);

        // Thumb and track
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Each default applies when that attribute is absent.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FastScroller, 0, 0);
        try {
            autoHide = ta.getBoolean(R.styleable.FastScroller_fastScrollAutoHide, true);
            showOnScroll = ta.getBoolean(R.styleable.FastScroller_fastScrollTrackShowOnScroll, true);
            autoHideDelay = ta.getInteger(R.styleable.FastScroller_fastScrollAutoHideDelay, 1500);
            int trackColor = ta.getColor(R.styleable.FastScroller_fastScrollTrackColor, 0x1f000000);
            int thumbColor = ta.getColor(R.styleable.FastScroller_fastScrollThumbColor, 0xff000000);
            int bubbleColor = ta.getColor(R.styleable.FastScroller_fastScrollPopupBgColor, 0xff000000);
            int bubbleTextColor = ta.getColor(R.styleable.FastScroller_fastScrollPopupTextColor, 0xffffffff);
            // The bubble is made 20 larger than the text size in the same units, and its radius is
            // half of that. The default 38 gives 58 before ActivityHelper.dpToPx.
            int bubbleTextSize = ta.getInt(R.styleable.FastScroller_fastScrollPopupTextSize, 38);
            trackPaint.setColor(trackColor);
            thumbPaint.setColor(thumbColor);
            bubble.bgPaint.setColor(bubbleColor);

            recyclerView.invalidate(bubble.bubbleRect);
            bubble.textPaint.setColor(bubbleTextColor);
            recyclerView.invalidate(bubble.bubbleRect);
            bubble.textPaint.setTextSize(ActivityHelper.dpToPx(bubbleTextSize));
            bubble.bubbleSize = ActivityHelper.dpToPx(bubbleTextSize + 20);
            bubble.bubbleRadius = bubble.bubbleSize / 2;
            recyclerView.invalidate(bubble.bubbleRect);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading an attribute
            // throws.
            ta.recycle();
        }

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // While dragging, the run is dropped and the thumb stays visible.
                if (!dragging) {
                    if (fadeAnimator != null){
                        fadeAnimator.cancel();
                    }

                    // Slides by +30 in left-to-right layouts and by -30 in right-to-left ones.
                    int direction = ActivityHelper.isRtl(recyclerView.getResources()) ? -1 : 1;
                    // ObjectAnimator drives this through setOffsetX and getOffsetX, which it finds
                    // by the property name.
                    fadeAnimator = ObjectAnimator.ofInt(FastScroller.this, "offsetX", 30 * direction);
                    fadeAnimator.setInterpolator(new FastOutLinearInInterpolator());
                    fadeAnimator.setDuration(200);
                    fadeAnimator.start();
                }
            }
        };

        parent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Skipped while a slide-in is already running, so a stream of scroll events
                // doesn't restart it each time.
                if (!animatingOut){
                    if (fadeAnimator != null){
                        fadeAnimator.cancel();
                    }
                    fadeAnimator = ObjectAnimator.ofInt(FastScroller.this, "offsetX", 0);
                    fadeAnimator.setInterpolator(new LinearOutSlowInInterpolator());
                    fadeAnimator.setDuration(150);
                    fadeAnimator.addListener(new ScrollerFadeListener(FastScroller.this));
                    animatingOut = true;
                    fadeAnimator.start();
                }

                // Each scroll pushes the hide back by autoHideDelay, so the thumb slides out only
                // after scrolling has paused that long.
                if (autoHide) {
                    scheduleHide();
                } else {
                    if (recyclerView != null) {
                        recyclerView.removeCallbacks(hideRunnable);
                    }
                }
            }
        });

        // Starts the first hide countdown before any scroll happens.
        if (autoHide) {
            scheduleHide();
        }
    }

    /**
     * thumbPosition is the thumb's top-left corner as set by moveTo. hitTest and the bubble anchor
     * are both measured from it.
     */
    public void onTouchEvent(MotionEvent event, int downX, int downY, int lastY) {
        final ViewConfiguration config = ViewConfiguration.get(this.recyclerView.getContext());
        final int action = event.getAction();
        final int eventY = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (hitTest(downX, downY)) {
                    // Saves where inside the thumb the finger landed, so the drag keeps that point
                    // under the finger rather than snapping the thumb's top to it.
                    touchOffset = downY - thumbPosition.y;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture hides the bubble at once by zeroing its alpha, with no
                // animation.
                touchOffset = 0;
                if (dragging) {
                    dragging = false;
                    bubble.alpha = 0;
                    recyclerView.invalidate(bubble.bubbleRect);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag starts only on a thumb hit where eventY and downY differ by more than the
                // system touch slop.
                if (!dragging && hitTest(downX, downY) && Math.abs(eventY - downY) > config.getScaledTouchSlop()) {
                    // Keeps the parent from taking over the gesture once the drag has started.
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    // Shifts the grab point by lastY - downY.
                    touchOffset += lastY - downY;
                    if (!bubble.shown) {
                        bubble.shown = true;
                        if (bubble.alphaAnimator != null) {
                            bubble.alphaAnimator.cancel();
                        }
                        bubble.alphaAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f);
                        bubble.alphaAnimator.setDuration(200);
                        bubble.alphaAnimator.start();
                    }
                }
                if (dragging) {
                    final int top = 0;
                    // The thumb top ranges from 0 to the view height minus thumbHeight, and ratio
                    // maps that range to 0..1. With height 1000 and thumbHeight 100, a clamped y
                    // of 450 gives ratio 0.5.
                    final int bottom = recyclerView.getHeight() - thumbHeight;
                    float boundedY = Math.max(top, Math.min(bottom, eventY - touchOffset));
                    float ratio = (boundedY - top) / (bottom - top);
                    String value = "";
                    try {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        int itemCount = adapter.getItemCount();

                        // With an empty adapter there is no scroll and no section name, so value
                        // stays empty and the bubble alpha becomes 0 below.
                        if (itemCount != 0) {
                            int spanCount = 1;
                            int rowCount = itemCount;
                            boolean gridLayout = recyclerView.getLayoutManager() instanceof GridLayoutManager;
                            if (gridLayout) {
                                int columnCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
                                // A partial last row rounds up: 10 items in 3 columns make 4 rows.
                                rowCount = (int)Math.ceil((double) itemCount / columnCount);
                                spanCount = columnCount;
                            }
                            // Stop scrolling before attempting to jump to new position
                            recyclerView.stopScroll();

                            // Ratio indicates where the thumb is, with this value we calculate
                            // the equivalent position in recyclerview's scroll range
                            recyclerView.updateScrollState(recyclerView.scrollState);
                            final float itemPosition = itemCount * ratio;
                            // The pixel offset is split into an item position, spanCount * offset
                            // / rowHeight in integer division, and the remainder, passed as a
                            // negative pixel offset. With one column, offset 250 and rowHeight
                            // 100, the list shows position 2 moved up by 50.
                            final float availableScrollHeight = recyclerView.getAvailableScrollHeight(rowCount, recyclerView.scrollState.rowHeight, 0);
                            // Get the actual RecyclerView's offset
                            int offset = (int) (availableScrollHeight * ratio);

                            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(spanCount * offset / recyclerView.scrollState.rowHeight, -(offset % recyclerView.scrollState.rowHeight));

                            if (adapter instanceof fastRecyclerView.SectionIndexer) {
                                // At ratio 1, itemPosition equals itemCount, one past the last
                                // index, so it is pulled back by one: 10 items give index 9.
                                final int firstVisiblePosition = (int) (ratio == 1f ? itemPosition - 1f : itemPosition);
                                value = ((fastRecyclerView.SectionIndexer)adapter).getSectionName(firstVisiblePosition);
                            }
                        }
                    } catch (Exception e) {
                       // Any exception, such as a null adapter, is caught here; value is then
                       // still empty, which hides the bubble below, and the drag goes on.
                       e.printStackTrace();
                    }

                    // A null section name leaves the bubble's text and alpha unchanged; an empty
                    // one hides the bubble.
                    if (value != null) {
                        if (!value.equals(bubble.sectionText)) {
                            bubble.sectionText = value;
                            bubble.textPaint.getTextBounds(value, 0, value.length(), bubble.textBounds);
                            // Widen the text bounds to the measured text width
                            bubble.textBounds.right = (int) (bubble.textPaint.measureText(value) + bubble.textBounds.left);
                        }
                        bubble.alpha = !value.isEmpty() ? 1f : 0f;
                        recyclerView.invalidate(bubble.bubbleRect);
                    }

                    // Place the bubble beside the thumb and invalidate the old and new area
                    final int anchorY = thumbPosition.y;
                    // dirtyRect starts as the old bubble area and is then joined with the new one,
                    // so a single invalidate clears the old spot and paints the new one.
                    bubble.dirtyRect.set(bubble.bubbleRect);
                    if (bubble.isShowing()) {
                        final int minTop = recyclerView.scroller.thumbWidth;
                        final int padding = (bubble.bubbleSize - bubble.textBounds.height()) / 2;
                        final int size = bubble.bubbleSize;
                        // The width is at least bubbleSize and grows to fit the text, with the
                        // same padding on both sides.
                        final int width = Math.max(size, padding * 2 + bubble.textBounds.width());
                        // In right-to-left layouts the bubble's left edge sits two thumb widths
                        // from the left. Otherwise its right edge sits two thumb widths from the
                        // right.
                        if (ActivityHelper.isRtl(bubble.resources)) {
                            bubble.bubbleRect.left = recyclerView.scroller.thumbWidth * 2;
                            bubble.bubbleRect.right = bubble.bubbleRect.left + width;
                        } else {
                            bubble.bubbleRect.right = recyclerView.getWidth() - recyclerView.scroller.thumbWidth * 2;
                            bubble.bubbleRect.left = bubble.bubbleRect.right - width;
                        }
                        // Puts the bubble's bottom at the thumb's vertical centre, then keeps it
                        // at least thumbWidth from the top and the bottom of the view.
                        bubble.bubbleRect.top = recyclerView.scroller.thumbHeight / 2 + (anchorY - size);
                        bubble.bubbleRect.top = Math.max(minTop, Math.min(bubble.bubbleRect.top, recyclerView.getHeight() - minTop - size));
                        bubble.bubbleRect.bottom = bubble.bubbleRect.top + size;
                    } else {
                        // A hidden bubble gets an empty rect, so only its old area is invalidated.
                        bubble.bubbleRect.setEmpty();
                    }
                    bubble.dirtyRect.union(bubble.bubbleRect);
                    recyclerView.invalidate(bubble.dirtyRect);

                }
                break;
        }
    }

    public final boolean hitTest(int x, int y) {
        // For example, a thumb 5 by 35 with hitSlop -30 gives a touch rect of 65 by 95 around it.
        hitRect.set(thumbPosition.x, thumbPosition.y, thumbPosition.x + thumbWidth, thumbPosition.y + thumbHeight);
        hitRect.inset(hitSlop, hitSlop);

        return hitRect.contains(x, y);
    }

    public final void scheduleHide() {
        if (recyclerView != null) {
            // Removing first keeps a single pending hide, so repeated calls restart the delay
            // instead of stacking runs.
            recyclerView.removeCallbacks(hideRunnable);
            recyclerView.postDelayed(hideRunnable, autoHideDelay);
        }
    }

    public void moveTo(int x, int y) {
        // An unchanged position skips the invalidate.
        if (thumbPosition.x == x && thumbPosition.y == y) {
            return;
        }
        // The area covers the whole track strip at the thumb's x, from the top of the view to the
        // bottom, because draw paints the track down the full height.
        prevRect.set(thumbPosition.x + thumbOffset.x, thumbOffset.y,
                thumbPosition.x + thumbOffset.x + thumbWidth, recyclerView.getHeight() + thumbOffset.y);
        thumbPosition.set(x, y);
        newRect.set(thumbPosition.x + thumbOffset.x, thumbOffset.y,
                thumbPosition.x + thumbOffset.x + thumbWidth, recyclerView.getHeight() + thumbOffset.y);
        prevRect.union(newRect);
        recyclerView.invalidate(prevRect);
    }

    /** The track and thumb at thumbPosition, shifted by the hide slide, then the bubble. */
    public void draw(Canvas canvas) {
        if (thumbPosition.x < 0 || thumbPosition.y < 0) {
            return;
        }
        int left = thumbPosition.x + thumbOffset.x;
        canvas.drawRect(left, thumbOffset.y, left + thumbWidth, recyclerView.getHeight() + thumbOffset.y, trackPaint);
        canvas.drawRect(left, thumbPosition.y + thumbOffset.y, left + thumbWidth, thumbPosition.y + thumbOffset.y + thumbHeight, thumbPaint);
        bubble.draw(canvas);
    }

    // Property "offsetX" of the hide and show animators.
    public void setOffsetX(int x) {
        // The same invalidation as moveTo, but here the strip moves sideways on each animation
        // frame.
        prevRect.set(thumbPosition.x + thumbOffset.x, thumbOffset.y,
                thumbPosition.x + thumbOffset.x + thumbWidth, recyclerView.getHeight() + thumbOffset.y);
        thumbOffset.x = x;
        newRect.set(thumbPosition.x + thumbOffset.x, thumbOffset.y,
                thumbPosition.x + thumbOffset.x + thumbWidth, recyclerView.getHeight() + thumbOffset.y);
        prevRect.union(newRect);
        recyclerView.invalidate(prevRect);
    }

    /**
     * The getter paired with setOffsetX for the animator property.
     */
    public int getOffsetX() {
        return thumbOffset.x;
    }
}
