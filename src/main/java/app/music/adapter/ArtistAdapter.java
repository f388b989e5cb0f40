/*
 * Shows artist rows from a cursor in a RecyclerView list. Each row gets the artist's name, a
 * tinted cover icon, a line of track and album counts, a selected state from the caller's position
 * list and a menu handler. getSectionName and getIdAt move the shared cursor to the row they are
 * asked about. ArtistMenuClickListener uses getIdAt and listener to build the artist menu.
 */
package app.music.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.base.BaseCursorAdapter;
import common.util.SqlClauseHelper;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx.fastRecyclerView.SectionIndexer;

/**
 * Adapter to display artist list items.
 */
public class ArtistAdapter extends BaseCursorAdapter implements SectionIndexer {

  public final ArrayList<Integer> selectedPositions;
  public final Context context;
  /**
   * An ARGB colour applied as a filter to every cover icon on bind. It starts as opaque white and
   * callers may change it before the next bind.
   */
  public int tintColor = 0xFFFFFFFF;
  /**
   * ArtistMenuClickListener casts this to ArtistDetailFragment, so anything assigned here must be
   * of that type.
   */
  public ArtistListener listener;

  /**
   * The context is kept for string lookups during binding.
   */
  public ArtistAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
    super(cursor);
    this.context = context;
    this.selectedPositions = selectedPositions;
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {
    final ArtistViewHolder artistViewHolder = (ArtistViewHolder) holder;
    if (cursor != null) {
      if (selectedPositions != null) {
        // Written on every bind so a recycled view drops the selection of the row it showed
        // before.
        artistViewHolder.itemView.setSelected(selectedPositions.contains(position));
      }
      artistViewHolder.cover.setColorFilter(this.tintColor);
      artistViewHolder.menuButton.setOnClickListener(new ArtistMenuClickListener(this, artistViewHolder, position));
      artistViewHolder.name.setText(cursor.getString(cursor.getColumnIndex("artist")));
      // Joins the two count columns with the two string resources. For example, counts 12 and 3
      // give 12, a space, the tracks string, three spaces, 3, a space and the album string.
      artistViewHolder.trackCount.setText(cursor.getString(cursor.getColumnIndex("number_of_tracks"))
          + " "
          + this.context.getString(R.string.tracks) + "   " + cursor.getString(cursor.getColumnIndex("number_of_albums")) + " " + this.context.getString(R.string.album));
    }
  }

  /**
   * Returns the first character of the artist name at row i. Returns null when
   * there is no cursor, the name is empty or the read fails.
   */
  @NonNull
  @Override
  public String getSectionName(int i) {
    // the row asked for, not wherever the cursor was left
    if (cursor != null && cursor.moveToPosition(i)) {
      try {
        final String title = cursor.getString(
                cursor.getColumnIndex("artist"));
        if (title != null && title.length() > 0) {
          return String.valueOf(title.charAt(0));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Moves the shared cursor to row i and reads its _id. Returns null when there is no cursor, i is
   * out of range or the read throws.
   */
  public String getIdAt(int i) {
    try {
      if (this.cursor != null && this.cursor.moveToPosition(i)) {
        return this.cursor.getString(this.cursor.getColumnIndex("_id"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ArtistViewHolder(SqlClauseHelper.inflate(parent, R.layout.item_artist, parent, false));
  }

  public interface ArtistListener {
  }

  /**
   * Looks up the name, count, cover and menu views of item_artist once per inflated row.
   */
  public static class ArtistViewHolder extends RecyclerView.ViewHolder {

    public final TextView name;
    public final TextView trackCount;
    public final ImageView cover;
    public final ImageView menuButton;

    public ArtistViewHolder(View view) {
      super(view);
      this.name = itemView.findViewById(R.id.txt_artist);
      this.trackCount = itemView.findViewById(R.id.txt_no_track);
      this.cover = itemView.findViewById(R.id.img_cover);
      this.menuButton = itemView.findViewById(R.id.img_menu);
    }
  }
}
