/*
 * When run, sets the playback activity's clickPending flag back to false, with no check on whether
 * the activity is finishing.
 */
package app.audio.tasks;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

/**
 * Clears the playback screen's pending-click flag.
 */
public class PlaybackFlagClearer implements Runnable {
    public final Activity_Playback playback;

    public PlaybackFlagClearer(Activity_Playback playback) {
        this.playback = playback;
    }

    @Override
    public void run() {
        this.playback.clickPending = false;
    }
}
