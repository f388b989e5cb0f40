package app.playback.callbacks;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

/* Clears the service's playback flag once a player is present. */
public class PlaybackFlagRunnable implements Runnable {
    public final MediaPlaybackService service;

    public PlaybackFlagRunnable(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // With no player the flag stays set, so running this early has no effect.
        if (this.service.player != null) {
            this.service.playbackFlag = false;
        }
    }
}
