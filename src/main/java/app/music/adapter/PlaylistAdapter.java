/*
 * Shows a list of IntPair entries in item_track rows, using the first number as the title and the
 * second as a song count. Rows whose adapter position appears in selectedIds are marked selected.
 * Each row's menu button gets a PlaylistMenuClickListener, which reads the host set on this
 * adapter and needs that host to be an AlbumFragment.
 */
package app.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model2.IntPair;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class PlaylistAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final ArrayList<IntPair> items;
    /**
     * Holds adapter positions, not item values. It may be null, in which case bind leaves the
     * selected state untouched.
     */
    public final ArrayList<Integer> selectedIds;
    public int selectionColor = 0xea2700;
    /**
     * Set by the owner after construction; while it is null, the row menu listener does nothing.
     */
    public Host host;

    public PlaylistAdapter(Context context, ArrayList<IntPair> items, ArrayList<Integer> selectedIds) {
        this.context = context;
        this.items = items;
        this.selectedIds = selectedIds;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false);
        return new PlaylistViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder vh = (PlaylistViewHolder) holder;
        int name = items.get(position).first;
        // Appending an empty string makes the int into text, so setText does not treat it as a
        // string resource id.
        vh.titleView.setText(name + "");
        vh.subtitleView.setText(items.get(position).second + " " + context.getString(R.string.songs));
        if (this.selectedIds != null) {
            // Selection is decided by position, so an entry of 3 marks the fourth row whatever
            // pair it holds.
            vh.itemView.setSelected(this.selectedIds.contains(position));
        }
        // A new listener is attached on each bind; it reads the holder's position again when
        // clicked.
        vh.menuView.setOnClickListener(new PlaylistMenuClickListener(this, vh));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Declares no methods; it only carries the object that the menu listener casts back to its
     * fragment type.
     */
    public interface Host {

    }

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView menuView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.subtitleView = itemView.findViewById(R.id.txt_subtitle);
            this.menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
