package app.music.adapter;

import android.view.View;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.ui.details.AlbumFragment2;
import app.ui.details.AlbumMenuListener;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Opens the album menu for a row. The menu acts on every song id of that album.
 */
public class AlbumMenuClickListener implements View.OnClickListener {

  public final AlbumAdapter adapter;
  public final AlbumAdapter.AlbumViewHolder holder;
  public final int position;

  public AlbumMenuClickListener(AlbumAdapter adapter, AlbumAdapter.AlbumViewHolder viewHolder, int i) {
    this.adapter = adapter;
    this.holder = viewHolder;
    this.position = i;
  }

  @Override
  public void onClick(View view) {
    if (this.adapter.listener != null) {
      AlbumAdapter.AlbumListener al = this.adapter.listener;
      View view2 = this.holder.itemView;
      int position = this.position;

      // The listener must be an AlbumFragment2. The album id is read through that fragment's
      // adapter at the position captured at bind time.
      AlbumFragment2 ff = (AlbumFragment2) al;
      String albumId = ff.adapter.getIdAt(position);
      if (albumId != null) {
        long[] cursor = MusicUtils.getSongIdsForAlbum(ff.getLifecycleActivity(), albumId);
        // No menu appears when the album id cannot be read or its song-id lookup returns null.
        if (cursor != null) {
          PopupMenu popupMenu = new PopupMenu(ff.getContext(), view2.findViewById(R.id.img_menu));
          popupMenu.inflate(R.menu.context_music_album);
          popupMenu.setOnMenuItemClickListener(new AlbumMenuListener(ff, cursor));
          popupMenu.show();
        }
      }
    }
  }
}
