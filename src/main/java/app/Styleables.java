package app;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/** Attribute arrays of the app's own views. */
public final class Styleables {

    // 0 autoHide, 1 autoHideDelay, 2 bubble colour, 3 bubble text colour, 4 bubble text size (dp),
    // 5 thumb colour, 6 track colour, 7 showOnScroll.
    public static final int[] FAST_SCROLLER = R.styleable.FastScroller;
}
