package app.audio.tasks;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

/**
 * Clears the playback screen's pending-action flag unless the activity is finishing.
 */
public class PlaybackFlagResetter implements Runnable {
    /**
     * Held strongly, so a delayed post keeps the activity alive until it runs.
     */
    public final Activity_Playback playback;

    public PlaybackFlagResetter(Activity_Playback playback) {
        this.playback = playback;
    }

    @Override
    public void run() {
        if (!this.playback.isFinishing()) {
            this.playback.actionPending = false;
        }
    }
}
