/*
 * Draws a smooth white line through the values in points, each read as a fraction of 100 and
 * spread evenly across the padded width of the view. onDraw maps every index and value to screen
 * coordinates with toScreenX and toScreenY, joins neighbouring points with cubic curves and
 * strokes the result with linePaint. clampIndex keeps the neighbour lookups for the curve handles
 * inside the array. Nothing is drawn while points is null or empty, so the array has to be set
 * before the view shows anything.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.equalizer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.music.mediastore.ActivityHelper;

public class LineChartView extends View {

    public final Paint linePaint = new Paint();
    public Path linePath = new Path();
    public float[] points;

    public LineChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The software layer type: this view is drawn without hardware acceleration.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ActivityHelper.dpToPx(context, 2));
        linePaint.setColor(Color.parseColor("#ffffff"));
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        Paint paint = new Paint();
        paint.set(linePaint);
        paint.setColor(Color.parseColor("#a0ffffff"));
        paint.setStrokeWidth(ActivityHelper.dpToPx(context, 6));
        paint.setStyle(Paint.Style.STROKE);
        paint.setMaskFilter(new BlurMaskFilter(20.0f, BlurMaskFilter.Blur.INNER));
    }

    /**
     * Spreads indices evenly between the left and right padding: index 0 lands at paddingLeft and
     * index points.length - 1 at getWidth() - paddingRight. With width 500, padding 10 on each
     * side and 5 points, index 2 maps to 2 / 4 * 480 + 10 = 250.
     */
    public final float toScreenX(float index) {
        float width = ((float) getWidth()) - ((float) getPaddingLeft());
        return ((index / ((float) (points.length - 1))) * (width - ((float) getPaddingRight()))) + ((float) getPaddingLeft());
    }

    /**
     * Value 0 maps to the bottom edge of the content area and fullScale to its top edge. Values
     * outside 0..fullScale land in the padding or beyond it.
     */
    public final float toScreenY(float value, float fullScale) {
        float height = ((float) getHeight()) - ((float) getPaddingTop()) - ((float) getPaddingBottom());
        // With content height 200, top padding 10 and a full scale of 100, a
        // value of 25 maps to 200 - 50 + 10 = 160.
        return (height - ((value / fullScale) * height)) + ((float) getPaddingTop());
    }

    /**
     * An index of -1 becomes 0 and any index past the end becomes the last one, so the first and
     * last segments reuse their own end points as neighbours.
     */
    public final int clampIndex(int i) {
        return i > points.length - 1 ? points.length - 1 : i < 0 ? 0 : i;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.points != null && this.points.length > 0) {
            float maxValue = this.points[0];
            for (int i = 1; i < this.points.length; i++) {
                if (this.points[i] > maxValue) {
                    maxValue = this.points[i];
                }
            }
            this.linePath.reset();
            Path path = new Path();
            // The path starts at the first point, and each loop pass appends the curve to the next
            // point, so n points give n - 1 segments.
            path.moveTo(toScreenX(0f), toScreenY(this.points[0], 100.0f));
            // Each segment is a cubic curve whose control points follow the neighbouring points.
            for (int i = 0; i < this.points.length - 1; i++) {
                float screenX = toScreenX(i);
                float screenY = toScreenY(this.points[i], 100.0f);
                float screenX2 = toScreenX(i + 1);
                float screenY2 = toScreenY(this.points[clampIndex(i + 1)], 100.0f);
                // The first handle moves away from the start point by 15% of the vector from the
                // previous point to the end point. The second handle moves back from the end point
                // by 15% of the vector from the start point to the following point. Both handles
                // at a joint are parallel to the chord across it, so adjacent curves share a
                // tangent and the line has no corners.
                path.cubicTo(
                        (((screenX2 - toScreenX(clampIndex(i - 1))) * 0.15f) + screenX),
                        (((screenY2 - toScreenY(this.points[clampIndex(i - 1)], 100.0f)) * 0.15f) + screenY),
                        (screenX2 - ((toScreenX(clampIndex(i + 2)) - screenX) * 0.15f)),
                        (screenY2 - ((toScreenY(this.points[clampIndex(i + 2)], 100.0f) - screenY) * 0.15f)),
                        screenX2, screenY2);
            }
            this.linePath = path;
            canvas.drawPath(this.linePath, this.linePaint);
        }

    }
}
