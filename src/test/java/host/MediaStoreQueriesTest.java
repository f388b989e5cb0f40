/*
 * Runs the app's MediaStore queries through the application's ContentResolver against
 * MediaStoreProvider, which setUp fills with the samples before each test. They cover the album,
 * genre, artist, year, composer and short-track lists, album art, tag edits, ringtone flags, and
 * deletes with change notifications. A file added through the scanner is checked too. column
 * consumes and closes a cursor from its current position, so cursors read earlier are rewound with
 * moveToPosition(-1) first.
 */
package host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's own MediaStore queries (projections, selections and sort orders copied from
 * MusicUtils and the library screens) on the stand-in filled from stubs/media.
 */
@RunWith(RobolectricTestRunner.class)
// a plain Application: the stand-in needs nothing of the app's own
public class MediaStoreQueriesTest {

    // MusicUtils.projection
    static final String[] PROJECTION = {BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.DATA};

    /**
     * The resolver serves every query; the provider is kept for runScanner.
     */
    ContentResolver resolver;
    MediaStoreProvider provider;

    @Before
    public void setUp() {
        provider = MediaStoreHost.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    static List<String> column(Cursor c, String name) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return out;
    }

    long albumId(String album) {
        // The album is matched by exact name; the first match's id is returned, and a missing
        // album fails the test.
        try (Cursor c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "album=?", new String[]{album}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void albumsListThenSongsOfAnAlbum() {
        // MusicUtils.queryCategoryList(context, 101) with the default sort "album"
        Cursor albums = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS, MediaStore.Audio.AlbumColumns.ARTIST},
                MediaStore.Audio.Albums.ALBUM + " != ''", null, "album" + " COLLATE NOCASE ");
        assertTrue(albums.moveToFirst());
        assertEquals("First Light", albums.getString(1));
        // First Light has three songs, the same three its track list returns below.
        assertEquals(3, albums.getInt(2));
        assertEquals("Ana Sol", albums.getString(3));
        albums.moveToPosition(-1);
        assertEquals(List.of("First Light", "Night Trains", "Small Things"), column(albums, "album"));

        // MusicUtils.queryTracksForCategory(context, albumId, 101): album_id=? sorted by track
        Cursor songs = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.ALBUM_ID + "=? ", new String[]{String.valueOf(albumId("First Light"))}, MediaStore.Audio.AudioColumns.TRACK);
        assertEquals(List.of("Morning Light", "Blue Hour", "Short Call"), column(songs, "title"));
    }

    @Test
    public void genresAndTheirMembersWithMinimumDuration() {
        // MusicUtils.queryCategoryList(context, 102)
        Cursor genres = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID, MediaStore.Audio.Genres.NAME},
                MediaStore.Audio.Genres.NAME + " != ''", null, MediaStore.Audio.Genres.DEFAULT_SORT_ORDER + " COLLATE NOCASE ");
        assertTrue(genres.moveToFirst());
        assertEquals("Ambient", genres.getString(1));
        // Ambient sorts first, so its id is read from row 0 for the members query.
        long ambient = genres.getLong(0);
        genres.moveToPosition(-1);
        assertEquals(List.of("Ambient", "Rock"), column(genres, "name"));

        // MusicUtils.queryGenreMembers with a 3 s minimum: "duration > 3000 AND title !=''", by title key
        Cursor members = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", ambient), PROJECTION,
                "duration > " + 3000 + " AND " + MediaStore.Audio.Media.TITLE + " !=''", null, MediaStore.Audio.Media.TITLE_KEY);
        assertEquals(List.of("Blue Hour", "Morning Light", "Paper Boats"), column(members, "title"));
    }

    @Test
    public void artistsByTrackCountYearsAndShortTracks() {
        // MusicUtils.queryCategoryList(context, 100) sorted by number_of_tracks
        Cursor artists = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS},
                MediaStore.Audio.Artists.ARTIST + " != ''", null, MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " COLLATE NOCASE DESC ");
        assertEquals(List.of("Ana Sol", "The Rails", "Cleo Marsh"), column(artists, "artist"));

        // AlbumFragment (years): year only, newest first
        Cursor years = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.YEAR}, "", null,
                MediaStore.Audio.Media.YEAR + " DESC");
        assertEquals(List.of("2021", "2021", "2020", "2019", "2019", "2019"), column(years, "year"));

        // MusicUtils.getSongIdsForComposerOrYear(.., 110): years bound as text against the number column
        assertEquals(4, resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.YEAR + " IN (?,?)", new String[]{"2019", "2020"}, null).getCount());
        // TrackListFragment (composer): "composer=? " sorted by album
        Cursor composer = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, "composer=? ", new String[]{"Ben Ford"}, "album");
        assertEquals(List.of("Night Trains", "Night Trains", "Small Things"), column(composer, "album"));

        // SongListFragment (short tracks) with an excluded folder the way appendExcludeClause writes it
        Cursor shortTracks = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                "duration < 60000 AND _data NOT LIKE '/nowhere/%'", null, "LOWER(" + MediaStore.Audio.Media.TITLE + ") ");
        assertEquals(List.of("Blue Hour", "Iron Road", "Last Stop", "Morning Light", "Short Call"), column(shortTracks, "title"));
    }

    @Test
    public void albumArtIsTheEmbeddedPicture() throws Exception {
        // The art Uri is the albumart path with the album id appended.
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId("First Light"));
        try (InputStream in = resolver.openInputStream(art)) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            assertEquals((byte) 0xFF, head[0]); // JPEG start marker
            assertEquals((byte) 0xD8, head[1]);
        }
        // An album without an embedded picture has nothing to open, so openInputStream throws
        // FileNotFoundException.
        try {
            resolver.openInputStream(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId("Night Trains")));
            fail("Night Trains has no art");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void tagUpdateRingtoneAndDeleteNotifyAndShow() {
        // A one-element array lets the anonymous observer count changes from inside its method.
        final int[] changes = {0};
        resolver.registerContentObserver(Uri.parse("content://media"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        // Activity_EditTag: title/album by "_data LIKE ?"
        String path;
        long id;
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data"}, "title=?", new String[]{"Last Stop"}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            path = c.getString(1);
        }
        ContentValues values = new ContentValues();
        values.put("title", "Final Stop");
        values.put("album", "Small Things");
        // The path is the LIKE pattern, and a path matches itself, so exactly one row is updated.
        assertEquals(1, resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data LIKE ?", new String[]{path}));
        // Changing the album moves the song under Small Things, which now holds it and Paper
        // Boats, sorted by title.
        Cursor small = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, "album_id=? ",
                new String[]{String.valueOf(albumId("Small Things"))}, "title");
        assertEquals(List.of("Final Stop", "Paper Boats"), column(small, "title"));

        // MusicUtils.setAsRingtone: is_music false drops it from "is_music != 0"
        values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The update targets the song's own Uri, so no selection is needed.
        resolver.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), values, null, null);
        // is_music false removes the song from music queries: 5 of 6 remain.
        assertEquals(5, resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "is_music != 0", null, null).getCount());

        // the delete screens: "_id IN (...)"
        assertEquals(1, resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id IN (" + id + ")", null));
        assertEquals(5, resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        // The two updates and the delete each notify, so at least three changes; more are allowed.
        assertTrue(changes[0] >= 3);
    }

    @Test
    public void fileHandedToTheScannerIsAdded() throws Exception {
        // MusicUtils.scanFileForMedia(.., true) hands a folder's mp3s to MediaScannerConnection
        java.io.File copy = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Music/cut_of_iron_road.mp3");
        // The copy gets a new name in Music, so the store has no row for it yet.
        java.nio.file.Files.copy(new java.io.File(MediaStoreHost.SAMPLES, "04_iron_road.mp3").toPath(), copy.toPath());
        android.media.MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{copy.getAbsolutePath()}, null, null);
        // Nothing reaches the store until runScanner scans the recorded path.
        MediaStoreHost.runScanner(provider);
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, "_data=?", new String[]{copy.getAbsolutePath()}, null);
        // The new row's title comes from the copied file's tags, which are Iron Road's.
        assertEquals(List.of("Iron Road"), column(c, "title"));
    }
}
