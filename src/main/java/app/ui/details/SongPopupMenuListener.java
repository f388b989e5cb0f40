/*
 * Carries out a song popup menu's choices for a fixed array of song ids given at construction,
 * using the fragment's activity as context. Delete and share run at once; add to playlist, play
 * and both queue actions are posted to a Handler and run on a later pass of the looper, after the
 * click has returned.
 */
package app.ui.details;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;

import app.playlist.PlaylistHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class SongPopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ArtistDetailFragment fragment;
    /**
     * Captured once; later selection changes in the fragment do not reach this listener.
     */
    public final long[] songIds;

    public SongPopupMenuListener(ArtistDetailFragment fragment, long[] songIds) {
        this.fragment = fragment;
        this.songIds = songIds;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                MusicUtils.startDeleteActivity(fragment.getLifecycleActivity(), songIds);
                break;
            case R.id.action_addtoplaylist:
                // new Handler() binds to the calling thread's looper, which for a menu click is
                // the main thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistHelper.addToPlaylist(fragment.getLifecycleActivity(), songIds);
                    }
                });
                break;
            case R.id.action_play:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.playSongsAndOpen(fragment.getLifecycleActivity(), songIds, 0);
                    }
                });
                break;
            case R.id.action_send:
                MusicUtils.shareSongs(fragment.getLifecycleActivity(), songIds, false);
                break;
            // playlist_next and action_addtoqueue differ only in the mode passed to
            // addSongsToQueue, 2 versus 3.
            case R.id.playlist_next:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.addSongsToQueue(fragment.getLifecycleActivity(), songIds, 2);
                    }
                });
                break;
            case R.id.action_addtoqueue:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.addSongsToQueue(fragment.getLifecycleActivity(), songIds, 3);
                    }
                });
                break;
        }
        // True for every item, so even an id not listed above counts as handled.
        return true;
    }

}
