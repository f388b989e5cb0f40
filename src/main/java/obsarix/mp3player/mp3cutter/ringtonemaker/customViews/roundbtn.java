/*
 * Draws a round knob with a pointer and turns it by the touch angle around the centre. Touch and
 * setKnobValue share one path: the position is clamped to 0..100, stored, redrawn and sent to the
 * listener. onDraw maps the stored value back to an angle in the same sweep.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary knob: a plain circle with a pointer. Dragging round its centre turns the pointer over a
 * 300 degree sweep (the gap at the bottom); the position goes to the listener as 0..100.
 */
public class roundbtn extends View {

    public interface OnKnobChangeListener {
        void onRotate(roundbtn view, int percentage);
    }

    /** The pointer's travel either side of straight up, degrees. */
    private static final float HALF_SWEEP = 150f;

    public OnKnobChangeListener listener;
    /**
     * Always 0..100; starts at 0, which puts the pointer at the left end of the sweep.
     */
    private int percentage;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public roundbtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circlePaint.setColor(0xFF424242);
        ringPaint.setColor(0xFFBDBDBD);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Widths scale with density, for example a 4 px ring and 8 px pointer at density 2.
        ringPaint.setStrokeWidth(2 * density);
        pointerPaint.setColor(0xFF42A5F5);
        pointerPaint.setStrokeWidth(4 * density);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the position (0..100) and reports it like a turn by hand. */
    public void setKnobValue(int percentage) {
        // Out-of-range input is clamped, so 130 becomes 100 and -5 becomes 0.
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
        // The listener is called even when the value is unchanged or set from code; only the touch
        // path skips unchanged values.
        if (listener != null) {
            listener.onRotate(this, this.percentage);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the ring's stroke so the ring is not clipped at the view's edge; a view too
        // small for that draws nothing.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // Value to angle: 0 gives -150 degrees, 50 gives 0 (straight up), 100 gives +150.
        double angle = Math.toRadians(-HALF_SWEEP + percentage * (2 * HALF_SWEEP) / 100f);
        // Sine gives x and minus cosine gives y because screen y grows downward; the pointer runs
        // from 30% to 85% of the radius.
        canvas.drawLine(cx + (float) Math.sin(angle) * radius * 0.3f, cy - (float) Math.cos(angle) * radius * 0.3f,
                cx + (float) Math.sin(angle) * radius * 0.85f, cy - (float) Math.cos(angle) * radius * 0.85f,
                pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a tap turns the knob to the touched angle
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // 0 degrees is straight up, growing clockwise; beyond the sweep the knob stops at its end
                float angle = (float) Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                        getHeight() / 2f - event.getY()));
                // atan2 gives -180..180. Touches in the bottom gap clamp to the nearer end, so
                // crossing the gap jumps between 0 and 100.
                angle = Math.max(-HALF_SWEEP, Math.min(HALF_SWEEP, angle));
                // Angle to value: -150 gives 0, 0 gives 50, 75 gives round(225 * 100 / 300) = 75.
                int value = Math.round((angle + HALF_SWEEP) * 100f / (2 * HALF_SWEEP));
                // Skips redraws and listener calls for moves that do not change the value.
                if (value != percentage) {
                    setKnobValue(value);
                }
                return true;
            default:
                return true;
        }
    }
}
