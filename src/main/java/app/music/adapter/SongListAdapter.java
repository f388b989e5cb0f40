/*
 * Binds a cursor of audio rows to list items showing title, artist, duration, album art and a
 * playing marker, and handles each row's popup menu. changeCursor records the cursor and resolves
 * its column indices, which bindView, getSelectedIds and onMenuItemClick then read by index.
 * bindView stores each row's position in its menu button's tag. onClick copies that tag into
 * mSelectedPosition before showing the menu, and onMenuItemClick moves the cursor back to that
 * position to find the track id it acts on. Multi-selection is kept separately as a set of cursor
 * positions.
 */
package app.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import g.a.a.a.l.cursor.MediaQueueCursor;
import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;
import imageloader.AlbumArtLoader;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import remote.playback.PlaybackServiceInterface;

public class SongListAdapter extends SimpleCursorAdapter
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * The cursor last passed to changeCursor. changeCursor compares against it to skip repeated
     * calls, and the remove action treats it as a MediaQueueCursor.
     */
    public Cursor mCursor;

    /**
     * Column indices into the current cursor, which bindView reads every row through. They stay 0
     * until changeCursor receives a non-null cursor.
     */
    public int mTitleIdx;
    public int mArtistIdx;
    public int mDurationIdx;
    public int mIdIdx;
    public int mAlbumIdIdx;

    /**
     * Row position whose popup menu was opened last. onClick writes it and onMenuItemClick reads
     * it, so a menu action refers to the row tapped most recently.
     */
    public int mSelectedPosition = 0;

    /**
     * Selected cursor positions. toggleSelection deletes a key instead of storing false, so size()
     * equals the number of selected rows, which getSelectedIds relies on for its array length.
     */
    public final SparseBooleanArray mSelectedItems;

    public SharedPreferences preferences;

    public Context mContext;

    /**
     * Applied as a color filter on each row's thumbnail background in bindView.
     */
    public int highlightColor = Color.WHITE;

    public SongListAdapter(Context context,
                           Cursor cursor, String[] from, int[] to) {
        // Starts with no cursor. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor
        // it is later given.
        super(context, R.layout.item_dragdrop_item, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        updateColumnIndices(null);

        mSelectedItems = new SparseBooleanArray();

        mContext = context;
    }

    /**
     * Resolves the five required columns by name, and getColumnIndexOrThrow throws if any is
     * missing. A null cursor leaves the previous indices in place.
     */
    public final void updateColumnIndices(Cursor cursor) {
        if (cursor != null) {
            mTitleIdx = cursor.getColumnIndexOrThrow(AudioColumns.TITLE);
            mArtistIdx = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
            mDurationIdx = cursor.getColumnIndexOrThrow(AudioColumns.DURATION);
            mIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            mAlbumIdIdx = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM_ID);
        }
    }

    /**
     * Returns the media ids of the selected rows in the key order of mSelectedItems, or null
     * without a cursor. A position the cursor cannot reach gives 0 in that slot, so the array
     * length always matches the selection size. This moves the shared cursor, leaving it on the
     * last reachable selected row.
     */
    public long[] getSelectedIds() {
        Cursor cursor = getCursor();
        if (cursor == null || mSelectedItems == null) return null;
        long[] selected = new long[mSelectedItems.size()];
        for (int i = 0; i < mSelectedItems.size(); i++) {
            if (cursor.moveToPosition((mSelectedItems.keyAt(i)))) {
                selected[i] = cursor.getLong(mIdIdx);
            } else {
                selected[i] = 0;
            }
        }
        return selected;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // The cursor's position identifies the row, both for its selection state and for the menu
        // button tag.
        final int position = cursor.getPosition();

        if (mSelectedItems != null) {
            view.setSelected(mSelectedItems.get(position));
        }

        viewHolder.titleView.setText(cursor.getString(mTitleIdx));

        // MediaStore duration is in milliseconds and is turned into whole seconds. For example,
        // 185000 becomes 185, while anything under 1000 becomes 0 and shows an empty duration.
        int duration = cursor.getInt(mDurationIdx) / 1000;
        if (duration == 0) {
            viewHolder.durationView.setText("");
        } else {
            viewHolder.durationView.setText(MusicUtils.makeTimeString(context, duration));
        }

        String artist = cursor.getString(mArtistIdx);
        viewHolder.subtitleView.setText(artist);

        // Stays -1 when the playback service is not bound or the remote call fails, and is then
        // compared against each row's id below.
        long playingId = -1L;
        PlaybackServiceInterface service = MusicUtils.musicService;
        if (service != null) {
            try {
                playingId = service.getAudioId();
            } catch (RemoteException ignored) {
            }
        }

        // Rows are recycled, so the tag is rewritten on every bind to keep the menu tied to the
        // row currently shown.
        viewHolder.menuButton.setOnClickListener(this);
        viewHolder.menuButton.setTag(position);

        long albumId = cursor.getLong(mAlbumIdIdx);

        // Album art is looked up by album id through the MediaStore album-art content URI built
        // from that id.
        AlbumArtLoader.getInstance().displayAlbumArt(preferences, albumId, "content://media/external/audio/albumart/" + albumId,
                viewHolder.thumbView);

        viewHolder.thumbBgView.setColorFilter(highlightColor);

        long id = cursor.getLong(mIdIdx);
        // Only the row whose id matches the service's current audio id shows the indicator.
        // INVISIBLE rather than GONE keeps the layout space for the other rows.
        viewHolder.playIndicator.setVisibility((id == playingId) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Flips selection for one position, then redraws so bindView updates each row's selected
     * state.
     */
    public void toggleSelection(int pos) {
        if (mSelectedItems.get(pos, false)) {
            mSelectedItems.delete(pos);
        } else {
            mSelectedItems.put(pos, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Column indices are refreshed before super.changeCursor, so the rebinding after the swap
        // reads the new cursor's indices. Passing the same cursor again does nothing.
        if (cursor != mCursor) {
            updateColumnIndices(cursor);
            mCursor = cursor;
            super.changeCursor(cursor);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds the row from the layout given to the superclass and caches its child views in a
        // ViewHolder tag, which bindView reads instead of searching the view tree on each bind.
        View row = super.newView(context, cursor, parent);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleView = row.findViewById(R.id.txt_title);
        viewHolder.subtitleView = row.findViewById(R.id.txt_subtitle);
        viewHolder.durationView = row.findViewById(R.id.duration);
        viewHolder.playIndicator = row.findViewById(R.id.indi_play);
        viewHolder.menuButton = row.findViewById(R.id.img_menu);
        viewHolder.thumbView = row.findViewById(R.id.img_thumb);
        viewHolder.thumbBgView = row.findViewById(R.id.img_thumb_bg);
        row.setTag(viewHolder);
        return row;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        // Only the menu button is handled, and its tag holds the row position set in bindView.
        if (viewId == R.id.img_menu) {
            mSelectedPosition = (int) v.getTag();

            PopupMenu m = new PopupMenu(mContext, v);
            m.setOnMenuItemClickListener(this);
            m.inflate(R.menu.context_m_queue);

            m.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Moves the shared cursor to the row whose menu was opened. If that position no longer
        // exists, for example after the list shrank, no action runs and false is returned.
        Cursor cursor = getCursor();
        if (cursor == null) return false;

        if (!cursor.moveToPosition(mSelectedPosition)) {
            return false;
        }

        long id = cursor.getLong(mIdIdx);

        switch (item.getItemId()) {
            case R.id.action_send:
                MusicUtils.shareSongs(mContext, new long[]{id}, false);
                return true;

            case R.id.action_playnext:
                MusicUtils.addSongsToQueue(mContext, new long[]{id}, 2);
                return true;

            case R.id.action_play:
                MusicUtils.playSongsAndOpen(mContext, new long[]{id}, 0);
                return true;

            case R.id.action_details:
                MusicUtils.showSongInfoDialog(mContext, id);
                return true;

            case R.id.action_addtoplaylist:
                PlaylistHelper.addToPlaylist(mContext, new long[]{id});
                return true;

            case R.id.action_addtoqueue:
                MusicUtils.addSongsToQueue(mContext, new long[]{id}, 3);
                return true;

            case R.id.action_delete:
                // The adapter's context must be an Activity here, otherwise the cast throws
                // ClassCastException.
                MusicUtils.startDeleteActivity((Activity) mContext, new long[]{id});
                return true;

            case R.id.action_remove:
                // Removes the queue entry at this row from the playback service and mirrors the
                // change in the queue cursor's own fields instead of requerying. With queue [a, b,
                // c, d] and position 1, count drops to 3 and the entries shift to [a, c, d, d], of
                // which only the first three are read. onMove(-1, position) then re-seeks the
                // backing media row for the cursor's current position.
                int[] pos = {mSelectedPosition};
                Cursor c = mCursor;
                if (c != null) {
                    MediaQueueCursor qc = (MediaQueueCursor) c;
                    for (int which : pos) {
                        try {
                            // A nonzero result from removeTracks is taken as success, and only
                            // then is the local copy changed.
                            if (qc.service.removeTracks(which, which) != 0) {
                                qc.count--;
                                // close the gap left by the removed queue entry
                                for (int j = which; j < qc.count; j++) {
                                    qc.queue[j] = qc.queue[j + 1];
                                }
                                qc.onMove(-1, qc.position);
                            }
                        } catch (RemoteException ignored) {
                        }
                    }
                    // Redraws the list against the shortened count.
                    notifyDataSetChanged();
                }
                return true;

            case R.id.action_cut:
                MusicUtils.openAudioEditor(mContext, id);
                return true;

            case R.id.action_ringtone:
                MusicUtils.setAsRingtone(mContext, id);
                return true;

            case R.id.action_search:
                MusicUtils.searchSongInfo(mContext, id, 103);
                return true;

            default:
                break;
        }
        return false;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView durationView;
        public ImageView playIndicator;
        public ImageView menuButton;
        public ImageView thumbView;
        public ImageView thumbBgView;
    }
}
