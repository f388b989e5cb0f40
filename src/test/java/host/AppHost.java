/*
 * Prepares a fresh app process for each test. It clears statics the app caches, closes the
 * database singleton, installs MediaStoreProvider with the samples and gives PlayerHost each
 * sample's path and duration. It then adds the audio effects, starts the service and makes
 * AsyncTasks run inline. start() must run before the activity is built, as LibraryScreen does.
 */
package host;

import android.database.Cursor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host as a phone gives it to the app: the MediaStore stand-in with the sample songs, their
 * durations for the media player, the audio effects, and the playback service ready to be bound.
 * AsyncTasks run on the calling thread, their results on the next idle of the main looper.
 */
public final class AppHost {

    private AppHost() {
    }

    public static MediaStoreProvider start() {
        // each run is a new process on a phone: drop what the app caches in statics
        app.ui.details.FolderFragment.musicFolders = null;
        app.music.mediastore.MusicUtils.prefs = null;
        app.music.mediastore.MusicUtils.musicService = null;
        app.music.mediastore.MusicUtils.scanPending = false;
        obsarix.mp3player.mp3cutter.ringtonemaker.db.AppDatabase
                .getInstance(org.robolectric.RuntimeEnvironment.getApplication()).close();
        MediaStoreProvider provider = MediaStoreHost.install();
        // Every scanned row's DATA path and DURATION go to PlayerHost, so the player can open each
        // sample with the length the scan found.
        Cursor c = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
        while (c.moveToNext()) PlayerHost.addMedia(c.getString(0), c.getInt(1));
        c.close();
        PlayerHost.addAudioEffects();
        PlayerHost.startService();
        // Runnable::run makes background work run on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return provider;
    }
}
