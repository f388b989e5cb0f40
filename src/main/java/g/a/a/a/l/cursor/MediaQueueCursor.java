/*
 * Presents the playback service's queue as a cursor whose rows follow queue order, while the
 * column data comes from one MediaStore query. refreshQueue fetches the queue ids, queries all of
 * them sorted by _id, records the sorted ids in queueIds, and drops queue entries that have no
 * media row. onMove then maps each queue position to its media row by binary search over queueIds,
 * and the getters read that row. The queue, count and position fields are public and are also
 * changed directly by code that removes entries.
 */
package g.a.a.a.l.cursor;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;

import app.music.mediastore.MusicUtils;
import common.util.SqlClauseHelper;
import remote.playback.PlaybackServiceInterface;

import java.util.Arrays;

public class MediaQueueCursor extends AbstractCursor {

    public final Context context;
    public final PlaybackServiceInterface service;
    /**
     * Media rows for the queued tracks, sorted by _id. It is null when the queue is empty, and may
     * be null when the query returns nothing.
     */
    public Cursor cursor;
    public long[] queue;
    /**
     * Track ids in the media cursor's row order. They are ascending because the query sorts by
     * _id, which the Arrays.binarySearch calls in onMove and refreshQueue require.
     */
    public long[] queueIds;
    public int position;
    public int count;
    public final String[] projection;

    public MediaQueueCursor(Context context, PlaybackServiceInterface service,
                            String[] projection) {
        this.context = context;
        this.projection = projection;
        this.service = service;
        refreshQueue();
    }

    public final void refreshQueue() {
        // a requery replaces the media rows of the last build
        if (this.cursor != null) this.cursor.close();
        this.cursor = null;

        try {
            this.queue = service.getQueue();
        } catch (Exception e) {
            this.queue = new long[0];
        }
        this.count = this.queue.length;
        if (this.count == 0) return;

        // Builds a selection such as _id IN (42,7,19) that lists every queued id.
        StringBuilder stringBuilder = SqlClauseHelper.newBuilder("_id IN (");
        for (int i = 0; i < this.count; i++) {
            stringBuilder.append(this.queue[i]);
            if (i < this.count - 1) stringBuilder.append(",");
        }
        stringBuilder.append(")");
        this.cursor = MusicUtils.safeQuery(context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                stringBuilder.toString(), null, MediaStore.Audio.Media._ID);

        if (this.cursor == null) {
            this.count = 0;
            return;
        }
        int n = this.cursor.getCount();
        this.queueIds = new long[n];
        this.cursor.moveToFirst();
        int colidx = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        for (int i = 0; i < n; i++) {
            this.queueIds[i] = this.cursor.getLong(colidx);
            this.cursor.moveToNext();
        }
        this.cursor.moveToFirst();
        // No queue position is current until onMove runs.
        this.position = -1;

        // remove any missing entries
        int removed = 0;
        try {
            // Walks the queue backwards and asks the service to remove each id that has no media
            // row. removeTrack's results are summed, so the queue is fetched again only if
            // something was removed.
            for (int i = this.queue.length - 1; i >= 0; i--) {
                long trackId = this.queue[i];
                if (Arrays.binarySearch(this.queueIds, trackId) < 0) {
                    removed += this.service.removeTrack(trackId);
                }
            }

            if (removed > 0) {
                this.queue = this.service.getQueue();
                this.count = this.queue.length;
                if (this.count == 0) {
                    this.queueIds = null;
                }
            }

        } catch (RemoteException ignored) {
            // A failed remote call leaves the cursor with no rows.
            this.queue = new long[0];
            this.count = 0;
        }
    }

    @Override
    public void deactivate() {
        if (this.cursor != null) {
            this.cursor.close();
        }
    }

    @Override
    public String[] getColumnNames() {
        // Returns the same projection used for the media query, so column indices taken from this
        // cursor line up with the media cursor's columns.
        return this.projection;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public double getDouble(int column) {
        return this.cursor.getDouble(column);
    }

    @Override
    public float getFloat(int column) {
        return this.cursor.getFloat(column);
    }

    @Override
    public int getInt(int column) {
        // If the media row cannot be read, this calls onChange(true) and returns 0 instead of
        // throwing. getLong and getString do the same with 0 and an empty string, while the other
        // getters let failures propagate.
        try {
            return this.cursor.getInt(column);
        } catch (Exception ignored) {
            onChange(true);
            return 0;
        }
    }

    @Override
    public long getLong(int column) {
        try {
            return this.cursor.getLong(column);
        } catch (Exception ignored) {
            onChange(true);
            return 0;
        }
    }

    @Override
    public short getShort(int column) {
        return this.cursor.getShort(column);
    }

    @Override
    public String getString(int column) {
        try {
            return this.cursor.getString(column);
        } catch (Exception ignored) {
            onChange(true);
            return "";
        }
    }

    @Override
    public int getType(int column) {
        return this.cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return this.cursor.isNull(column);
    }

    // maps a queue position to the matching row of the id-sorted media cursor
    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Example: with queue [42, 7, 19] and queueIds [7, 19, 42], moving to position 0 looks up
        // 42 and places the media cursor on row 2. An id absent from queueIds gives a negative
        // index, leaving the media cursor off any row. The guarded getters then return 0 or an
        // empty string.
        if (oldPosition == newPosition) return true;
        if (this.queue == null || this.queueIds == null
                || newPosition >= this.queue.length) return false;
        long id = this.queue[newPosition];
        int crsridx = Arrays.binarySearch(this.queueIds, id);
        this.cursor.moveToPosition(crsridx);
        this.position = newPosition;
        return true;
    }

    @Override
    public boolean requery() {
        refreshQueue();
        return true;
    }
}
