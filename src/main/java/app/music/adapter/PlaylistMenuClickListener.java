/*
 * Handles the menu button of a PlaylistAdapter row. It casts the adapter's host to AlbumFragment
 * and takes the first value of the entry at the row's current position in the fragment's years
 * list. It loads song ids for that value through MusicUtils with the mode value 110, then shows
 * the album context popup, whose choices an AlbumMenuActionListener runs on those ids.
 */
package app.music.adapter;

import android.view.View;
import android.widget.PopupMenu;

import app.ui.details.AlbumFragment;
import app.ui.details.AlbumMenuActionListener;
import app.music.mediastore.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class PlaylistMenuClickListener implements View.OnClickListener {
    public final PlaylistAdapter adapter;
    public final PlaylistAdapter.PlaylistViewHolder holder;

    public PlaylistMenuClickListener(PlaylistAdapter adapter, PlaylistAdapter.PlaylistViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }


    @Override
    public void onClick(View v) {
        PlaylistAdapter.Host host = this.adapter.host;
        if (host != null) {
            View view = this.holder.itemView;
            // Read at click time so the index matches the row's current place in the adapter.
            int viewPosition = this.holder.getAdapterPosition();
            // The host must be an AlbumFragment; any other Host implementation makes this cast
            // throw ClassCastException.
            AlbumFragment f = (AlbumFragment) host;
            int id;
            // A null years list means the click does nothing.
            if (f.years != null) {
                id = f.years.get(viewPosition).first;
                final long[] ids = MusicUtils.getSongIdsForComposerOrYear(
                        f.getLifecycleActivity(),
                        new String[]{String.valueOf(id)},
                        110
                );
                // When no ids come back, no popup appears.
                if (ids != null) {
                    PopupMenu popupMenu = new PopupMenu(f.getContext(), view.findViewById(R.id.img_menu));
                    popupMenu.inflate(R.menu.context_music_album);
                    popupMenu.setOnMenuItemClickListener(new AlbumMenuActionListener(f, ids));
                    popupMenu.show();
                }
            }
        }
    }
}
