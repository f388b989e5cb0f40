/*
 * Opens the album context popup for a search result row and runs the chosen action on the song ids
 * that the row resolves to. SearchAdapter binds one instance per row, giving it the row's position
 * and a flag that chooses how the ids are found. Flagged rows read the item as a SongInfo and ask
 * MusicUtils for that album's songs. Unflagged rows read it as a PlaylistInfo and query the media
 * store by artist_id. The ids are resolved again on every menu click, then handed to MusicUtils or
 * PlaylistHelper for playback, playlist, queue, share or delete.
 */
package app.music.adapter;

import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.model.SongInfo;
import app.model.PlaylistInfo;
import app.playlist.PlaylistHelper;
import app.music.mediastore.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class AlbumMenuClickListener2 implements View.OnClickListener {
    public final SearchAdapter adapter;
    /**
     * Row index captured when the adapter bound the row; getIds reads the adapter's items at this
     * index when a menu item is clicked.
     */
    public final int position;
    /**
     * Chooses the lookup in getIds: true casts the item to SongInfo and false casts it to
     * PlaylistInfo, so it must match the item type stored at position.
     */
    public final boolean isAlbum;


    public AlbumMenuClickListener2(SearchAdapter adapter, boolean isAlbum, int position) {
        this.adapter = adapter;
        this.isAlbum = isAlbum;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(this.adapter.activity, v);
        popupMenu.inflate(R.menu.context_music_album);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Ids are looked up on each menu click, not once when the popup opens, so every
                // selection reflects the media store at that moment.
                long[] ids = this.getIds();
                // A null result consumes the click without doing anything; returning true still
                // tells the popup the item was handled.
                if (ids == null) return true;
                switch (item.getItemId()) {
                    case R.id.action_play:
                        // Queues playback on the current thread's looper so it runs after this
                        // menu callback returns; the Runnable captures the ids array.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(adapter.activity, ids, 0);
                            }
                        });
                        break;
                    case R.id.action_addtoplaylist:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                PlaylistHelper.addToPlaylist(adapter.activity, ids);
                            }
                        });
                        break;
                    case R.id.playlist_next:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The play-next item passes 2, and the add-to-queue item below
                                // passes 3, to the same MusicUtils call.
                                MusicUtils.addSongsToQueue(adapter.activity, ids, 2);
                            }
                        });
                        break;
                    case R.id.action_addtoqueue:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.addSongsToQueue(adapter.activity, ids, 3);
                            }
                        });
                        break;
                    case R.id.action_send:
                        // Sharing and deletion run directly inside the callback instead of being
                        // posted.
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
                return true;
            }

            private long[] getIds() {
                if (isAlbum) {
                    // The item's trackId is turned into a string and used as the album key for the
                    // song lookup.
                    return MusicUtils.getSongIdsForAlbum(
                            adapter.activity,
                            String.valueOf(((SongInfo) adapter.items.get(
                                    position
                            )).trackId)
                    );
                } else {
                    // Selects only the _ID column of external audio rows whose artist_id equals
                    // the item's playlistId, ordered by track number.
                    Cursor cursor = MusicUtils.safeQuery(
                            adapter.activity,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Media._ID
                            },
                            "artist_id=" + String.valueOf(((PlaylistInfo) adapter.items.get(position)).playlistId),
                            null,
                            MediaStore.Audio.Media.TRACK
                    );
                    // Starts as MusicUtils.emptyIds, so a null cursor returns that array rather
                    // than null.
                    long[] result = MusicUtils.emptyIds;
                    if (cursor != null) {
                        // The array is sized to the row count. With three matching rows the loop
                        // below fills indexes 0, 1 and 2 in track order; with zero rows the array
                        // stays empty and the loop is skipped.
                        result = new long[cursor.getCount()];
                        int idColumn;
                        // Moves to the first row before reading; each loop pass reads the current
                        // row and then advances.
                        cursor.moveToFirst();
                        try {
                            idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        } catch (IllegalArgumentException ex) {
                            idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        }
                        for (int i = 0; i < result.length; i++) {
                            result[i] = cursor.getLong(idColumn);
                            cursor.moveToNext();
                        }
                        // The cursor is closed only after every id has been copied out.
                        cursor.close();
                    }
                    return result;
                }
            }
        });
        popupMenu.show();
    }
}
