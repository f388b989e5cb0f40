package app.ui.util;

import android.content.Context;

import java.util.Locale;

/** Time text for the settings (ExcludeSongPrefs' summary and dialog). */
public class TimeUtils {

    /** Seconds as "m:ss", e.g. 100 gives "1:40". */
    public static String secondsToMinutes(Context context, int seconds) {
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
