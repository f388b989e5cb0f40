/*
 * Queues every track id read from the listener's cursor, passing mode 3 and the fragment's
 * context; TrackMenuListener posts it to a Handler.
 */
package app.ui.details;

import app.music.mediastore.MusicUtils;

public class AddTrackQueueRunnable implements Runnable {
    public final TrackMenuListener menuListener;

    public AddTrackQueueRunnable(TrackMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        MusicUtils.addSongsToQueue(menuListener.fragment.getContext(),
                MusicUtils.cursorToIds(menuListener.cursor), 3);
    }
}
