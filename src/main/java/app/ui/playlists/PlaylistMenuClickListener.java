/*
 * Opens the popup menu for one playlist row. It first stores the row's bound position in the
 * adapter's selectedPosition, because the adapter, registered as the menu's listener, reads that
 * field when an item is chosen.
 */
package app.ui.playlists;

import android.view.View;
import android.widget.PopupMenu;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class PlaylistMenuClickListener implements View.OnClickListener {

    public final int position;
    public final PlaylistAdapter adapter;

    public PlaylistMenuClickListener(PlaylistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.selectedPosition = position;
        PopupMenu pMenu = new PopupMenu(adapter.context, v);
        pMenu.setOnMenuItemClickListener(adapter);
        pMenu.inflate(R.menu.context_playlist_list);
        pMenu.show();

    }

}
