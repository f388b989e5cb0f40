/*
 * Holds the waveform's heights and the zoom levels, and converts between time, frames and pixels
 * for the owner. setSoundFile must be called first: it fills the heights, builds the zoom factors
 * and marks the view initialized. After that the owner sets selection, offset and playback in
 * pixels, and zoomIn and zoomOut rescale them. Touches and flings go to the listener, which also
 * hears about every draw.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ringtone.audio.app.core.sound.SoundFile;

/**
 * Waveform of a SoundFile, one bar per pixel. Positions (selection, offset, playback) are pixels
 * at the current zoom level; level 0 is the closest (2 px per frame) and each level after it halves
 * the pixels per frame.
 */
public class EditorGraph extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float velocityX);

        /** Called on every draw, so the owner can follow playback and smooth scrolling. */
        void waveformDraw();
    }

    public WaveformListener listener;
    /**
     * All three are pixels at the current zoom level; offset is the pixel shown at the view's left
     * edge.
     */
    public int selectionStart, selectionEnd, offset;
    /**
     * -1 means no playback line is drawn, and rescale leaves it at -1.
     */
    public int playbackPos = -1;
    /**
     * zoomLevelCount starts at 1, so before a file is set only level 0 exists.
     */
    public int zoomLevel, zoomLevelCount = 1;
    /**
     * Set only by setSoundFile; until then onDraw draws no waveform but still calls waveformDraw.
     */
    public boolean initialized;

    /**
     * Pixels per frame at each level, 2 / 2^i. The single default entry lets the conversions run
     * before a file is loaded.
     */
    private double[] zoomFactors = {1.0};
    private double sampleRate = 44100, samplesPerFrame = 1152;
    private int numFrames;
    private float[] heights = new float[0];
    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;

    public EditorGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(Color.rgb(120, 200, 255));
        unselectedPaint.setColor(Color.rgb(90, 90, 110));
        playbackPaint.setColor(Color.YELLOW);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (listener != null) {
                    listener.waveformFling(vx);
                }
                return true;
            }
        });
    }

    public void setSoundFile(SoundFile soundFile) {
        numFrames = soundFile.getNumFrames();
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        // Heights 0..1 between the quietest and the loudest frame
        int[] gains = soundFile.getFrameGains();
        // With zero frames the loops do not run and heights stays empty.
        int min = Integer.MAX_VALUE, max = 0;
        for (int i = 0; i < numFrames; i++) {
            min = Math.min(min, gains[i]);
            max = Math.max(max, gains[i]);
        }
        heights = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            // Example: gains 10, 20, 30 give 0, 0.5, 1; if all gains are equal every bar is 0.5.
            heights[i] = max > min ? (float) (gains[i] - min) / (max - min) : 0.5f;
        }
        // Up to five levels, from 2 px per frame down; a level is kept only while a 100 ms step is
        // still at least one pixel there.
        double framesPer100Ms = sampleRate / samplesPerFrame / 10;
        int count = 1;
        while (count < 5 && 2.0 / (1 << count) * framesPer100Ms >= 0.5) {
            count++;
        }
        zoomLevelCount = count;
        zoomFactors = new double[count];
        for (int i = 0; i < count; i++) {
            zoomFactors[i] = 2.0 / (1 << i);
        }
        // Start at the farthest level that still fills the view's width
        zoomLevel = 0;
        // Example: 1000 frames and width 600. Level 3 gives 250 and level 2 gives 500, both too
        // short; level 1 gives 1000, so level 1 is chosen. Before layout the width is 0, so the
        // farthest level is picked; if none fills the width, level 0 stays.
        for (int i = count - 1; i >= 0; i--) {
            if (numFrames * zoomFactors[i] >= getMeasuredWidth()) {
                zoomLevel = i;
                break;
            }
        }
        initialized = true;
        invalidate();
    }

    public void setDensity(float density) {
        playbackPaint.setStrokeWidth(2 * density);
        invalidate();
    }

    // Rounded up, so the last pixel still reaches the last frame when a pixel spans several
    public int getMaxPos() {
        // Example: 1001 frames at factor 0.25 gives 250.25, which becomes 251.
        return (int) Math.ceil(numFrames * zoomFactors[zoomLevel]);
    }

    public void zoomIn() {
        if (zoomLevel > 0) {
            rescale(zoomLevel - 1);
        }
    }

    public void zoomOut() {
        if (zoomLevel < zoomLevelCount - 1) {
            rescale(zoomLevel + 1);
        }
    }

    // Moves to another level, scaling the pixel positions and keeping the view's centre in place
    private void rescale(int level) {
        // Example: from level 1 (factor 1) to level 0 (factor 2) the ratio is 2. With offset 100
        // and width 600 (half 300), the centre pixel 400 becomes 800, so the new offset is 500 and
        // the same audio stays at the centre.
        double ratio = zoomFactors[level] / zoomFactors[zoomLevel];
        zoomLevel = level;
        selectionStart = (int) (selectionStart * ratio + 0.5);
        selectionEnd = (int) (selectionEnd * ratio + 0.5);
        int half = getMeasuredWidth() / 2;
        // Clamped at 0, so zooming out near the start does not scroll before the first pixel.
        offset = Math.max(0, (int) ((offset + half) * ratio) - half);
        if (playbackPos >= 0) {
            playbackPos = (int) (playbackPos * ratio);
        }
        invalidate();
    }

    public int secondsToPixels(double seconds) {
        // Seconds to frames to pixels, rounded. For example 1 s is about 38.28 frames, which at
        // factor 2 gives 76.56 and rounds to 77.
        return (int) (seconds * sampleRate / samplesPerFrame * zoomFactors[zoomLevel] + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        // Inverse of secondsToPixels without rounding, so a round trip can move by a fraction of a
        // pixel.
        return pixels * samplesPerFrame / (sampleRate * zoomFactors[zoomLevel]);
    }

    public int msToPixels(int ms) {
        // Example: 500 ms at factor 1 is 500 * 44100 / 1152000, about 19.14, which rounds to 19.
        return (int) (ms * sampleRate * zoomFactors[zoomLevel] / (1000 * samplesPerFrame) + 0.5);
    }

    public int pixelsToMs(int pixels) {
        return (int) (pixels * 1000 * samplesPerFrame / (sampleRate * zoomFactors[zoomLevel]) + 0.5);
    }

    public int secondsToFrames(double seconds) {
        // Independent of zoom: the frame index in the file, rounded to the nearest frame.
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When release ends in a fling, the detector reports it as handled, so the owner gets
        // waveformFling and no waveformTouchEnd for that gesture. Without a listener every event
        // is consumed.
        if (gestureDetector.onTouchEvent(event) || listener == null) {
            return true;
        }
        // ACTION_CANCEL matches no case, so a cancelled touch sends no end.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (initialized) {
            int width = getMeasuredWidth();
            int centre = getMeasuredHeight() / 2;
            double factor = zoomFactors[zoomLevel];
            for (int x = 0; x < width; x++) {
                int pos = offset + x;
                // Pixel to frame: at factor 2 two pixels share a frame, and at factor 0.5 each
                // pixel shows every second frame.
                int frame = (int) (pos / factor);
                // Stops past the last frame, leaving the rest of the view blank.
                if (frame >= numFrames) {
                    break;
                }
                // Heights 0..1 become 5%..95% of half the view's height, so even the quietest
                // frame shows a short line.
                float h = (heights[frame] * 0.9f + 0.05f) * centre;
                // The selection is half-open: pixel selectionEnd itself is drawn unselected.
                Paint paint = pos >= selectionStart && pos < selectionEnd ? selectedPaint : unselectedPaint;
                canvas.drawLine(x, centre - h, x, centre + h, paint);
            }
            if (playbackPos >= 0) {
                // Converted to view coordinates; it may fall outside the view and so not show.
                int x = playbackPos - offset;
                canvas.drawLine(x, 0, x, getMeasuredHeight(), playbackPaint);
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }
}
