package app.audio.tasks;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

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
    public void onQueryComplete(int i, Object obj, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("title");
            int columnIndex2 = cursor.getColumnIndex("artist");
            int columnIndex3 = cursor.getColumnIndex("_id");
            int columnIndex4 = cursor.getColumnIndex("_display_name");
            int columnIndex5 = cursor.getColumnIndex("album_id");
            // trackId is set and actions are enabled only when the _id column exists.
            if (columnIndex3 >= 0) {
                this.preview.trackId = cursor.getLong(columnIndex3);
                try {
                    // The album_id index is not checked. If getLong throws, the art view is not
                    // made visible, but actions are still enabled.
                    AlbumArtLoader.getInstance().displayAlbumArt(this.preview.preferences, cursor.getLong(columnIndex5), "content://media/external/audio/albumart/" + cursor.getLong(columnIndex5), this.preview.albumArtView);
                    this.preview.albumArtView.setVisibility(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.preview.enableActions(true);
            }
            // Title is preferred. The display name is shown only when there is no title column.
            if (columnIndex >= 0) {
                String string = cursor.getString(columnIndex);
                this.preview.titleView.setText(string);
                if (columnIndex2 >= 0) {
                    string = cursor.getString(columnIndex2);
                }
            } else if (columnIndex4 >= 0) {
                String string2 = cursor.getString(columnIndex4);
                this.preview.titleView.setText(string2);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        int state = Audio_preview.state;
        // Playback starts even when the cursor was null or empty.
        this.preview.startPlayback();
    }
}
