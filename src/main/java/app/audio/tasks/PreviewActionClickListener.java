package app.audio.tasks;

import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview;

import app.music.mediastore.MusicUtils;

/**
 * Handles taps on the preview action button.
 */
public class PreviewActionClickListener implements View.OnClickListener {
    public final Audio_preview preview;

    public PreviewActionClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        try {
            // Taps do nothing until trackId is at least 1. Exceptions from setAsRingtone are logged
            // and swallowed.
            if (this.preview.trackId >= 1) {
                MusicUtils.setAsRingtone(this.preview, this.preview.trackId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
