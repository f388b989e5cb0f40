/*
 * Shows the playlists list, with a name, a track count and a popup menu on each row, and lets the
 * rows be reordered by dragging after a long press. Every move swaps the stored position values of
 * two playlists, in AppDatabase and in memory, and then swaps them in the list.
 * PlaylistMenuClickListener writes selectedPosition before opening a popup, and onMenuItemClick
 * reads it to pick the playlist. Menu actions expand the playlist into song ids to play, queue or
 * share it, and can also rename or delete it.
 */
package app.ui.playlists;

import android.content.Context;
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
import app.playlist.model.Playlist;
import app.music.mediastore.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.db.AppDatabase;

public class PlaylistAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, ItemMoveListener {


    /**
     * This list is assigned from outside; while it is null, getItemCount reports 0.
     */
    public ArrayList<Playlist> playlists;

    /**
     * This is written by PlaylistMenuClickListener just before its popup opens.
     */
    public int selectedPosition = 0;

    public final SparseBooleanArray selectedItems;

    public Context context;

    public final DragStartListener dragStartListener;

    public PlaylistAdapter(Context context, final DragStartListener dragStartListener) {
        this.dragStartListener = dragStartListener;
        this.context = context;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Rebinding every row after a drop refreshes the menu listeners, which capture the bound
     * position. notifyItemMoved alone does not rebind the moved rows.
     */
    @Override
    public void onItemDrop(int fromPosition, int toPosition) {
        notifyDataSetChanged();
    }

    /**
     * Each step swaps the two playlists' position values and then the list entries. For example,
     * if row 1 holds position 4 and row 2 holds position 7, moving 1 to 2 stores 7 for the first
     * playlist and 4 for the second, then swaps the rows.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        long fromid = playlists.get(fromPosition).id;
        long toid = playlists.get(toPosition).id;

        // Both positions are read before any write, because the writes overwrite them.
        int frompos = playlists.get(fromPosition).position;
        int topos = playlists.get(toPosition).position;


        AppDatabase.getInstance(context).dao().updatePlaylistPosition(fromid, topos);
        AppDatabase.getInstance(context).dao().updatePlaylistPosition(toid, frompos);

        playlists.get(fromPosition).position = topos;
        playlists.get(toPosition).position = frompos;


        Collections.swap(playlists, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);


    }

    /**
     * This toggles the row's entry in selectedItems and redraws that row.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }



    @Override
    public int getItemCount() {
        if (playlists != null)
            return playlists.size();
        else return 0;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;

        if (selectedItems != null)
            playlistHolder.itemView.setSelected(selectedItems.get(position));

        playlistHolder.titleView.setText(playlists.get(position).name);

        // With zero tracks the count line is removed from the layout (GONE) rather than showing 0.
        if (playlists.get(position).trackCount > 0) {
            playlistHolder.trackCountView.setVisibility(View.VISIBLE);
            playlistHolder.trackCountView.setText(playlists.get(position).trackCount + " " + context.getResources().getString(R.string.tracks));

        } else {
            playlistHolder.trackCountView.setVisibility(View.GONE);
        }

        // Row 0 gets no menu; INVISIBLE keeps the button's space so the rows stay aligned.
        playlistHolder.menuButton.setVisibility( position < 1 ? View.INVISIBLE : View.VISIBLE);

        // The listener captures this bound position, which stays correct until the row is rebound.
        playlistHolder.menuButton.setOnClickListener(new PlaylistMenuClickListener(this, position));

        // The rows have no handle: a long press starts the drag.
        playlistHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dragStartListener.onDragStart(playlistHolder);
                return true;
            }
        });
    }


    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView, trackCountView;
        public final ImageView menuButton;

        public PlaylistViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txt_playlist);
            trackCountView = v.findViewById(R.id.txt_trackno);
            menuButton = v.findViewById(R.id.img_menu);
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = SqlClauseHelper.inflate(viewGroup, R.layout.item_playlist,
                viewGroup, false);
        return new PlaylistViewHolder(v);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {


            // Each action first expands the playlist into its song ids, so an exception from this
            // expansion or from any action below is logged and returns false.
            long[] ids = PlaylistHelper.expandIds(context, new long[]{playlists.get(selectedPosition).id});

            switch (item.getItemId()) {
                case R.id.action_play:
                    MusicUtils.playSongsAndOpen(context, ids, 0);
                    return true;
                case R.id.action_addtoqueue:
                    MusicUtils.addSongsToQueue(context, ids, 3);
                    return true;
                case R.id.playlist_next:
                    MusicUtils.addSongsToQueue(context, ids, 2);
                    return true;
                case R.id.action_rename:
                    PlaylistHelper.renamePlaylist(context, playlists.get(selectedPosition).id, playlists.get(selectedPosition).name);
                    return true;
                case R.id.action_send:
                    MusicUtils.shareSongs(context,ids,false);
                    return true;
                case R.id.action_delete:
                    PlaylistHelper.deletePlaylist(context, playlists.get(selectedPosition).id);
                    return true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Unknown items are reported as unhandled.
        return false;
    }

    @Override
    public void onItemSwipe(int position) {

    }


}
