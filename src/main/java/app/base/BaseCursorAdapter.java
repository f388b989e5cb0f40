/*
 * Maps adapter positions one to one onto cursor rows. Subclasses bind only rows that the base
 * class has moved the cursor to, and swapCursor replaces the data and redraws every row.
 */
package app.base;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: one row per cursor row, bound with the cursor moved to it.
 */
public abstract class BaseCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Cursor cursor;

    public BaseCursorAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /** Binds the row; the cursor is already at position. */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // moveToPosition is false for a position outside the cursor; the row is then not bound and
        // keeps whatever it showed before.
        if (cursor != null && cursor.moveToPosition(position)) {
            bindViewHolder(holder, cursor, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list, so the adapter can be created before any query
        // has finished.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** Shows the new cursor and returns the old one; the caller owns the old one. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // The whole list is redrawn because nothing is known about which rows changed between the
        // two cursors.
        notifyDataSetChanged();
        // The old cursor is not closed here.
        return old;
    }
}
