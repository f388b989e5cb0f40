/*
 * Handles clicks in a popup menu for a fixed array of song ids, sending each known item id to a
 * MusicUtils or PlaylistHelper call. Play, add to playlist, add to queue and play next are posted
 * to a new Handler for the current thread's looper, so they run after the click handler returns.
 * Share and delete run at once. Every click reports as handled, including item ids that match no
 * case. The fragment is held only to reach its activity at the moment each action runs.
 */
package app.ui.details;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class SongMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final long[] songIds;
    public final  ComposerListFragment fragment;

    public SongMenuListener(ComposerListFragment fragment , long[] songIds) {
        this.fragment = fragment;
        this.songIds = songIds;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId())
        {
            case R.id.action_play:
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts playback of the songs from index 0.
                        MusicUtils.playSongsAndOpen(fragment.getLifecycleActivity(),songIds,0);
                    }
                });
                break;
            case R.id.action_addtoplaylist:
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistHelper.addToPlaylist(fragment.getLifecycleActivity(), songIds);
                    }
                });
                break;
            case R.id.action_addtoqueue:
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses 3 as the queue argument, where the play-next item passes 2 to the
                        // same method.
                        MusicUtils.addSongsToQueue(fragment.getLifecycleActivity(), songIds, 3);
                    }
                });
                break;
            case R.id.action_send:
                MusicUtils.shareSongs(fragment.getLifecycleActivity(),songIds,false);
                break;
            case R.id.playlist_next:
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.addSongsToQueue(fragment.getLifecycleActivity(), songIds, 2);
                    }
                });
                break;
            case R.id.action_delete:
                MusicUtils.startDeleteActivity(fragment.getLifecycleActivity(), songIds);
                break;
        }

        // Returning true marks the click as handled even when no case matched.
        return true;
    }
}
