/*
 * Handles the menu button of a TrackAdapter2 row. It casts the adapter's host to
 * ComposerListFragment, takes the composer name at the row's current position and loads the
 * matching song ids through MusicUtils with the mode value 96. It then shows the album context
 * popup, whose choices a SongMenuListener handles. Nothing happens when the host or the fragment's
 * composer list is null, or when no ids come back.
 */
package app.music.adapter;

import android.view.View;
import android.widget.PopupMenu;

import app.ui.details.ComposerListFragment;
import app.ui.details.SongMenuListener;
import app.music.mediastore.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class GenreMenuClickListener implements View.OnClickListener {
    public final TrackAdapter2 adapter;
    public final TrackAdapter2.TrackViewHolder holder;

    public GenreMenuClickListener(TrackAdapter2 adapter, TrackAdapter2.TrackViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }


    @Override
    public void onClick(View v) {
        TrackAdapter2.Host host = this.adapter.host;
        if (host != null) {
            View view = this.holder.itemView;
            // Position is read at click time rather than bind time, so it matches the row's
            // current place in the adapter.
            int viewPosition = this.holder.getAdapterPosition();
            // The host must be a ComposerListFragment; any other Host implementation makes this
            // cast throw ClassCastException.
            ComposerListFragment f = (ComposerListFragment) host;
            if (f.composers != null) {
                String composerName = f.composers.get(viewPosition).composerName;
                // The name is wrapped in a one-element array; String.valueOf turns a null name
                // into the text null.
                final long[] ids = MusicUtils.getSongIdsForComposerOrYear(
                        f.getLifecycleActivity(),
                        new String[]{String.valueOf(composerName)},
                        96
                );
                if (ids != null) {
                    // The popup is anchored to the row's own menu icon, found inside the item
                    // view.
                    PopupMenu popupMenu = new PopupMenu(f.getContext(), view.findViewById(R.id.img_menu));
                    popupMenu.inflate(R.menu.context_music_album);
                    popupMenu.setOnMenuItemClickListener(new SongMenuListener(f, ids));
                    popupMenu.show();
                }
            }
        }
    }
}
