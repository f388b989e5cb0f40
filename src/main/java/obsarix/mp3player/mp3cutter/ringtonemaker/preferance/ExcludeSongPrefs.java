/*
 * Keeps a song-length threshold in seconds as an integer preference and edits it in a dialog with
 * a seek bar. The value is loaded in onSetInitialValue, then saved on each user drag in
 * onProgressChanged, and the summary is refreshed when the dialog closes. The dialog layout must
 * contain the txt_threshold_val text view and the pref_seek seek bar.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.preferance;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.util.TimeUtils;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class ExcludeSongPrefs extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public int threshold;
    public TextView thresholdText;

    /**
     * Any exception from TimeUtils is printed and turned into an empty string, so the summary and
     * dialog label show nothing but do not crash.
     */
    public final String formatThreshold(int seconds) {
        try {
            return String.valueOf(TimeUtils.secondsToMinutes(this.getContext(), seconds));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public CharSequence getSummary() {
        // Up to one minute the raw number is shown (45 gives "45" plus the seconds string). Above
        // it, 90 goes through formatThreshold and gets the minutes string.
        if (threshold <= 60) {
            return threshold + " " + getContext().getString(R.string.seconds);
        }
        return formatThreshold(threshold) + " " + getContext().getString(R.string.minutes);
    }

    public ExcludeSongPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View onCreateDialogView() {
        // The listener is attached before setProgress, so the setProgress call can reach
        // onProgressChanged, where the fromUser check keeps it from saving.
        View v = super.onCreateDialogView();
        thresholdText = v.findViewById(R.id.txt_threshold_val);
        thresholdText.setText(formatThreshold(threshold));

        SeekBar bar = v.findViewById(R.id.pref_seek);
        bar.setOnSeekBarChangeListener(this);
        // The range is 0 to 300 seconds, so a stored threshold above 300 is shown clamped to the
        // bar's end.
        bar.setMax(60 * 5); // Five minutes
        bar.setProgress(threshold);
        return v;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Runs for both OK and cancel, only to redraw the summary. Values dragged before a cancel
        // are already saved.
        notifyChanged();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Used when the XML default attribute is missing, giving 100 seconds.
        return a.getInt(index, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            threshold = progress;
            persistInt(progress);
            thresholdText.setText(formatThreshold(progress));
        }
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            threshold = (Integer) defaultValue;
            // Saved too, so the song filter (MusicUtils) reads the value the summary shows.
            persistInt(threshold);
        } else {
            // If nothing is stored, the current field value is kept as the fallback.
            threshold = getPersistedInt(threshold);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
