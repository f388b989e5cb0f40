package app.rate;

import android.widget.RatingBar;

/**
 * Static, so it keeps the last rating bar set until it is replaced.
 */
public final class  RatingBarHolder {

    /**
     * Rating bar of the rate dialog.
     */
    public static RatingBar ratingBar;
}
