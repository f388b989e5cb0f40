/*
 * Answers the app's MediaStore queries from an in-memory SQLite store holding only what scan or
 * scanFile put in it, so each run starts empty, and every volume name reads the same rows, unlike
 * Android's MediaStore, which keeps its index between runs and keeps volumes apart.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HOST STAND-IN, not part of the app: Android's MediaStore content provider (authority "media")
 * for runs without a phone. It keeps one SQLite table of audio files, filled by scanning real
 * files (tags and duration read with jaudiotagger), and answers the URIs the app uses with
 * tables and views whose column names are MediaStore's, so the app's own projections, selections
 * and sort orders run on it unchanged:
 * <pre>
 * content://media/external/audio/media[/id]          audio files
 * content://media/external/audio/media/id/albumart   the song's embedded art (openFile)
 * content://media/external/audio/albums[/id]         one row per album_id
 * content://media/external/audio/artists[/id]        one row per artist_id
 * content://media/external/audio/genres[/id]         one row per genre_id
 * content://media/external/audio/genres/id/members   audio rows of that genre (_id = audio id)
 * content://media/external/audio/playlists[/id]      playlists
 * content://media/external/audio/playlists/id/members[/memberId]
 * content://media/external/audio/albumart[/albumId]  album art rows; openFile gives the art file
 * content://media/external/file[/id]                 the same audio rows (only audio is scanned)
 * </pre>
 * Any volume name (external, internal, external_primary) maps to the same store. Writes notify
 * observers of the URI written and of content://media. The host test code registers it with
 * Robolectric and calls scan().
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "wav", "m4a", "ogg", "flac");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        // in-memory: every run starts from the files it scans
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 2,"
                        + " date_added INTEGER, date_modified INTEGER, title TEXT, title_key TEXT, duration INTEGER,"
                        + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                        + " album_key TEXT, album_artist TEXT, genre TEXT, genre_id INTEGER, composer TEXT,"
                        + " year INTEGER, track INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0,"
                        + " bookmark INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
                // stable ids: one row per distinct name, in the order first seen
                db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genre_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW albums_v AS SELECT album_id AS _id, album_id, album, album_key,"
                        + " COALESCE(NULLIF(MIN(album_artist), ''), MIN(artist)) AS artist, MIN(artist_id) AS artist_id,"
                        + " MIN(artist_key) AS artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                        + " MAX(year) AS maxyear FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists_v AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW genres_v AS SELECT genre_id AS _id, genre AS name FROM audio"
                        + " WHERE genre_id IS NOT NULL GROUP BY genre_id");
                db.execSQL("CREATE VIEW genre_members_v AS SELECT *, _id AS audio_id FROM audio");
                db.execSQL("CREATE VIEW playlist_members_v AS SELECT m._id AS _id, m.audio_id, m.playlist_id,"
                        + " m.play_order, a._data, a._display_name, a._size, a.mime_type, a.date_added, a.title,"
                        + " a.title_key, a.duration, a.artist, a.artist_id, a.artist_key, a.album, a.album_id,"
                        + " a.album_key, a.composer, a.year, a.track, a.is_music"
                        + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** What a URI names: the table or view to read, the table to write, and its row condition. */
    private static final class Target {
        String read;
        String write;
        String where;
        long playlistId = -1;
        long albumArtId = -1;
        long songArtId = -1;
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target();
        if (s.size() >= 2 && s.get(1).equals("file")) {
            t.read = t.write = "audio";
            if (s.size() > 2) t.where = "_id=" + Long.parseLong(s.get(2));
            return t;
        }
        if (s.size() < 3 || !s.get(1).equals("audio")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String kind = s.get(2);
        String id = s.size() > 3 ? s.get(3) : null;
        switch (kind) {
            case "media":
                t.read = t.write = "audio";
                if (id != null) t.where = "_id=" + Long.parseLong(id);
                if (s.size() > 4 && s.get(4).equals("albumart")) t.songArtId = Long.parseLong(id);
                return t;
            case "albums":
                t.read = "albums_v";
                if (id != null) t.where = "_id=" + Long.parseLong(id);
                return t;
            case "artists":
                t.read = "artists_v";
                if (id != null) t.where = "_id=" + Long.parseLong(id);
                return t;
            case "genres":
                if (s.size() > 4 && s.get(4).equals("members")) {
                    t.read = "genre_members_v";
                    t.write = "audio";
                    t.where = "genre_id=" + Long.parseLong(id);
                } else {
                    t.read = "genres_v";
                    if (id != null) t.where = "_id=" + Long.parseLong(id);
                }
                return t;
            case "playlists":
                if (s.size() > 4 && s.get(4).equals("members")) {
                    t.playlistId = Long.parseLong(id);
                    t.read = "playlist_members_v";
                    t.write = "audio_playlists_map";
                    t.where = "playlist_id=" + t.playlistId;
                    if (s.size() > 5) t.where += " AND _id=" + Long.parseLong(s.get(5));
                } else {
                    t.read = t.write = "playlists";
                    if (id != null) t.where = "_id=" + Long.parseLong(id);
                }
                return t;
            case "albumart":
                t.read = t.write = "album_art";
                if (id != null) {
                    t.albumArtId = Long.parseLong(id);
                    t.where = "album_id=" + t.albumArtId;
                }
                return t;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.read);
        if (t.where != null) qb.appendWhere(t.where);
        Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        return "audio".equals(t.read) && t.where != null ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/" + t.read;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        long id;
        if (t.write.equals("audio")) {
            if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
            fillIds(db, v);
            id = db.insert("audio", null, v);
        } else if (t.write.equals("audio_playlists_map")) {
            v.put("playlist_id", t.playlistId);
            id = db.insert(t.write, null, v);
        } else if (t.write.equals("album_art")) {
            id = db.insertWithOnConflict(t.write, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            id = v.getAsLong("album_id");
        } else {
            if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert(t.write, null, v);
        }
        if (id < 0) return null;
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if (t.write.equals("audio")) fillIds(db, v);
        int n = db.update(t.write, v, and(t.where, selection), selectionArgs);
        if (n > 0) changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting an audio row here leaves its file on disk, unlike Android's MediaStore, which
        // also deletes the file.
        int n = db.delete(t.write, and(t.where, selection), selectionArgs);
        if (t.write.equals("audio")) {
            db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
        } else if (t.write.equals("playlists")) {
            db.execSQL("DELETE FROM audio_playlists_map WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
        }
        if (n > 0) changed(uri);
        return n;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if ("audio".equals(target(uri).write)) {
            // albums, artists and genres are views of the audio rows
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null);
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
    }

    /** Art: the album's stored art file, else the embedded picture of one of its songs, else none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        String where;
        if (t.albumArtId >= 0) {
            try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT _data FROM album_art WHERE album_id=?",
                    new String[]{String.valueOf(t.albumArtId)})) {
                if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).isFile()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            where = "album_id=" + t.albumArtId;
        } else if (t.songArtId >= 0) {
            where = "_id=" + t.songArtId;
        } else if ("audio".equals(t.read) && t.where != null) {
            // the song file itself
            try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT _data FROM audio WHERE " + t.where, null)) {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
                }
            }
            throw new FileNotFoundException(uri.toString());
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT _data FROM audio WHERE " + where + " ORDER BY track", null)) {
            while (c.moveToNext()) {
                byte[] art = embeddedArt(new File(c.getString(0)));
                if (art == null) continue;
                File out = new File(getContext().getCacheDir(), "albumart/" + uri.getLastPathSegment() + (t.songArtId >= 0 ? "-song.jpg" : ".jpg"));
                out.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(art);
                } catch (Exception e) {
                    throw new FileNotFoundException(e.toString());
                }
                return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    private static byte[] embeddedArt(File file) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            return art == null ? null : art.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets the key and id columns that go with the names in v, as MediaStore derives them. */
    private static void fillIds(SQLiteDatabase db, ContentValues v) {
        if (v.containsKey("title")) v.put("title_key", key(v.getAsString("title")));
        if (v.containsKey("artist")) {
            v.put("artist_key", key(v.getAsString("artist")));
            v.put("artist_id", idFor(db, "artist_ids", v.getAsString("artist")));
        }
        if (v.containsKey("album")) {
            v.put("album_key", key(v.getAsString("album")));
            v.put("album_id", idFor(db, "album_ids", v.getAsString("album")));
        }
        if (v.containsKey("genre")) {
            String genre = v.getAsString("genre");
            if (TextUtils.isEmpty(genre)) v.putNull("genre_id");
            else v.put("genre_id", idFor(db, "genre_ids", genre));
        }
        String data = v.getAsString("_data");
        if (data != null) {
            File parent = new File(data).getParentFile();
            if (parent != null) {
                v.put("bucket_display_name", parent.getName());
                v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            }
            if (!v.containsKey("_display_name")) v.put("_display_name", new File(data).getName());
        }
    }

    /**
     * Keys here are just the trimmed lower-case name, unlike MediaStore.Audio.keyFor, which also
     * drops leading articles such as "the" and punctuation and encodes a collation key, so sorting
     * by a _key column can order rows differently.
     */
    private static String key(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    private static long idFor(SQLiteDatabase db, String table, String name) {
        if (name == null) name = "";
        try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE name=?", new String[]{name})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put("name", name);
        return db.insert(table, null, v);
    }

    /** Scans every audio file under dir (sub-folders too, by path order); returns how many were added. */
    public int scan(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) n += scan(f);
            else if (scanFile(f.getAbsolutePath()) != null) n++;
        }
        return n;
    }

    /**
     * What the phone's media scanner does for one file: reads its tags and adds or refreshes its
     * row. Returns the row's URI, or null when the file is missing or is no audio file.
     */
    public Uri scanFile(String path) {
        File f = new File(path);
        String name = f.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        // Only these five extensions count as audio here, unlike Android's media scanner, which
        // also takes types such as aac, opus or midi.
        if (!f.isFile() || !AUDIO_EXT.contains(ext)) return null;
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", name);
        v.put("_size", f.length());
        v.put("mime_type", ext.equals("mp3") ? "audio/mpeg" : ext.equals("wav") ? "audio/x-wav"
                : ext.equals("m4a") ? "audio/mp4" : "audio/" + ext);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("is_music", 1);
        String title = null, artist = null, album = null, albumArtist = null, composer = null, genre = null;
        String year = null, track = null;
        try {
            AudioFile af = AudioFileIO.read(f);
            v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = af.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
                composer = tag.getFirst(FieldKey.COMPOSER);
                genre = genreName(tag.getFirst(FieldKey.GENRE));
                year = tag.getFirst(FieldKey.YEAR);
                track = tag.getFirst(FieldKey.TRACK);
            }
        } catch (Exception e) {
            // unreadable tags: the row keeps the file's own names, as on a phone
        }
        // MediaStore's fallbacks: file name for the title, "<unknown>" artist, folder name for the album
        v.put("title", TextUtils.isEmpty(title) ? name.replaceFirst("\\.[^.]*$", "") : title);
        v.put("artist", TextUtils.isEmpty(artist) ? MediaStore.UNKNOWN_STRING : artist);
        v.put("album", TextUtils.isEmpty(album) ? f.getParentFile().getName() : album);
        v.put("album_artist", TextUtils.isEmpty(albumArtist) ? null : albumArtist);
        v.put("composer", TextUtils.isEmpty(composer) ? null : composer);
        v.put("genre", TextUtils.isEmpty(genre) ? null : genre);
        v.put("year", number(year));
        v.put("track", number(track));
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data=?", new String[]{f.getAbsolutePath()})) {
            if (c.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                update(uri, v, null, null);
                return uri;
            }
        }
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** "(17)", "(17)Rock" and "Rock" all give "Rock". */
    private static String genreName(String genre) {
        if (genre == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\((\\d+)\\)(.*)$").matcher(genre.trim());
        if (!m.matches()) return genre.trim();
        if (!m.group(2).trim().isEmpty()) return m.group(2).trim();
        return GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
    }

    /** Leading digits of a tag value ("2019-05-01" -> 2019, "3/12" -> 3), or null. */
    private static Integer number(String s) {
        if (s == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+)").matcher(s);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }
}
