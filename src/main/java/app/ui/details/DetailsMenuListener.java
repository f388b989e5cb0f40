/*
 * Handles the popup menu for one track row of SearchDetailsFragment, turning each menu item into
 * one call on MusicUtils or PlaylistHelper with the stored track id. The context or activity is
 * taken from the fragment when an item is picked, and only the queue-all item reads the stored
 * cursor.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class DetailsMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final SearchDetailsFragment fragment;
    public final long id;
    public final int position;
    /**
     * The fragment's cursor as it was when the menu opened; only the queue-all item reads it.
     */
    public final Cursor cursor;
    public final String title;

    public DetailsMenuListener(SearchDetailsFragment fragment, long id, int position, Cursor cursor, String title) {
        this.fragment = fragment;
        this.id = id;
        this.position = position;
        this.cursor = cursor;
        this.title = title;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.playlist_next: {
                MusicUtils.addSongsToQueue(fragment.getContext(), new long[]{id}, 2);
            } break;

            case R.id.action_addtoplaylist: {
                PlaylistHelper.addToPlaylist(fragment.getContext(), new long[]{id});
            } break;

            case R.id.action_addtoqueue: {
                MusicUtils.addSongsToQueue(fragment.getContext(), new long[]{id}, 3);
            } break;

            case R.id.action_addtoqueue_all: {
                // The ids of all cursor rows are read when the posted runnable runs on the main
                // looper, after the click has been handled.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        MusicUtils.addSongsToQueue(fragment.getContext(), MusicUtils.cursorToIds(cursor), 3);
                    }

                });
            } break;

            case R.id.action_play: {
                // The player gets a one-element array starting at index 0, so only this track is
                // handed over.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        MusicUtils.playSongsAndOpen(fragment.getContext(), new long[]{id}, 0);
                    }

                });

            } break;

            case R.id.action_send: {
                MusicUtils.shareSongs(fragment.getContext(), new long[]{id}, false);
            } break;

            case R.id.action_cut: {
                MusicUtils.openAudioEditor(fragment.getContext(), id);
            } break;

            case R.id.action_setring: {
                MusicUtils.setAsRingtone(fragment.getContext(), id);
            } break;

            case R.id.action_details: {
                MusicUtils.showSongInfoDialog(fragment.getContext(), id);
            } break;

            case R.id.action_search: {
                MusicUtils.searchSongInfo(fragment.getLifecycleActivity(), id, 103);
            } break;

            case R.id.action_delete: {
                MusicUtils.startDeleteActivity(fragment.getLifecycleActivity(), new long[]{id});
            } break;

        }
        // Every click is reported as handled, including item ids that match no case.
        return true;
    }
}
