/*
 * Keeps one shared Room database of playlists and their tracks, built on first use by getInstance
 * and reused after. All access goes through dao(). The database allows queries on the main thread.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.playlist.model.Playlist;
import app.playlist.model.Track;

/**
 * The user playlists. The adapters write drag moves on the UI thread, hence main-thread queries.
 */
@Database(entities = {Playlist.class, Track.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Shared across callers; only read and written inside the synchronized getInstance.
    private static AppDatabase instance;

    public abstract PlaylistDao dao();

    public static synchronized AppDatabase getInstance(Context context) {
        // A closed instance is opened again (the tests close it between runs).
        if (instance == null || !instance.isOpen()) {
            // Built from the application context, so the instance does not hold on to an activity.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "playlists.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
