/*
 * Carries out popup menu choices for a fixed array of song ids on behalf of an AlbumFragment,
 * passing them with the fragment's activity to MusicUtils or PlaylistHelper.
 */
package app.ui.details;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class AlbumMenuActionListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Its activity is looked up when each action runs, not when the listener is built.
     */
    public final AlbumFragment fragment;
    public final long[] ids;
    public AlbumMenuActionListener(final AlbumFragment fragment,
                                   final long[] ids) {
        this.fragment = fragment;
        this.ids = ids;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.playlist_next:
            // Queue, playlist and play actions are posted to a Handler on the current thread's
            // looper, so they run after the click returns; new Handler() needs a thread with a
            // Looper.
            new Handler().post(new Runnable() {
                @Override public void run() {
                    MusicUtils.addSongsToQueue(fragment.getLifecycleActivity(), ids, 2);
                }});
            break;
            case R.id.action_addtoplaylist:
            new Handler().post(new Runnable() {
                @Override public void run() {
                    PlaylistHelper.addToPlaylist(fragment.getLifecycleActivity(), ids);
                }});
            break;
            case R.id.action_addtoqueue:
            new Handler().post(new Runnable() {
                @Override public void run() {
                    MusicUtils.addSongsToQueue(fragment.getLifecycleActivity(), ids, 3);
                }});
            break;
            case R.id.action_play:
            new Handler().post(new Runnable() {
                @Override public void run() {
                    MusicUtils.playSongsAndOpen(fragment.getLifecycleActivity(), ids, 0);
                }});
            break;
            // Share and delete run at once, inside the click.
            case R.id.action_send:
            MusicUtils.shareSongs(fragment.getLifecycleActivity(), ids, false);
            break;
            case R.id.action_delete:
            MusicUtils.startDeleteActivity(fragment.getLifecycleActivity(), ids);
            break;
        }
        // Every item, matched or not, is reported handled.
        return true;
    }
}
