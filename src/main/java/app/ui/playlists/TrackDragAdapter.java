/*
 * Shows a playlist's tracks as draggable rows with title, duration, album art and a playing
 * indicator; touching a row's handle starts a drag through DragTouchListener. Every move swaps the
 * two tracks' stored position values, in AppDatabase and in memory, and then swaps them in the
 * list; a drop rebinds all rows. TrackMenuClickListener sets selectedPosition before opening a
 * row's popup, and onMenuItemClick uses it to act on that track's audioId. That covers playing,
 * queueing, adding to a playlist, deleting, removing from this playlist and other song actions.
 */
package app.ui.playlists;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dragsort.listener.DragStartListener;
import app.dragsort.listener.ItemMoveListener;

import common.util.SqlClauseHelper;

import app.playlist.PlaylistHelper;
import app.playlist.model.Track;
import app.music.mediastore.MusicUtils;

import imageloader.AlbumArtLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.db.AppDatabase;
import remote.playback.PlaybackServiceInterface;

public class TrackDragAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, ItemMoveListener {


    /**
     * This list is assigned from outside; while it is null, getItemCount reports 0.
     */
    public ArrayList<Track> tracks;

    public int selectedPosition = 0;

    public final DragStartListener dragStartListener;

    public final SparseBooleanArray selectedItems;

    public Context context;

    /**
     * These preferences are passed to AlbumArtLoader on every bind.
     */
    public SharedPreferences prefs;


    public TrackDragAdapter(Context context, final DragStartListener dragStartListener) {
        this.dragStartListener = dragStartListener;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        selectedItems = new SparseBooleanArray();
    }

    /**
     * The full rebind refreshes the captured positions in the menu listeners after a reorder. An
     * exception thrown by the notification is logged and not rethrown.
     */
    @Override
    public void onItemDrop(int fromPosition, int toPosition) {
        try {
            notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Each step swaps the stored positions of the two tracks and then the list entries. For
     * example, if row 3 holds position 10 and row 4 holds position 11, moving 3 to 4 stores 11 and
     * 10 and then swaps the rows.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        long fromid = tracks.get(fromPosition).id;
        long toid = tracks.get(toPosition).id;

        int frompos = tracks.get(fromPosition).position;
        // Both positions are read before the database writes overwrite either of them.
        int topos = tracks.get(toPosition).position;


        AppDatabase.getInstance(context).dao().updateTrackPosition(fromid, topos);
        AppDatabase.getInstance(context).dao().updateTrackPosition(toid, frompos);


        tracks.get(fromPosition).position = topos;
        tracks.get(toPosition).position = frompos;


        Collections.swap(tracks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);


    }

    @Override
    public int getItemCount() {
        if (tracks != null)
            return tracks.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TrackViewHolder trackHolder = (TrackViewHolder) holder;

        if (selectedItems != null)
            trackHolder.itemView.setSelected(selectedItems.get(position));

        trackHolder.titleView.setText(tracks.get(position).title);

        // The duration is divided by 1000 before formatting, so 215000 becomes 215.
        trackHolder.subtitleView.setText(MusicUtils.makeTimeString(context, tracks.get(position).duration / 1000L));
        long albumId = tracks.get(position).albumId;

        // The album art content URI is built from the album id, which is passed separately as
        // well.
        AlbumArtLoader.getInstance().displayAlbumArt(prefs, albumId, "content://media/external/audio/albumart/" + albumId, trackHolder.thumbView);


        trackHolder.menuButton.setOnClickListener(new TrackMenuClickListener(this,position));

        // The indicator shows on the track the service is playing.
        if (playingId() == tracks.get(position).audioId) {
            trackHolder.playingIndicator.setVisibility(View.VISIBLE);
        } else {
            trackHolder.playingIndicator.setVisibility(View.INVISIBLE);
        }

        // A new touch listener is attached on each bind, so the handle always starts the drag for
        // the holder currently bound.
        trackHolder.dragHandle.setOnTouchListener(new DragTouchListener(this, trackHolder));
    }


    /**
     * The song the service plays, or -1 without a bound service (as SongListAdapter reads it).
     */
    private long playingId() {
        PlaybackServiceInterface service = MusicUtils.musicService;
        try {
            return service != null ? service.getAudioId() : -1L;
        } catch (RemoteException e) {
            return -1L;
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView, subtitleView;
        public final ImageView thumbView, menuButton, dragHandle, playingIndicator;

        public TrackViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txt_title);
            subtitleView = v.findViewById(R.id.txt_subtitle);
            menuButton = v.findViewById(R.id.img_menu);
            dragHandle = v.findViewById(R.id.icon);
            thumbView = v.findViewById(R.id.img_thumb);
            playingIndicator = v.findViewById(R.id.indi_play);
        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = SqlClauseHelper.inflate(viewGroup, R.layout.item_dragdrop_item,
                viewGroup, false);
        return new TrackViewHolder(v);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // selectedPosition must already be set by TrackMenuClickListener, and every action uses
        // the song's audioId, not the playlist row id.
        final long audioId = tracks.get(selectedPosition).audioId;

        switch (item.getItemId()) {
            case R.id.action_play:
                MusicUtils.playSongsAndOpen(context, new long[]{audioId}, 0);
                return true;
            case R.id.action_playnext:
                MusicUtils.addSongsToQueue(context, new long[]{audioId}, 2);
                return true;
            case R.id.action_addtoplaylist:
                PlaylistHelper.addToPlaylist(context, new long[]{audioId});
                return true;
            case R.id.action_addtoqueue:
                MusicUtils.addSongsToQueue(context, new long[]{audioId}, 3);
                return true;
            case R.id.action_delete:
                // This cast needs the adapter to have been built with an Activity as its context.
                MusicUtils.startDeleteActivity((Activity) context, new long[]{audioId});
                return true;
            case R.id.action_details:
                MusicUtils.showSongInfoDialog(context, audioId);
                return true;
            case R.id.action_remove:
                // This deletes the playlist row itself, not the song. The local tracks list is
                // left unchanged here, and the change is announced by posting
                // PlaylistHelper.CHANGED on EventBus.
                Track track = tracks.get(selectedPosition);
                AppDatabase.getInstance(context).dao().delete(track);
                EventBus.getDefault().post(PlaylistHelper.CHANGED);
                return true;
            case R.id.action_ringtone:
                MusicUtils.setAsRingtone(context, audioId);

                return true;
            case R.id.action_search:
                MusicUtils.searchSongInfo(context, audioId, 103);
                return true;
            case R.id.action_cut:
                MusicUtils.openAudioEditor(context, audioId);
                return true;
            case R.id.action_send:
                MusicUtils.shareSongs(context, new long[]{audioId},false);
                return true;
        }
        // Unknown items are reported as unhandled.
        return false;
    }

    @Override
    public void onItemSwipe(int position) {


    }

}
