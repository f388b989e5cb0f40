/*
 * Handles the per-track popup menu opened from TrackListFragment.onItemClick, using values
 * captured when the popup was built. Most actions pass a single-element array holding the track
 * id. Play and "add all to queue" are posted to a Handler through PlayTrackRunnable and
 * AddTrackQueueRunnable, which read this object's fields when they run.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class TrackMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Supplies the context and activity for every action.
     */
    public final TrackListFragment fragment;
    /**
     * Copied from the cursor at click time, so it stays correct after the cursor moves.
     */
    public final long id;
    public final int position;
    /**
     * The adapter's cursor itself; "add all to queue" reads every id from it when the posted
     * runnable runs.
     */
    public final Cursor cursor;
    public final String title;

    public TrackMenuListener(TrackListFragment fragment, long id, int position, Cursor cursor, String title) {
        this.fragment = fragment;
        this.id = id;
        this.position = position;
        this.cursor = cursor;
        this.title = title;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_play:
                // Posted, so playback starts after the menu callback returns.
                new Handler().post(new PlayTrackRunnable(this));
                break;
            case R.id.playlist_next:
                // Next-in-queue uses mode 2; plain add-to-queue uses mode 3.
                MusicUtils.addSongsToQueue(fragment.getContext(),
                        new long[]{id}, 2);
                break;
            case R.id.action_addtoqueue:
                MusicUtils.addSongsToQueue(fragment.getContext(),
                        new long[]{id}, 3);
                break;
            case R.id.action_addtoqueue_all: {
                // Queues every track in the list, not just this one.
                new Handler().post(new AddTrackQueueRunnable(this));
            }
            break;
            case R.id.action_addtoplaylist:
                PlaylistHelper.addToPlaylist(fragment.getContext(), new long[]{id});
                break;
            case R.id.action_send:
                MusicUtils.shareSongs(fragment.getContext(), new long[]{id}, false);
                break;
            case R.id.action_delete:
                MusicUtils.startDeleteActivity(fragment.getLifecycleActivity(), new long[]{id});
                break;
            case R.id.action_cut:
                MusicUtils.openAudioEditor(fragment.getContext(), id);
                break;
            case R.id.action_setring:
                MusicUtils.setAsRingtone(fragment.getContext(), id);
                break;
            case R.id.action_search:
                MusicUtils.searchSongInfo(fragment.getLifecycleActivity(), id, 103);
                break;
            case R.id.action_details:
                MusicUtils.showSongInfoDialog(fragment.getContext(), id);
                break;
            default:
                // Unknown items are reported as handled, the same as known ones.
                return true;
        }
        return true;
    }
}
