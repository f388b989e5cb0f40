/*
 * Opens the track context popup for an album row of SearchAdapter. The chosen action runs on a
 * one-element id array built from that row's AlbumInfo albumId. Actions that take a single song
 * use the first id, while list actions take the whole array. Play and add-to-queue-all are posted
 * to the looper; every other action runs inside the menu callback.
 */
package app.music.adapter;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.model.AlbumInfo;
import app.playlist.PlaylistHelper;
import app.music.mediastore.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class TrackMenuClickListener implements View.OnClickListener {
    public final SearchAdapter adapter;
    /**
     * Bind-time row index; the item at this index must be an AlbumInfo whenever a menu item is
     * clicked.
     */
    public final int position;

    public TrackMenuClickListener(SearchAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(this.adapter.activity, v);
        popupMenu.inflate(R.menu.context_music_track);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The id is read on each click, so the cast applies to whatever item sits at
                // position at that moment.
                long[] ids = new long[]{((AlbumInfo) adapter.items.get(position)).albumId};
                switch (item.getItemId()) {
                    case R.id.action_play:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so that playback starts after this callback returns.
                                MusicUtils.playSongsAndOpen(adapter.activity, ids, 0);
                            }
                        });
                        break;
                    case R.id.action_addtoplaylist:
                        // Adding to a playlist runs immediately, unlike playback, which is posted.
                        PlaylistHelper.addToPlaylist(adapter.activity, ids);
                        break;
                    case R.id.action_cut:
                        // Editing, ringtone, details and search all act on ids[0], which always
                        // exists because the array has exactly one element.
                        MusicUtils.openAudioEditor(adapter.activity,ids[0]);
                        break;
                    case R.id.action_addtoqueue_all:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The add-to-queue-all item and the add-to-queue item below both
                                // pass 3, while play next passes 2, to the same MusicUtils call.
                                MusicUtils.addSongsToQueue(adapter.activity, ids, 3);
                            }
                        });
                        break;
                    case R.id.playlist_next:
                        MusicUtils.addSongsToQueue(adapter.activity, ids, 2);
                        break;
                    case R.id.action_addtoqueue:
                        MusicUtils.addSongsToQueue(adapter.activity, ids, 3);
                        break;
                    case R.id.action_setring:
                        MusicUtils.setAsRingtone(adapter.activity, ids[0]);
                        break;
                    case R.id.action_details:
                        MusicUtils.showSongInfoDialog(adapter.activity, ids[0]);
                        break;
                    case R.id.action_search:
                        // Search passes the value 103 along with the id.
                        MusicUtils.searchSongInfo(adapter.activity, ids[0], 103);
                        break;
                    case R.id.action_send:
                        MusicUtils.shareSongs(
                                adapter.activity, ids, false
                        );
                        break;
                    case R.id.action_delete:
                        MusicUtils.startDeleteActivity(
                                adapter.activity, ids
                        );
                        break;
                }
                // Every item, including ids that match no case, is reported as handled.
                return true;
            }
        });
        popupMenu.show();
    }
}
