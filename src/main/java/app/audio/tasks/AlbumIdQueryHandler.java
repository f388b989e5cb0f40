package app.audio.tasks;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_prev_flt;

/**
 * Retrieves album id from MediaStore before starting playback.
 */
public class AlbumIdQueryHandler extends AsyncQueryHandler {
    public final Audio_prev_flt preview;

    public AlbumIdQueryHandler(Audio_prev_flt preview, ContentResolver contentResolver) {
        super(contentResolver);
        this.preview = preview;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Only the first row is read. With no row or no album_id column, albumId keeps its earlier
        // value.
        if (cursor != null && cursor.moveToFirst()) {
            int albumIdColumn = cursor.getColumnIndex("album_id");
            if (albumIdColumn >= 0) {
                this.preview.albumId = cursor.getLong(albumIdColumn);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The player service starts even when the query returned nothing.
        this.preview.startPlayerService();
    }
}
