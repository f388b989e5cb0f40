/*
 * Receives the asynchronous MediaStore query for the previewed track and fills the preview screen
 * from the first row only. The _id column sets trackId, loads the album art and enables the
 * actions. The title falls back to _display_name when there is no title column. Whatever the
 * cursor holds, it is closed and then startPlayback is called.
 */
package app.audio.tasks;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview;

import imageloader.AlbumArtLoader;

/**
 * Fetches track metadata for playback preview and updates the UI when ready.
 */
public class PreviewQueryHandler extends AsyncQueryHandler {
    public final Audio_preview preview;

    public PreviewQueryHandler(Audio_preview preview, ContentResolver contentResolver) {
        super(contentResolver);
        this.preview = preview;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null or empty cursor leaves the screen unchanged, but playback is still started below.
        if (cursor != null && cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex("title");
            int artistColumn = cursor.getColumnIndex("artist");
            int idColumn = cursor.getColumnIndex("_id");
            int nameColumn = cursor.getColumnIndex("_display_name");
            int albumIdColumn = cursor.getColumnIndex("album_id");
            // Without an _id column, trackId keeps its earlier value, so the click listeners that
            // need an id of at least 1 stay idle.
            if (idColumn >= 0) {
                this.preview.trackId = cursor.getLong(idColumn);
                try {
                    AlbumArtLoader.getInstance().displayAlbumArt(this.preview.preferences, cursor.getLong(albumIdColumn), "content://media/external/audio/albumart/" + cursor.getLong(albumIdColumn), this.preview.albumArtView);
                    this.preview.albumArtView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.preview.enableActions(true);
            }
            if (titleColumn >= 0) {
                String text = cursor.getString(titleColumn);
                this.preview.titleView.setText(text);
                if (artistColumn >= 0) {
                    text = cursor.getString(artistColumn);
                }
            } else if (nameColumn >= 0) {
                this.preview.titleView.setText(cursor.getString(nameColumn));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.preview.startPlayback();
    }
}
