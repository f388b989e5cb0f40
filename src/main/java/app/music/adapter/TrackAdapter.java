/*
 * Shows track rows from a cursor in a RecyclerView list, reading columns by fixed position: 1 is
 * the title, 2 and 5 are the subtitle parts, 3 is the album id and 4 is the duration in
 * milliseconds. The query that feeds it must keep that column order. Each row gets album art
 * through AlbumArtLoader with the default shared preferences, a joined and shortened subtitle, a
 * formatted duration, a selected state and a menu handler that reports to the TrackListener.
 */
package app.music.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.base.BaseCursorAdapter;
import app.music.mediastore.MusicUtils;
import imageloader.AlbumArtLoader;
import common.util.SqlClauseHelper;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx.fastRecyclerView.SectionIndexer;

/**
 * Adapter to display track list items.
 */
public class TrackAdapter extends BaseCursorAdapter implements SectionIndexer {

  public final Context context;
  public final ArrayList<Integer> selectedPositions;
  /**
   * An ARGB filter applied to the thumbnail background on every bind; it stays opaque white until
   * changed.
   */
  public int tintColor = 0xFFFFFFFF;
  /**
   * Receives menu-button clicks through ItemClickListener. It may stay null, in which case clicks
   * do nothing.
   */
  public TrackListener listener;
  /**
   * The default shared preferences, passed with every album-art request.
   */
  public SharedPreferences preferences;

  public TrackAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
    super(cursor);
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.selectedPositions = selectedPositions;
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {
    final TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
    if (cursor != null) {
      // Built on each bind so the click reports the position this holder now shows.
      trackViewHolder.menuButton.setOnClickListener(new ItemClickListener(this, trackViewHolder, position));
      if (selectedPositions != null) {
        trackViewHolder.itemView.setSelected(selectedPositions.contains(position));
      }
      trackViewHolder.background.setColorFilter(this.tintColor);
      final long albumId = cursor.getLong(3);
      AlbumArtLoader.getInstance().displayAlbumArt(preferences, albumId,
              "content://media/external/audio/albumart/" + albumId,
              trackViewHolder.thumb);
      trackViewHolder.title.setText(cursor.getString(1));

      // Joins the two subtitle columns, each cut to 15 characters
      String subtitle = cursor.getString(2);
      String secondary = cursor.getString(5);
      // If both parts are null, the text is empty. If one part is null, or the first is empty, the
      // other is used as is. If the second is empty, the first is kept untrimmed. For example, a
      // 20-character first part and the second part Hits give its first 15 characters, then ..,
      // the separator and Hits.
      if (subtitle == null && secondary == null) {
        subtitle = "";
      } else if (subtitle != null) {
        if (secondary != null) {
          if (subtitle.length() >= 1) {
            if (secondary.length() >= 1) {
              if (subtitle.length() > 15) {
                subtitle = subtitle.substring(0, 15) + "..";
              }
              subtitle = SqlClauseHelper.concat(subtitle, " | ",
                      secondary.length() > 15 ? secondary.substring(0, 15) + ".." : secondary);
            }
          } else {
            subtitle = secondary;
          }
        }
      } else {
        subtitle = secondary;
      }
      trackViewHolder.subtitle.setText(subtitle);

      // Durations below 1 ms leave the text empty. Otherwise whole seconds are passed, e.g. 185500
      // ms gives 185.
      long durationMs = cursor.getLong(4);
      String duration = "";
      if (durationMs >= 1L) {
        // A formatting failure also leaves the duration empty.
        try {
          duration = MusicUtils.makeTimeString(this.context, durationMs / 1000L);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      trackViewHolder.duration.setText(duration);
    }
  }

  /**
   * Returns the first character of the title (column 1) at row i. Returns null
   * when there is no cursor, the title is empty or the read fails.
   */
  @NonNull
  @Override
  public String getSectionName(int i) {
    // the row asked for, not wherever the cursor was left
    if (cursor != null && cursor.moveToPosition(i)) {
      try {
        final String title = cursor.getString(1);
        if (title != null && title.length() > 0) {
          return String.valueOf(title.charAt(0));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new TrackViewHolder(SqlClauseHelper.inflate(parent, R.layout.item_track, parent, false));
  }

  public interface TrackListener {
    void onItemClick(View v, int position);
  }

  /**
   * Looks up the six views of item_track once per inflated row.
   */
  public static class TrackViewHolder extends RecyclerView.ViewHolder {
    public final ImageView background;
    public final TextView title;
    public final TextView subtitle;
    public final TextView duration;
    public final ImageView thumb;
    public final ImageView menuButton;

    public TrackViewHolder(View view) {
      super(view);
      this.background = this.itemView.findViewById(R.id.img_thumb_bg);
      this.title = this.itemView.findViewById(R.id.txt_title);
      this.subtitle = this.itemView.findViewById(R.id.txt_subtitle);
      this.duration = this.itemView.findViewById(R.id.txt_dur);
      this.thumb = this.itemView.findViewById(R.id.img_thumb);
      this.menuButton = this.itemView.findViewById(R.id.img_menu);
    }
  }
}
