package app.audio.tasks;

import android.content.SharedPreferences;
import android.graphics.Color;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

import colorpicker.ColorPickerDialog;
import app.util.MediaUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Stores the picked color as the primary theme color and a derived secondary color.
 */
public class ThemeColorListener implements ColorPickerDialog.OnColorSelectedListener {
    public final Activity_Playback playback;

    public ThemeColorListener(Activity_Playback playback) {
        this.playback = playback;
    }

    @Override
    public void onColorSelected(int color) {
        // commit() writes the primary color synchronously, before the secondary is derived.
        this.playback.preferences.edit().putInt(this.playback.getString(R.string.key_primarycolor), color).commit();
        SharedPreferences.Editor editor = this.playback.preferences.edit();
        String key = this.playback.getString(R.string.key_secondarycolor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Alpha is kept from the picked color. Only red, green and blue pass through darkenChannel with
        // 0.2.
        int adjustedRed = MediaUtils.darkenChannel(red, 0.2);
        int adjustedGreen = MediaUtils.darkenChannel(green, 0.2);
        int adjustedBlue = MediaUtils.darkenChannel(blue, 0.2);
        editor.putInt(key, Color.argb(Color.alpha(color), adjustedRed, adjustedGreen, adjustedBlue)).commit();
        // Sent only after both colors have been committed.
        EventBus.getDefault().post("thmclr");
    }
}
