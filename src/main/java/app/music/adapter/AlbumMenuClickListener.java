/*
 * Opens the album context menu for one row. It casts the adapter's listener to AlbumFragment2,
 * reads the row's album id through that fragment's adapter, fetches the album's song ids and shows
 * a popup anchored at the row's menu icon. AlbumMenuListener handles the choice using those ids.
 */
package app.music.adapter;

import android.view.View;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.ui.details.AlbumFragment2;
import app.ui.details.AlbumMenuListener;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class AlbumMenuClickListener implements View.OnClickListener {

  public final AlbumAdapter adapter;
  public final AlbumAdapter.AlbumViewHolder holder;
  public final int position;

  public AlbumMenuClickListener(AlbumAdapter adapter, AlbumAdapter.AlbumViewHolder viewHolder, int position) {
    this.adapter = adapter;
    this.holder = viewHolder;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    if (this.adapter.listener != null) {
      View itemView = this.holder.itemView;

      AlbumFragment2 fragment = (AlbumFragment2) this.adapter.listener;
      // The id comes from the fragment's adapter, not this.adapter. A null id or a null song array
      // shows no menu.
      String albumId = fragment.adapter.getIdAt(this.position);
      if (albumId != null) {
        long[] ids = MusicUtils.getSongIdsForAlbum(fragment.getLifecycleActivity(), albumId);
        if (ids != null) {
          PopupMenu popupMenu = new PopupMenu(fragment.getContext(), itemView.findViewById(R.id.img_menu));
          popupMenu.inflate(R.menu.context_music_album);
          popupMenu.setOnMenuItemClickListener(new AlbumMenuListener(fragment, ids));
          popupMenu.show();
        }
      }
    }
  }
}
