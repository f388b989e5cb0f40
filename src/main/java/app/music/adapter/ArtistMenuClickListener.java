/*
 * Opens the artist context menu for one row. It casts the adapter's listener to
 * ArtistDetailFragment, reads the artist id, queries MediaStore for that artist's track ids in
 * track order, and shows a popup whose choices SongPopupMenuListener handles with those ids. The
 * query uses the minimum song duration that MusicUtils reports, so shorter tracks are left out
 * when that minimum is above zero.
 */
package app.music.adapter;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import app.music.mediastore.MusicUtils;
import app.ui.details.ArtistDetailFragment;
import app.ui.details.SongPopupMenuListener;
import common.util.SqlClauseHelper;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class ArtistMenuClickListener implements View.OnClickListener {

  public final ArtistAdapter adapter;
  public final ArtistAdapter.ArtistViewHolder holder;
  public final int position;

  public ArtistMenuClickListener(ArtistAdapter adapter, ArtistAdapter.ArtistViewHolder viewHolder, int position) {
    this.adapter = adapter;
    this.holder = viewHolder;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    if (this.adapter.listener != null) {
      View itemView = this.holder.itemView;

      ArtistDetailFragment adf = (ArtistDetailFragment) this.adapter.listener;
      String artistId = adf.adapter.getIdAt(this.position);
      FragmentActivity lifecycleActivity = adf.getLifecycleActivity();
      int minDuration = MusicUtils.getMinSongDurationMs(lifecycleActivity);
      // A positive minimum adds a lower bound on duration to the clause. Zero or less matches on
      // the artist alone.
      String selection = minDuration > 0
          ? SqlClauseHelper.appendInt("artist_id=? AND duration > ", minDuration)
          : "artist_id=? ";
      Cursor query = MusicUtils.safeQuery(lifecycleActivity,
          MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          new String[]{"_id"},
          selection,
          new String[]{artistId},
          "track");
      int i = 0;
      long[] ids;
      if (query != null) {
        // The array is sized from the row count. The cursor is then moved to the first row and
        // walked one row per id, so exactly getCount ids are read.
        ids = new long[query.getCount()];
        query.moveToFirst();
        int columnIndex = -1;
        try {
          columnIndex = query.getColumnIndexOrThrow("_id");
        } catch (IllegalArgumentException ex) {
          columnIndex = query.getColumnIndexOrThrow("_id");
        }
        int count = ids.length;
        while (i < count) {
          ids[i] = query.getLong(columnIndex);
          query.moveToNext();
          i++;
        }
        // The cursor is closed once its ids are copied; the popup keeps only the array.
        query.close();
      }
      else {
        // When the query returns no cursor, the ids fall back to MusicUtils.emptyIds.
        ids = MusicUtils.emptyIds;
      }
      // A null artist id shows no menu.
      if (artistId != null && ids != null) {
        PopupMenu popupMenu = new PopupMenu(adf.getContext(), itemView.findViewById(R.id.img_menu));
        popupMenu.inflate(R.menu.context_music_album);
        popupMenu.setOnMenuItemClickListener(new SongPopupMenuListener(adf, ids));
        popupMenu.show();
      }
    }
  }
}
