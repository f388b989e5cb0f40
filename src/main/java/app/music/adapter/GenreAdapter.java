/*
 * Binds a list of Genre objects into rows built from the item_genres layout. Each row shows the
 * genre's name and numeric id, plus a song count and a menu button when the genre has tracks. The
 * list and the tint are read on every bind, so changes appear once the adapter is notified. Each
 * row's menu button gets a LongClickForwarder holding this adapter and the row's holder.
 */
package app.music.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.common.Genre;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class GenreAdapter extends RecyclerView.Adapter {
    /**
     * Backing list used as it is; positions passed to onBindViewHolder index directly into it.
     */
    public final ArrayList<Genre> genres;
    public final Context context;
    /**
     * Color filter applied to every row's cover image on bind, so a new value shows only on rows
     * bound after the change.
     */
    public int tintColor = Color.WHITE;

    public GenreAdapter(Activity context, ArrayList<Genre> genres) {
        this.context = context;
        this.genres = genres;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genres, parent, false);
        return new GenreViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GenreViewHolder vh = (GenreViewHolder) holder;
        vh.nameView.setText(genres.get(position).name);
        vh.coverView.setColorFilter(tintColor);
        // Concatenating with an empty string turns the int id into text; passing the int straight
        // to setText would make Android treat it as a string resource id.
        vh.idView.setText("" + genres.get(position).id);
        int trackCount = genres.get(position).trackCount;
        // A count of zero or less hides both the count text and the menu button. A count of 12
        // shows 12, a space and the songs string.
        if (trackCount > 0) {
            vh.menuView.setVisibility(View.VISIBLE);
            vh.trackCountView.setVisibility(View.VISIBLE);
            vh.trackCountView.setText(trackCount + " " + context.getString(R.string.songs));
        } else {
            vh.menuView.setVisibility(View.GONE);
            vh.trackCountView.setVisibility(View.GONE);
        }
        // A new listener is attached on each bind so that it refers to the holder now showing this
        // position.
        vh.menuView.setOnClickListener(new LongClickForwarder(this, vh));
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView trackCountView;
        public final TextView idView;
        public final ImageView coverView;
        public final ImageView menuView;

        public GenreViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.txt_genre);
            this.trackCountView = itemView.findViewById(R.id.txt_trackno);
            this.idView = itemView.findViewById(R.id.txt_genre_id);
            this.coverView = itemView.findViewById(R.id.img_cover);
            this.menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
