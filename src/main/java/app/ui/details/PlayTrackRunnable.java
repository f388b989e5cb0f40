package app.ui.details;

import app.music.mediastore.MusicUtils;

/**
 * Plays only the captured track id (index 0 of its one-element list).
 */
public class PlayTrackRunnable implements Runnable {
    public final TrackMenuListener menuListener;

    public PlayTrackRunnable(TrackMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        MusicUtils.playSongsAndOpen(menuListener.fragment.getContext(), new long[]{menuListener.id}, 0);
    }
}
