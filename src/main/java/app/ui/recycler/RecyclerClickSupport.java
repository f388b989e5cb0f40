package app.ui.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Item click and long click for a RecyclerView. One instance per RecyclerView, kept in a view tag,
 * so the screens can set each listener through its own addTo call.
 */
public class RecyclerClickSupport {
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;
    private final RecyclerView recyclerView;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener == null) return;
            int position = recyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClick(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener == null) return false;
            int position = recyclerView.getChildAdapterPosition(v);
            return position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(recyclerView, position, v);
        }
    };

    private RecyclerClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.recycler_click_support, this);
        // Rows already on screen get the listeners now, later rows as they are attached.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(clickListener);
            recyclerView.getChildAt(i).setOnLongClickListener(longClickListener);
        }
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(longClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The RecyclerView's instance; made on the first call. */
    public static RecyclerClickSupport addTo(RecyclerView recyclerView) {
        RecyclerClickSupport support = (RecyclerClickSupport) recyclerView.getTag(R.id.recycler_click_support);
        return support != null ? support : new RecyclerClickSupport(recyclerView);
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
