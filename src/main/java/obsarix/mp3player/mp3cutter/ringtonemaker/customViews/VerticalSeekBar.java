/*
 * Turns a stock SeekBar upright by swapping width and height for measure and size, so the
 * superclass lays the bar out as if it were horizontal. It draws with a rotated canvas and maps
 * touch height to progress itself. Reports go to seekListener in the order start, changes, stop.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright (maximum at the top). Its own touch handling reports to the public
 * seekListener, which the equalizer screen sets instead of setOnSeekBarChangeListener.
 */
public class VerticalSeekBar extends SeekBar {

    public OnSeekBarChangeListener seekListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the sizes swapped, so its track length is this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with the specs swapped, then the result is flipped back so the view itself is
        // tall and narrow.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn the bar would lie above the view; shifting by the height
        // brings it back into the view, with progress growing upward.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // moves the thumb, which the superclass places for the unrotated size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false, so the touch can go to the parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (seekListener != null) {
                    seekListener.onStartTrackingTouch(this);
                }
                // fall through: the touched height is the new progress
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Y grows downward, so it is inverted: with max 100, height 400 and y 100,
                // progress is 100 - 25 = 75; the top edge gives max.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                // Clamped, since the finger may move above or below the view while dragging.
                progress = Math.max(0, Math.min(getMax(), progress));
                setProgress(progress);
                if (seekListener != null) {
                    // fromUser is always true here, even on the first touch.
                    seekListener.onProgressChanged(this, progress, true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        seekListener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                // Other actions, ACTION_CANCEL among them, are consumed without a change, so
                // onStopTrackingTouch is not called for a cancelled gesture.
                return true;
        }
    }
}
