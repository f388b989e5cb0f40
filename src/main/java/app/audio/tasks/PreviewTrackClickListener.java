/*
 * On a tap, passes the previewed track to MusicUtils.shareSongs as a one-element id array, with
 * false as the last argument. Taps are ignored while trackId is below 1.
 */
package app.audio.tasks;

import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview;

import app.music.mediastore.MusicUtils;

/**
 * Passes the previewed track to MusicUtils when tapped.
 */
public class PreviewTrackClickListener implements View.OnClickListener {
    public final Audio_preview preview;

    public PreviewTrackClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        if (this.preview.trackId >= 1) {
            MusicUtils.shareSongs(this.preview, new long[]{this.preview.trackId}, false);
        }
    }
}
