package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup for the playback service under Robolectric: the media player's durations, the audio
 * effects a phone reports, and (until the MediaStore stand-in is joined) a tiny audio table for
 * authority "media".
 */
public class PlayerHost {

    /**
     * Creates the playback service and hands its binder to bindService, which Robolectric does not
     * do by itself (MusicUtils.bindToService then connects as on a phone).
     */
    public static ServiceController<MediaPlaybackService> startService() {
        ServiceController<MediaPlaybackService> controller =
                Robolectric.buildService(MediaPlaybackService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), controller.get().onBind(null));
        return controller;
    }

    /** Gives Robolectric's MediaPlayer the file's duration, so it can prepare and play it. */
    public static void addMedia(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** An equalizer, a bass boost and a virtualizer, as AudioEffect.queryEffects() lists them. */
    public static void addAudioEffects() {
        addEffect(AudioEffect.EFFECT_TYPE_EQUALIZER, "Equalizer");
        addEffect(AudioEffect.EFFECT_TYPE_BASS_BOOST, "Bass Boost");
        addEffect(AudioEffect.EFFECT_TYPE_VIRTUALIZER, "Virtualizer");
    }

    static void addEffect(java.util.UUID type, String name) {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                java.util.UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, name, "host"));
    }

    /** Registers the audio table under authority "media"; songs are added with addSong. */
    public static SongProvider registerSongs() {
        return Robolectric.setupContentProvider(SongProvider.class, "media");
    }

    /** Adds a song row and its duration to the player. */
    public static void addSong(SongProvider provider, long id, String title, int durationMs) {
        String path = "/sdcard/Music/" + title + ".mp3";
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("_data", path);
        v.put("title", title);
        v.put("artist", "Artist " + title);
        v.put("album", "Album " + title);
        v.put("album_id", 100 + id);
        v.put("duration", durationMs);
        provider.db.insert("audio", null, v);
        addMedia(path, durationMs);
    }

    /** Audio rows on SQLite, queried with the app's own selection and order. */
    public static class SongProvider extends ContentProvider {
        public SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
                    + " artist TEXT, album TEXT, album_id INTEGER, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
