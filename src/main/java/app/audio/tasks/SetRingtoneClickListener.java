/*
 * On a tap, if playerService is set and trackId is at least 1, plays the previewed track from
 * index 0 through MusicUtils.playSongs. It then stops the preview's own playback, opens
 * MainActivity and finishes the preview.
 */
package app.audio.tasks;

import android.content.Intent;
import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview;

import app.music.mediastore.MusicUtils;

/**
 * Plays the previewed track, then opens the main screen.
 */
public class SetRingtoneClickListener implements View.OnClickListener {
    public final Audio_preview preview;

    public SetRingtoneClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        if (this.preview.playerService != null && this.preview.trackId >= 1) {
            MusicUtils.playSongs(this.preview, new long[]{this.preview.trackId}, 0, false);
            this.preview.stopPlayback();
            this.preview.startActivity(new Intent(this.preview, MainActivity.class));
            this.preview.finish();
        }
    }
}
