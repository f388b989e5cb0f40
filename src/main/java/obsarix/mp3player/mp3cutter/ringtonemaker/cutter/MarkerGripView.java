/*
 * Forwards touches in raw screen X and focus gains to the MarkerListener, which does the moving.
 * Each touch gesture gives start, then moves, then one end. Without a listener the view acts as a
 * plain ImageView.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker over the waveform. Touches are passed on in screen coordinates, so the
 * drag distance does not change while the marker itself moves.
 */
public class MarkerGripView extends ImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerGripView marker, float x);

        void markerTouchMove(MarkerGripView marker, float x);

        void markerTouchEnd(MarkerGripView marker);

        /** Called when the marker gains focus. */
        void scrollToMarker(MarkerGripView marker);
    }

    public MarkerListener listener;

    public MarkerGripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            // With no listener, touches get the ImageView's normal handling.
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            // A cancel counts as an end, so the owner always sees the drag close.
            case MotionEvent.ACTION_CANCEL:
                listener.markerTouchEnd(this);
                break;
        }
        // Every event is taken once a listener is set, so this view keeps getting the rest of the
        // gesture.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) {
            // Called only when focus is gained, for example by keyboard or d-pad, not when it is
            // lost.
            listener.scrollToMarker(this);
        }
    }
}
