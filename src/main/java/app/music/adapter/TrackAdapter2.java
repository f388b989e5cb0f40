/*
 * Shows a list of ComposerCount entries in item_track rows, with the composer name as the title
 * and the song count as the subtitle. Rows whose adapter position appears in selectedIds are
 * marked selected. Each row's menu button gets a GenreMenuClickListener, which reads the host set
 * on this adapter and needs that host to be a ComposerListFragment.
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

import app.model2.ComposerCount;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class TrackAdapter2 extends RecyclerView.Adapter {
    public final Context context;
    public final ArrayList<ComposerCount> items;
    /**
     * Holds adapter positions; when it is null, bind leaves the selected state unchanged.
     */
    public final ArrayList<Integer> selectedIds;
    public int selectionColor = 0xea2700;
    /**
     * Assigned by the owner after construction; while it is null, row menu clicks do nothing.
     */
    public Host host;

    public TrackAdapter2(Context context, ArrayList<ComposerCount> items, ArrayList<Integer> selectedIds) {
        this.context = context;
        this.items = items;
        this.selectedIds = selectedIds;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false);
        return new TrackViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder vh = (TrackViewHolder) holder;
        String name = items.get(position).composerName;
        vh.titleView.setText(name + "");
        // A songCount of 5 shows 5, a space and the songs string.
        vh.subtitleView.setText(items.get(position).songCount + " " + context.getString(R.string.songs));
        if (this.selectedIds != null) {
            // Membership is tested by position, so entries must be row indexes, not composer
            // values.
            vh.itemView.setSelected(this.selectedIds.contains(position));
        }
        // A new listener is attached on each bind so it holds the holder now showing this row; it
        // reads the position again when clicked.
        vh.menuView.setOnClickListener(new GenreMenuClickListener(this, vh));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Has no methods; it only carries the host object that GenreMenuClickListener casts to its
     * fragment type.
     */
    public interface Host {
    }

    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView menuView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.subtitleView = itemView.findViewById(R.id.txt_subtitle);
            this.menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
