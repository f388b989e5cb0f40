/*
 * Clears FastScroller.animatingOut when the slide-in ends or is cancelled, so that a later scroll
 * can start a new one.
 */
package app.ui.fastscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ScrollerFadeListener extends AnimatorListenerAdapter {

    public final FastScroller scroller;

    public ScrollerFadeListener(FastScroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        // hideRunnable can cancel a running slide-in.
        scroller.animatingOut = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        scroller.animatingOut = false;
    }

}
