/*
 * Shows one checkbox row per tab id and edits tabOrder in place. The checkbox rewrites the last
 * digit of the id, the handle starts a drag through dragStartListener, and onItemMove shifts the
 * array to follow the drag. The constructor keeps the caller's array rather than a copy, so the
 * caller sees every change in the array it passed in.
 */
package app.music.player.core.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.dragsort.listener.DragStartListener;
import app.dragsort.listener.ItemMoveListener;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Rows of the tab order dialog (TabOrderDialog). A tab id is category * 10, plus 1 when the tab is
 * shown (MyApplication.getSavedIndices, LibraryTabsFragment); tabOrder follows every move and toggle.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> implements ItemMoveListener {
    public int[] tabOrder;
    public DragStartListener dragStartListener;
    // Indexed by category, in LibraryTabsFragment's order.
    public String[] titles;

    public OrderAdapter(Context context, int[] tabOrder, DragStartListener dragStartListener) {
        this.tabOrder = tabOrder;
        this.dragStartListener = dragStartListener;
        // The order must follow the category numbers. Example: id 51 gives titles[5], the genres
        // string.
        int[] ids = {R.string.album, R.string.songs, R.string.artist, R.string.directory, R.string.recnt,
                R.string.genres, R.string.mini_tracks, R.string.year, R.string.composer};
        titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            titles[i] = context.getString(ids[i]);
        }
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tab_order, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final OrderHolder holder, int position) {
        int id = tabOrder[position];
        // Cleared before setChecked, so a recycled row's old listener does not write this row's
        // state into another position.
        holder.check.setOnCheckedChangeListener(null);
        // Example: id 31 shows titles[3] (directory), checked because 31 % 10 is 1.
        holder.check.setText(titles[id / 10]);
        holder.check.setChecked(id % 10 == 1);
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the click happens, because the row may have moved
                // since it was bound.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    // Keeps the category and replaces the last digit: 40 checked becomes 41, and
                    // 41 unchecked becomes 40.
                    tabOrder[pos] = tabOrder[pos] / 10 * 10 + (isChecked ? 1 : 0);
                }
            }
        });
        // ItemMoveCallback turns long-press drags off: the handle starts them.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragStartListener.onDragStart(holder);
                }
                // Returns false, so the touch still goes on to the handle view after the drag
                // starts.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabOrder.length;
    }

    @Override
    public void onItemSwipe(int position) {
    }

    @Override
    public void onItemDrop(int fromPosition, int toPosition) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        int moved = tabOrder[fromPosition];
        // Example with [a,b,c,d]: moving 0 to 2 shifts b and c left, giving [b,c,c,d], then writes
        // a at index 2 to give [b,c,a,d]. Moving 3 to 1 shifts b and c right, giving [a,b,b,c],
        // then writes d at index 1 to give [a,d,b,c].
        if (fromPosition < toPosition) {
            System.arraycopy(tabOrder, fromPosition + 1, tabOrder, fromPosition, toPosition - fromPosition);
        } else {
            System.arraycopy(tabOrder, toPosition, tabOrder, toPosition + 1, fromPosition - toPosition);
        }
        tabOrder[toPosition] = moved;
        // Only the moved row is reported, so the RecyclerView animates the drag instead of
        // rebuilding the list.
        notifyItemMoved(fromPosition, toPosition);
    }

    public static class OrderHolder extends RecyclerView.ViewHolder {
        public View handle;
        public CheckBox check;

        public OrderHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every bind.
            handle = itemView.findViewById(R.id.ordr_handle);
            check = itemView.findViewById(R.id.ordr_check);
        }
    }
}
