/*
 * Starts, on long press, a Runnable that reports elapsed time and a call count and then reposts
 * itself every interval ms while the button stays pressed. Lifting or cancelling the touch removes
 * the pending Runnable. An ordinary touch goes to the superclass untouched.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.customViews;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, once long-pressed, calls its listener every interval ms until released.
 * A plain click stays an ordinary click.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        void onRepeat(View v, long duration, int repeatcount);
    }

    public RepeatListener listener;
    public long interval = 500;
    private long startTime;
    private int repeatCount;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // duration is the time in ms since the long press began, and repeatCount is 0 on
                // the first call and grows by one each time, so the calls get (0, 0), then about
                // (500, 1) and so on.
                listener.onRepeat(RepeatingImageButton.this, SystemClock.elapsedRealtime() - startTime, repeatCount++);
            }
            // Tested after the report, so the last call still happens; once the button is no
            // longer pressed the chain stops by itself.
            if (isPressed()) {
                postDelayed(this, interval);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        // Posted, not run at once, so the first report comes on the next pass of the message
        // queue. Because super is not called, an OnLongClickListener set on this button is never
        // invoked.
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // After a long press has been handled, the superclass skips the click on release; a
            // press shorter than the long-press timeout still ends as a click.
            removeCallbacks(repeater);
        }
        return super.onTouchEvent(event);
    }
}
