/*
 * Shows album rows from a cursor in a RecyclerView list. Each bound row gets its album and artist
 * text, a thumbnail requested from AlbumArtLoader with one shared set of display options, a
 * selected state read from the caller's position list, and a menu-button handler that holds the
 * adapter, holder and position. getSectionName and getIdAt move the shared cursor to the row they
 * are asked about, so calling them changes the cursor's position. AlbumMenuClickListener later
 * reads listener and getIdAt to build the album menu.
 */
package app.music.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.base.BaseCursorAdapter;
import imageloader.AlbumArtLoader;
import imageloader.AppConstants;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import common.util.SqlClauseHelper;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx.fastRecyclerView.SectionIndexer;

public class AlbumAdapter extends BaseCursorAdapter implements SectionIndexer {

    /**
     * Built once in the static block below and passed to every thumbnail request, so all instances
     * share the same options object.
     */
    public static final AppConstants imageOptions;

    static {
        final AppConstants.Builder builder = new AppConstants.Builder();
        builder.addTransformation(new RoundedBitmapDisplayer(3));
        builder.cacheInMemory = true;
        builder.cacheOnDisk = true;
        builder.fadeIn = false;
        builder.resetOnRecycle = false;
        builder.retryCount = 4;
        builder.setBitmapConfig(Bitmap.Config.RGB_565);
        // A Handler built with no arguments binds to the looper of the thread that loads this
        // class, so that thread must have a looper, as the main thread does.
        builder.handler = new Handler();
        imageOptions = builder.build();
    }

    /**
     * The caller's list is stored as given, not copied, so changes the caller makes appear on the
     * next bind. When it is null, no row's selected state is touched.
     */
    public final ArrayList<Integer> selectedPositions;
    /**
     * AlbumMenuClickListener casts this to AlbumFragment2, so anything assigned here must be of
     * that type; while it is null, the menu button does nothing.
     */
    public AlbumListener listener;

    public AlbumAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {
        final AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        // A null cursor leaves the holder as it was, including the text and the click handler left
        // by its previous row.
        if (cursor != null) {
            final String album = cursor.getString(cursor.getColumnIndex("album"));
            final String artist = cursor.getString(cursor.getColumnIndex("artist"));
            // A new handler is made on each bind and captures this position, so a recycled holder
            // opens the menu for the row it now shows.
            albumViewHolder.menuButton.setOnClickListener(new AlbumMenuClickListener(this, albumViewHolder, position));
            if (selectedPositions != null) {
                // The state is written both ways because a recycled view keeps the selection of
                // its previous row.
                albumViewHolder.itemView.setSelected(selectedPositions.contains(position));
            }
            AlbumArtLoader.getInstance().display(SqlClauseHelper.newBuilder("content://media/external/audio/albumart/").
                            append(cursor.getString(cursor.getColumnIndex("_id"))).toString(), albumViewHolder.thumb,
                    imageOptions);
            albumViewHolder.title.setText(album);
            albumViewHolder.subtitle.setText(artist);
        }
    }

    /**
     * Returns the first character of the album title at the given position. Returns null
     * when there is no cursor, the title is empty or the read fails.
     */
    @NonNull
    @Override
    public String getSectionName(int position) {
        // the row asked for, not wherever the cursor was left
        if (cursor != null && cursor.moveToPosition(position)) {
            try {
                String title = cursor.getString(cursor.getColumnIndex("album"));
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
     * Moves the shared cursor to row i and reads its _id. Returns null when there is no cursor, i
     * is out of range or the read throws.
     */
    public String getIdAt(int i) {
        try {
            if (cursor != null && cursor.moveToPosition(i)) {
                return cursor.getString(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(SqlClauseHelper.inflate(parent, R.layout.item_album, parent, false));
    }

    /**
     * Has no methods; AlbumMenuClickListener casts it to AlbumFragment2 to reach the fragment.
     */
    public interface AlbumListener {
    }

    /**
     * Looks up the four views of item_album once per inflated row, so binding needs no view
     * lookups.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView subtitle;
        public final ImageView thumb;
        public final ImageView menuButton;

        public AlbumViewHolder(View view) {
            super(view);
            this.title = this.itemView.findViewById(R.id.txt_title);
            this.subtitle = this.itemView.findViewById(R.id.txt_subtitle);
            this.thumb = this.itemView.findViewById(R.id.img_thumb);
            this.menuButton = this.itemView.findViewById(R.id.img_menu);
        }
    }
}
