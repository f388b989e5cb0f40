/*
 * Holds the arguments of one ContentResolver query, so it can be built in one place and run later
 * against a resolver.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class QueryTaskutils {
    /**
     * Set by callers; runQuery ignores it.
     */
    public int type;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public QueryTaskutils(Uri uri,String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * Each call issues a fresh query; the caller owns the returned cursor, which may be null, and
     * must close it.
     */
    public Cursor runQuery(ContentResolver resolver) {
        return resolver.query(uri, projection, selection,selectionArgs, sortOrder);
        }
}
