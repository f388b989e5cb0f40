/*
 * A custom View that draws an array of values as a smooth curve through evenly spaced points. Each
 * value is on a 0 to 100 scale and maps to a height inside the padding. onDraw builds a cubic
 * Bézier path and strokes it twice, first as a wide blurred glow and then as a thin line on top.
 * setChartData stores a copy of the data and triggers a redraw.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.equalizer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.abyutils;

public class LineChartView extends View {

    private final Paint linePaint;
    private final Paint glowPaint;
    private Path path = new Path();
    private float[] chartData;
    private static final int[] scaleSteps = new int[] { 1, 2, 5 };

    public LineChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        glowPaint = new Paint();

        if (abyutils.getApiLevel() >=11) {
            // Shadow layers and BlurMaskFilter are not drawn by hardware acceleration, so the view
            // is switched to software rendering.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(abyutils.dptopx(context, 2));
        linePaint.setColor(Color.parseColor("#40009cc2"));
        linePaint.setAntiAlias(true);
        linePaint.setShadowLayer(4, 3, 3, 0x81000000);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Copies every line setting, including the shadow, and then overrides the colour and width
        // and adds the blur.
        glowPaint.set(linePaint);
        glowPaint.setColor(Color.parseColor("#009cc2"));
        glowPaint.setStrokeWidth(abyutils.dptopx(context, 6));
        glowPaint.setStyle(Paint.Style.STROKE);
        
        glowPaint.setMaskFilter(new BlurMaskFilter(20,
                BlurMaskFilter.Blur.INNER));

    }

    private float valueToY(final float value) {
        final float height = this.getHeight() - this.getPaddingTop()
                - this.getPaddingBottom();
        // Example with height 200, paddingTop 10 and paddingBottom 0: value 100 gives y 10 at the
        // top, value 50 gives 110, and value 0 gives 210.
        return height - (value / 100f) * height + this.getPaddingTop();

    }

    /**
     * Keeps the neighbour lookups at i-1 and i+2 inside the array, so the first and last points
     * reuse themselves.
     */
    private int clampIndex(final int index) {
        if (index > this.chartData.length - 1) {
            return this.chartData.length - 1;
        } else if (index < 0) {
            return 0;
        }

        return index;
    }

    /**
     * Spreads the points evenly from the left padding to the right padding. Example: 5 points at a
     * content width of 400 put index 2 at x 200.
     */
    private float indexToX(final float index) {
        return (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight())
                * (index / (this.chartData.length - 1)) + this.getPaddingLeft();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if ((this.chartData != null) && (this.chartData.length > 0)) {
            this.path.reset();

            this.path = new Path();
            this.path.moveTo(this.indexToX(0), this.valueToY(this.chartData[0]));

            // smoothing factor for the cubic control points
            final float c = 0.15f;
            // Segment i to i+1 uses control points p_i + c*(p_{i+1} - p_{i-1}) and p_{i+1} -
            // c*(p_{i+2} - p_i). The tangent at each point therefore follows the chord between its
            // neighbours, which keeps adjacent segments joined smoothly.
            for (int i = 0; i < this.chartData.length - 1; i++) {


                final float x0 = this.indexToX(i);
                final float y0 = this.valueToY(this.chartData[i]);
                final float x1 = this.indexToX(i + 1);
                final float y1 = this.valueToY(this.chartData[this
                        .clampIndex(i + 1)]);
                this.path.cubicTo(
                        x0
                                + (c * (x1 - this.indexToX(this.clampIndex(i - 1)))),
                        y0
                                + (c * (y1 - this.valueToY(this.chartData[this
                                        .clampIndex(i - 1)]))),
                        x1
                                - (c * (this.indexToX(this.clampIndex(i + 2)) - x0)),
                        y1
                                - (c * (this.valueToY(this.chartData[this
                                        .clampIndex(i + 2)]) - y0)), x1, y1);
            }
            // The glow is drawn first so the thin line sits on top of it.
            canvas.drawPath(this.path, this.glowPaint);
            canvas.drawPath(this.path, linePaint);
        }

    }

    public void setChartData(final float[] data) {
        // The array is copied, so later changes to the caller's array are not drawn until
        // setChartData is called again.
        this.chartData = data.clone();
        this.invalidate();
    }
    
    /**
     * Only the line colour changes; the glow keeps its own colour.
     */
    public void setcolor(int color){
    	if(linePaint!=null)
    		linePaint.setColor(color);
    }
}
