/*
 * Static helpers that turn saved preferences into MediaStore queries, turn the results into song
 * id arrays, and pass those ids to a bound playback service or to other screens. Most song queries
 * build a selection string, then finish it with appendExcludeClause and often with the minimum
 * duration from getMinSongDurationMs, and run it through safeQuery. appendExcludeClause reads the
 * excluded-folder list from the default preferences. Playback calls act on the static
 * musicService. MusicServiceConnection sets it once bindToService has connected, and it is cleared
 * on disconnect or when the last binding is removed; until then those calls return defaults or do
 * nothing. The time formatter and the parent-folder scratch list are reused across calls without
 * any locking.
 */
package app.music.mediastore;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Video;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import app.music.model.MediaTarget;
import app.playlist.PlaylistHelper;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.Activity_permission;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.fayalaccessaudio;
import obsarix.mp3player.mp3cutter.ringtonemaker.cutter.AudioEditor;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_EditTag;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;
import remote.playback.PlaybackServiceInterface;

public class MusicUtils {
    /**
     * Columns shared by queryRecentlyAdded, queryTracksForCategory, queryAllSongs and
     * queryGenreMembers, in this order: id, title, artist, album id, duration, album, file path.
     * Changing the order moves the column positions in all four of those cursors.
     */
    public static final String[] projection = new String[]{
            BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DATA
    };
    /**
     * Default preferences, filled by getMinSongDurationMs on its first call and reused after that;
     * the field stays null until then.
     */
    public static SharedPreferences prefs;
    /**
     * Maps each wrapper created in bindToService to its connection. unbindFromService removes the
     * entry and clears musicService once the map is empty.
     */
    public static final HashMap<Context, MusicServiceConnection> connectionMap = new HashMap<>();


    /**
     * Remote playback interface, set in onServiceConnected and reset to null on disconnect or on
     * the last unbind. Every playback helper here checks it for null before using it.
     */
    public static PlaybackServiceInterface musicService = null;

    /**
     * Scratch buffer for makeTimeString, emptied at the start of each call; formatter writes into
     * it.
     */
    public static final StringBuilder formatBuilder = new StringBuilder();

    /**
     * Bound to the default locale read when the class loads, so a later locale change does not
     * reach this formatter.
     */
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Five reused argument slots for makeTimeString: hours, total minutes, minutes within the
     * hour, total seconds and seconds within the minute.
     */
    public static final Object[] formatArgs = new Object[5];

    public static final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

    /**
     * artOptions is the option set getArtwork passes when it decodes album thumbnails; both sets
     * are configured in the static block below.
     */
    public static final BitmapFactory.Options artOptions = new BitmapFactory.Options();

    /**
     * Base of the album-art provider path; getArtwork and loadAlbumArt append an album id to it.
     */
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Drawables keyed by a long id. onServiceConnected empties it under its own lock when the
     * mount count reported by the service changes.
     */
    public static final HashMap<Long, Drawable> artCache = new HashMap<>();
    /**
     * Shared zero-length result that the id helpers return on null input or failed queries; it has
     * no elements, so no caller can change it.
     */
    public static final long[] emptyIds = new long[0];
    /**
     * Scratch list filled by addParentDirs and drained by getMusicFolders. It is static and
     * unlocked, so both must run on one thread at a time.
     */
    public static final ArrayList<String> parentDirs = new ArrayList<>();
    /**
     * Mount count seen at the last service connection. Starting at -1 makes the first connection
     * clear artCache unless the service itself reports -1.
     */
    public static int cachedMountCount = -1;
    /**
     * scanFileForMedia checks this before a folder scan, and the scan-completed callback sets it
     * back to false.
     */
    public static boolean scanPending = false;

    static {
        // RGB_565 stores two bytes per pixel instead of four, which halves the memory of decoded
        // art at the cost of colour depth; dithering is turned off for both option sets.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inDither = false;
        artOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        artOptions.inDither = false;
    }

    /**
     * Nothing happens and no toast appears when the service is not connected. The toast reports
     * ids.length, even if enqueueAt then throws.
     */
    public static void addSongsToQueue(final Context context, long[] ids, int action) {
        if (musicService == null) {
            return;
        }
        try {
            // The action code decides where in the queue the ids go; handleMenuAction passes 2 or
            // 3 here.
            musicService.enqueueAt(ids, action);
            Toast.makeText(context, String.format(context.getResources().getString(R.string.songs_add_playlist), ids.length), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the excluded-folder preference and splits it into a list. It returns null when the
     * preference is unset and an empty list when the stored text holds only separators. If reading
     * fails, it returns whatever it had collected so far. Example: '/a', separator, '/b' gives
     * ['/a', '/b'].
     */
    public static ArrayList<String> getExcludedDirs(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str;
        ArrayList<String> excludedDirs = null;
        try {
            str = prefs.getString("key_exclud_dir", null);

            if (str == null) return null;
            // Excluded folders are stored as one string joined by these separator characters
            StringTokenizer tokensDir = new StringTokenizer(str, "\u00f3\u0178");
            excludedDirs = new ArrayList<>();
            // StringTokenizer treats each separator character on its own and skips empty pieces,
            // so repeated separators never produce blank folder entries; the count taken first
            // bounds the loop.
            int tokenCount = tokensDir.countTokens();
            for (int i = 0; i < tokenCount; i++) {
                if (tokensDir.hasMoreTokens()) {
                    String token = tokensDir.nextToken();
                    excludedDirs.add(token);
                }
            }
        } catch (Exception ignored) {
        }
        return excludedDirs;
    }

    // 99: songs, 100: artists, 101: albums
    public static String getSortOrder(Context context, int key) {
        try {
            // Sort choices live in their own preference file, written by the save*SortOrder
            // methods below. Any key other than the three listed falls through and returns null.
            SharedPreferences pres = context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE);
            switch (key) {
                case 101:
                    return pres.getString("key_albumsort", "album");
                case 100:
                    return pres.getString("key_artistsort", "artist");
                case 99:
                    return pres.getString("key_songsort", "title");
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when the option was never saved, but false if reading the preferences throws.
     * getAllSongIds and queryAllSongs use it to decide whether to add the is_music filter.
     */
    public static Boolean isShowMusicOnly(Context context) {
        try {
            SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(context);
            return pres.getBoolean("showmusiconly", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks the song up by id and opens either a web lyrics search or a media search chooser built
     * from its title, artist and album. A null id, a missing row or any exception ends quietly
     * with nothing opened.
     */
    public static void searchSongInfo(Context context, Long songId, int what) {
        if (songId == null) return;
        try {
            final String[] cols = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.AudioColumns.YEAR};
            final String where = BaseColumns._ID + "=" + songId;
            Cursor cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final Intent i = new Intent();
                    i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    // The query text starts with the title and gains the artist and album only
                    // when they differ from the store's unknown marker. Example: title 'Rain',
                    // artist 'Ana' and an unknown album give 'Rain Ana', with only the artist
                    // extra set.
                    String titlename = title;
                    if (!MediaStore.UNKNOWN_STRING.equals(artist)) {
                        titlename += " " + artist;
                        i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
                    }
                    if (!MediaStore.UNKNOWN_STRING.equals(album)) {
                        titlename += " " + album;
                        i.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, album);
                    }
                    i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
                    String titleref = context.getString(R.string.search) + " " + title;
                    // 104: look the song's lyrics up on the web
                    if (what == 104) {
                        // The lyrics path opens a browser view of a search URL whose query is the
                        // combined text followed by the word lyrics.
                        try {
                            final Uri uri = Uri.parse("http://www.google.com/search?q=" + titlename + " lyrics");
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other code sends the combined text as the search query, through a
                        // chooser titled with the search label and the bare title.
                        i.putExtra(SearchManager.QUERY, titlename);
                        context.startActivity(Intent.createChooser(i, titleref));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the audio editor for a song after checking that its file exists and that
     * ActivityHelper accepts its type. getSongInfo returns artist, title and path in that order,
     * so index 2 is the path and index 0 the artist. Any failure is printed and swallowed.
     */
    public static void openAudioEditor(final Context con, long trackId) {
        try {
            String[] songInfo = getSongInfo(con, trackId);

            if (songInfo[2] == null || !new File(songInfo[2]).exists()) {
                Toast.makeText(con, con.getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                return;
            }
            if (!ActivityHelper.isSupportedFile(songInfo[2])) {
                Toast.makeText(con, con.getResources().getString(R.string.filenotsupport), Toast.LENGTH_LONG).show();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("url", songInfo[2]);
            bundle.putString("title", songInfo[1]);
            bundle.putString("artist", songInfo[0]);
            con.startActivity(new Intent(con, AudioEditor.class).putExtras(bundle));
            // Playback is paused only after the editor has been launched, and only if the service
            // is bound and currently playing.
            if (musicService != null) {
                try {
                    if (musicService.isPlaying()) musicService.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the album id of one song, or -1 when the query fails or finds no row.
     */
    public static long getAlbumIdForSong(Context context, long songId) {
        Cursor c = safeQuery(context, Audio.Media.EXTERNAL_CONTENT_URI, new String[]{Audio.Media.ALBUM_ID}, BaseColumns._ID + "=" + songId, null, "track");
        if (c != null && c.moveToFirst()) {
            int column_index;
            try {
                column_index = c.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
            } catch (IllegalArgumentException g) {
                column_index = c.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
            }
            long album_id = c.getLong(column_index);
            c.close();
            return album_id;
        }
        return -1;
    }

    // 100: artists, 101: albums, 102: genres
    public static Cursor queryCategoryList(Context context, int categoryType) {
        // Builds the list cursor for artists, albums or genres, ordered without regard to case and
        // with blank names left out. It returns null for a failed query or an empty result, so
        // callers never receive an empty cursor.
        final StringBuilder selection = new StringBuilder();
        String[] projection;
        Uri uri;
        String sort_order;
        switch (categoryType) {

            case 100:
                projection = new String[]{BaseColumns._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
                };
                uri = Audio.Artists.EXTERNAL_CONTENT_URI;
                String sort_artist = getSortOrder(context, categoryType);
                // Sorting by track count is forced to descending order so the busiest artists come
                // first; any other saved column sorts ascending. Example: a saved 'artist' gives
                // 'artist COLLATE NOCASE '.
                if (sort_artist.equals(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)) {
                    sort_order = MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " COLLATE NOCASE DESC ";
                } else {
                    sort_order = sort_artist + " COLLATE NOCASE ";
                }
                selection.append(MediaStore.Audio.Artists.ARTIST + " != ''");
                break;

            case 101:
                projection = new String[]{
                        BaseColumns._ID,
                        Audio.AlbumColumns.ALBUM,
                        Audio.AlbumColumns.NUMBER_OF_SONGS,
                        Audio.AlbumColumns.ARTIST

                };
                uri = Audio.Albums.EXTERNAL_CONTENT_URI;
                String sort = getSortOrder(context, categoryType);
                // Albums follow the same rule: song count sorts descending, and any other saved
                // column sorts ascending.
                if (sort.equals(Audio.AlbumColumns.NUMBER_OF_SONGS))
                    sort_order = Audio.AlbumColumns.NUMBER_OF_SONGS + " COLLATE NOCASE DESC ";
                else
                    sort_order = sort + " COLLATE NOCASE ";
                selection.append(Audio.Albums.ALBUM + " != ''");
                break;

            case 102:
                projection = new String[]{BaseColumns._ID, Audio.Genres.NAME};
                uri = Audio.Genres.EXTERNAL_CONTENT_URI;
                // Genres always use the provider's default order and ignore any saved preference.
                sort_order = Audio.Genres.DEFAULT_SORT_ORDER + " COLLATE NOCASE ";
                selection.append(Audio.Genres.NAME + " != ''");
                break;
            default:
                projection = null;
                uri = null;
                sort_order = null;
                break;
        }

        Cursor cursor;
        try {
            cursor = safeQuery(context, uri, projection, selection.toString(), null, sort_order);
        } catch (Exception ignored) {
            // Only the album list is retried on failure, this time without its blank-name filter;
            // every other type gives null.
            switch (categoryType) {
                case 101:
                    cursor = safeQuery(context, uri, projection, null, null, sort_order);
                    break;
                default:
                    cursor = null;
                    break;
            }
        }
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Returns the service's pitch, or 1.0 when no service is bound or the call fails.
     */
    static public float getPlaybackPitch() {
        float p = 1.0f;
        if (musicService != null) try {
            p = musicService.getPitch();
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Reads one string per requested cursor position, and returns null when pos is null or
     * anything throws. Codes 100 and 101 read the id column; other codes read column 0. Example:
     * pos [2, 0] returns the values from rows 2 and 0, in that order. An empty cursor gives an
     * array of nulls the size of pos.
     */
    public static String[] getStringsAtPositions(final Cursor cursor, final List<Integer> pos, final int what) {
        String[] playlist;
        if (pos != null) {
            try {
                playlist = new String[pos.size()];
                if (cursor.moveToFirst()) {
                    int colidx = 0;
                    switch (what) {
                        case 101:
                            colidx = cursor.getColumnIndex(Audio.Media._ID);
                            break;
                        case 100:
                            colidx = cursor.getColumnIndex(Audio.Media._ID);
                            break;
                        default:
                            break;
                    }
                    final int numtracks = playlist.length;
                    for (int i = 0; i < numtracks; i++) {
                        cursor.moveToPosition(pos.get(i));
                        playlist[i] = cursor.getString(colidx);
                    }
                }
                return playlist;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Dispatches a multi-selection menu action on song ids. A null array returns without calling
     * back. An empty array calls back and shows the empty-playlist toast. Each recognised id runs
     * its action and then calls back; an unknown id does neither. Only the play-selected path
     * checks the callback for null, so every other path needs a non-null callback.
     */
    public static void handleMenuAction(final Context context, final long[] longArray, int id, boolean fromVideo, final ActionCallback actionCallback) {
        if (longArray == null) return;
        if (longArray.length < 1) {
            actionCallback.onComplete();
            Toast.makeText(context, context.getString(R.string.emptyplaylist), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (id) {
            case R.id.action_playnextc:
            case R.id.acti_action_playnextc:
                // 2: play next
                addSongsToQueue(context, longArray, 2);
                actionCallback.onComplete();
                break;

            case R.id.action_addtoqueue:
            case R.id.acti_action_addtoqueue:
                // 3: add to the end of the queue
                addSongsToQueue(context, longArray, 3);
                actionCallback.onComplete();
                break;

            case R.id.acti_action_addtoplaylist:
            case R.id.action_addtoplaylist:
                PlaylistHelper.addToPlaylist(context, longArray);
                actionCallback.onComplete();
                break;

            case R.id.action_delete:
            case R.id.acti_action_delete:
                // The delete path casts the context, so it must be an Activity.
                startDeleteActivity((Activity) context, longArray);
                actionCallback.onComplete();
                break;

            case R.id.action_shareslctd:
            case R.id.acti_action_shareslctd:
                shareSongs(context, longArray, fromVideo);
                actionCallback.onComplete();
                break;

            case R.id.action_playsel:
            case R.id.acti_action_playselecd:
                // Playing is posted to a Handler on the current thread's looper, so it runs after
                // the current message finishes. The callback fires only after playSongsAndOpen has
                // returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        playSongsAndOpen(context, longArray, 0);
                        if (actionCallback != null) actionCallback.onComplete();
                    }
                });
                break;
        }
    }

    public static void saveAlbumSortOrder(Context context, String sortOrder) {
        try {
            // commit writes synchronously, so a getSortOrder call that follows sees the new value
            // at once.
            context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE).edit().putString("key_albumsort", sortOrder).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read back by getSortOrder with key 100.
     */
    public static void saveArtistSortOrder(Context context, String sortOrder) {
        try {
            context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE).edit().putString("key_artistsort", sortOrder).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read back by getSortOrder with key 99.
     */
    public static void saveSongSortOrder(Context context, String sortOrder) {
        try {
            context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE).edit().putString("key_songsort", sortOrder).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the rate to the bound service and ignores failures; use getPlaybackSpeed to read the
     * value that was applied.
     */
    static public float setPlaybackSpeed(float rate) {
        if (musicService != null) {
            try {
                musicService.setSpeed(rate);
            } catch (Exception ignore) {
            }
        }
        return 1.0f;

    }

    /**
     * Returns the service speed, or 1.0 when no service is bound or the call fails.
     */
    static public float getPlaybackSpeed() {
        float p = 1.0f;
        if (musicService != null) try {
            p = musicService.getSpeed();
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Asks the system to index audio files. With isFileAsParent set and no scan pending, each file
     * in the same folder whose lowercased path ends in mp3 or wav goes to MediaScannerConnection.
     * Otherwise a scan broadcast is sent for the single file. Any throwable, including one from a
     * missing parent folder, is caught and printed.
     */
    public static void scanFileForMedia(final Context con, File audiofile, boolean isFileAsParent) {
        try {
            if (isFileAsParent && !scanPending) {
                String path;
                List<String> filepaths = new ArrayList<>();
                int filescount = 0;
                File file;
                File[] files = audiofile.getParentFile().listFiles();
                if (files != null) {
                    for (File file1 : files) {
                        file = file1;
                        if (file != null && file.isFile()) {
                            path = file.getAbsolutePath();
                            if (path != null && path.toLowerCase().endsWith("mp3") || path.toLowerCase().endsWith("wav")) {
                                filepaths.add(path);
                                filescount += 1;
                            }
                        }
                    }
                }
                if (filescount > 0) {
                    final String s[] = filepaths.toArray(new String[filescount]);
                    // The listener runs once per scanned file and sets scanPending to false each
                    // time.
                    MediaScannerConnection.scanFile(con, s, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            scanPending = false;
                        }
                    });
                }
            } else {
                // On the broadcast path, the file's own URI is handed to the media scanner intent.
                Uri uri = Uri.fromFile(audiofile);
                con.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ids of all songs that pass the duration, music-only and exclude filters. It
     * returns null, not an empty array, when the query fails or matches nothing, so callers must
     * handle null.
     */
    public static long[] getAllSongIds(Context context, boolean fromLocalPlayer) {
        int minduration = getMinSongDurationMs(context);
        StringBuilder selection = new StringBuilder();
        boolean isAppendAny = true;
        // Example: a 30 s minimum with music-only gives 'is_music != 0 AND duration > 30000'. With
        // no minimum and music-only off there is no leading condition, so isAppendAny becomes
        // false and the exclude clause is appended without AND.
        if (minduration > 0) {
            if (fromLocalPlayer || isShowMusicOnly(context)) {
                selection.append("is_music != 0 AND duration > " + minduration);
            } else {
                selection.append("duration > " + minduration);
            }
        } else {
            if (fromLocalPlayer || isShowMusicOnly(context)) {
                selection.append("is_music != 0");
            } else {
                isAppendAny = false;
            }
        }
        appendExcludeClause(context, selection, isAppendAny);
        Cursor cursor = safeQuery(context, Audio.Media.EXTERNAL_CONTENT_URI, new String[]{Audio.Media._ID}, selection.toString(), null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    int size = cursor.getCount();
                    long[] list = new long[size];
                    // A fresh cursor sits before its first row, so calling moveToNext before each
                    // read visits rows 0 to size-1. Column 0 is the id, the only projected column.
                    for (int i = 0; i < size; i++) {
                        cursor.moveToNext();
                        list[i] = cursor.getLong(0);
                    }
                    return list;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Finds the songs under the file's folder, sorted by path, and the index of this file among
     * them. It returns (null, 0) when the file is missing and (null, -1) when nothing matches.
     * Position is -1 if the file itself is not in the store. Example: a.mp3, b.mp3 and c.mp3 in
     * /m, with file /m/b.mp3, give their three ids and position 1.
     */
    public static MediaTarget getFolderSongPosition(Context con, File file) {
        if (!file.exists()) {
            return new MediaTarget(null, 0);
        }
        String path = file.getParent();
        String filepath = file.getAbsolutePath();
        List<Long> folderSongs;
        long[] tracks;
        long[] filterpos = {-1};
        final StringBuilder selection = new StringBuilder();
        // The pattern folder + '/%' also matches files in subfolders, so those songs appear in the
        // list too.
        String[] selectionArgs = {path + "/%"};
        selection.append(Audio.Media.DATA + " LIKE ? ");
        appendExcludeClause(con, selection, true);
        String[] colums = {Audio.Media._ID, Audio.Media.DATA};
        Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = con.getContentResolver().query(uri, colums, selection.toString(), selectionArgs, Audio.Media.DATA);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return new MediaTarget(null, -1);
            }

            int count = cursor.getCount();
            folderSongs = new ArrayList<>();
            int filecount = 0;
            for (int i = 0; i < count; i++) {
                String filepaths;
                cursor.moveToNext();
                filepaths = cursor.getString(1);
                File songPath = new File(filepaths);
                String songFilepath = songPath.getAbsolutePath();
                // The comparison uses absolute paths. filecount is the index the row will take in
                // folderSongs, so the two stay in step.
                if (filepath.equals(songFilepath)) {
                    filterpos[0] = filecount;
                }
                filecount += 1;
                folderSongs.add(Long.valueOf(cursor.getLong(0)));
            }
            tracks = new long[folderSongs.size()];
            for (int j = 0; j < tracks.length; j++) {
                tracks[j] = folderSongs.get(j).longValue();
            }
            return new MediaTarget(tracks, (int) filterpos[0]);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Uses an exact string match against the stored list, so '/a' and '/a/' count as different
     * folders.
     */
    static public boolean isDirExcluded(Context con, String dir) {
        final ArrayList<String> dirs = getExcludedDirs(con);
        return dirs != null && dirs.contains(dir);
    }

    /**
     * Adds the folder to the excluded list if it is absent or removes it if it is present. It then
     * stores the list joined by the separator pair, with none after the last entry. Example:
     * toggling '/b' on ['/a'] saves '/a', separator, '/b'; toggling '/a' on ['/a'] saves a string
     * with no folders.
     */
    public static void toggleExcludedDir(Context con, String dir) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        ArrayList<String> dirs = getExcludedDirs(con);
        if (dirs != null) {
            if (dirs.contains(dir)) {
                dirs.remove(dir);
            } else {
                dirs.add(dir);
            }
        } else {
            dirs = new ArrayList<>();
            dirs.add(dir);
        }
        final StringBuilder sb = new StringBuilder();
        int len = dirs.size();
        for (int j = 0; j < len; j++) {
            if (j == len - 1) {
                sb.append(dirs.get(j));
            } else {

                sb.append(dirs.get(j));
                sb.append("\u00f3\u0178");
            }
        }

        final String dirs_string = sb.toString();
        // commit is synchronous, so the next getExcludedDirs call already reads the new list.
        prefs.edit().putString("key_exclud_dir", dirs_string).commit();
    }

    /**
     * Appends one NOT LIKE condition per excluded folder, joined by AND, which drops songs in
     * those folders and their subfolders. appendwithAnd must be true when selection already holds
     * a condition and false when it is empty. Example: 'is_music != 0' with folders ['/x', '/y']
     * becomes 'is_music != 0 AND _data NOT LIKE '/x/%' AND _data NOT LIKE '/y/%''. Nothing is
     * appended when no folder is excluded.
     */
    public static void appendExcludeClause(Context context, StringBuilder selection, boolean appendwithAnd) {
        String[] excl_dirs = null;
        final ArrayList<String> excl_dir = getExcludedDirs(context);
        if (excl_dir != null && excl_dir.size() > 0) {
            try {
                excl_dirs = new String[excl_dir.size()];
                for (int i = 0; i < excl_dirs.length; i++) {
                    excl_dirs[i] = excl_dir.get(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int exclDeflen;
        if (excl_dirs != null) {
            exclDeflen = excl_dirs.length;
        } else {
            exclDeflen = 0;
        }
        if (excl_dirs != null && exclDeflen > 0) {
            if (appendwithAnd) selection.append(" AND ");

            for (int i = 0; i < exclDeflen; i++) {
                selection.append(MediaStore.Audio.Media.DATA + " NOT LIKE ");
                // appendEscapedSQLString wraps the folder in single quotes and doubles any quote
                // inside it, which keeps the literal well formed.
                DatabaseUtils.appendEscapedSQLString(selection, excl_dirs[i]);
                // drop the closing quote so the folder wildcard goes inside the literal
                selection.deleteCharAt(selection.length() - 1);
                selection.append("/%'");

                if (exclDeflen > 1 && i < exclDeflen - 1) {
                    selection.append(" AND ");
                }

            }
        }
    }

    // Minimum song length from the settings, returned in milliseconds
    public static int getMinSongDurationMs(Context context) {
        // The stored preference is in seconds; for example, 30 becomes 30000. Zero, a missing key
        // and a read failure all give 0, and callers treat 0 as no duration filter.
        int mindur;
        try {

            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            mindur = prefs.getInt(context.getResources().getString(R.string.key_excld_sec), 0);
            mindur = mindur * 1000;
        } catch (Exception ignored) {
            mindur = 0;
            ignored.printStackTrace();
        }
        return mindur;
    }

    /**
     * Copies the id column of every row into an array, starting at row 0. A null cursor or any
     * failure returns emptyIds. The cursor is left open, positioned after its last row.
     */
    public static long[] cursorToIds(Cursor mCursor) {
        try {

            if (mCursor == null) {
                return emptyIds;
            }
            int len = mCursor.getCount();
            long[] list = new long[len];
            mCursor.moveToFirst();
            int colidx;
            try {
                colidx = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            } catch (IllegalArgumentException ex) {
                colidx = mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }
            for (int i = 0; i < len; i++) {
                list[i] = mCursor.getLong(colidx);
                mCursor.moveToNext();
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emptyIds;
    }

    /**
     * Formats a number of seconds, using the short resource pattern below one hour and the long
     * one from 3600 up. Example: 3725 s fills hours 1, total minutes 62, minutes within the hour
     * 2, total seconds 3725 and seconds within the minute 5, and picks the long pattern. It reuses
     * the static builder and argument array, so it must run on one thread at a time.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        formatBuilder.setLength(0);
        final Object[] timeArgs = formatArgs;
        timeArgs[0] = secs / 3600;
        long minutes = secs / 60;
        timeArgs[1] = minutes;
        timeArgs[2] = minutes % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;
        // toString copies the text out before the next call empties the shared builder.
        return formatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Starts playing the given ids at position, or resumes if the service already holds the same
     * queue at the same track. A null list is ignored. With no service bound, a reconnect_ser
     * event is posted on the default EventBus instead. An empty list shows the empty-playlist
     * toast, and service errors are swallowed.
     */
    public static void playSongs(Context con, long[] list, int position, boolean shuffle) {
        if (list == null) {
            return;
        }
        if (musicService == null) {
            org.greenrobot.eventbus.EventBus.getDefault().post("reconnect_ser");
            return;
        }
        if (list.length != 0 && musicService != null) {
            try {
                if (shuffle) musicService.setShuffleMode(1);
                long currPlaying = musicService.getAudioId();
                int playlist_Postn = musicService.getQueuePosition();
                // Example: list [5, 6, 7] and position 1, with the service at queue position 1
                // playing id 6 from queue [5, 6, 7]. Only play() is called, so the track carries
                // on instead of restarting. Position -1 never matches.
                boolean same_track_same_playlist = (position != -1) && (playlist_Postn == position) && (currPlaying == list[position]) && Arrays.equals(list, musicService.getQueue());
                if (same_track_same_playlist) {
                    musicService.play();
                    return;
                }
                if (position < 0) {
                    position = 0;
                }
                // With shuffle on, openQueue gets -1 as the start position; without shuffle, a
                // negative position has already been raised to 0.
                musicService.openQueue(list, shuffle ? -1 : position);
                musicService.play();

            } catch (Exception ignored) {
            }
        } else {
            Toast.makeText(con, con.getString(R.string.emptyplaylist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The playback screen opens only when the call comes from MainActivity; elsewhere this only
     * starts playback.
     */
    public static void playSongsAndOpen(Context context, long[] list, int position) {
        MusicUtils.playSongs(context, list, position, false);
        if (context instanceof MainActivity) {
            context.startActivity(new Intent(context, Activity_Playback.class));
        }
    }


    /**
     * Removes the ids from the service queue if a service is bound; any failure is swallowed.
     */
    public static void removeSongsFromQueue(long[] list) {
        if (musicService != null) {
            try {
                try {
                    musicService.removeTracks(list);
                } catch (Exception ignored) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares the files behind the given audio or video ids through a chooser, using content URIs
     * from FileProvider and granting read access. Ids whose file is missing are skipped. Exactly
     * one URI uses ACTION_SEND; any other count uses ACTION_SEND_MULTIPLE. Null or empty input, a
     * failed query or a query with no rows does nothing.
     */
    public static void shareSongs(final Context context, final long[] longArray, boolean isVideo) {
        if (longArray == null) return;
        if (longArray.length < 1) return;
        Uri mUri = isVideo ? Video.Media.EXTERNAL_CONTENT_URI : Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columnUri = {MediaStore.Audio.Media.DATA};
        String whereClause = MediaStore.Audio.Media._ID + " IN (";
        final StringBuilder builder = new StringBuilder();
        builder.append(whereClause);
        // Example: ids [3, 8] give '_id IN (3,8)'. The ids are longs, so they are written into the
        // SQL text directly.
        for (int i = 0; i < longArray.length; i++) {
            builder.append(longArray[i]);
            if (i < (longArray.length - 1)) {
                builder.append(",");
            }
        }
        builder.append(")");
        Cursor cursor = MusicUtils.safeQuery(context, mUri, columnUri, builder.toString(), null, null);
        if (cursor != null) {
            ArrayList<Uri> fileUris = new ArrayList<>();
            if (cursor.moveToFirst()) {
                final int count = cursor.getCount();
                for (int k = 0; k < count; k++) {
                    try {
                        File audioFile = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        if (audioFile.exists()) {
                            Uri fileuri;
                            String nameOfPackage = "obsarix.mp3player.mp3cutter.ringtonemaker.provider";
                            // The authority must match the FileProvider declared for the app;
                            // otherwise getUriForFile throws and that file is skipped.
                            fileuri = FileProvider.getUriForFile(context, nameOfPackage, audioFile);
                            fileUris.add(fileuri);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                final Intent shareFile = new Intent();
                // Subject and text come from preferences, falling back to the share label and this
                // app's package name, and end with a store link for that package.
                String intendtext = PreferenceManager.getDefaultSharedPreferences(context).getString("intent_t", context.getString(R.string.share_music_app));
                String intendpackage = PreferenceManager.getDefaultSharedPreferences(context).getString("intent_pkg", context.getPackageName());
                shareFile.putExtra(Intent.EXTRA_SUBJECT, (intendtext + " https://play.google.com/store/apps/details?id=" + intendpackage));
                shareFile.putExtra(Intent.EXTRA_TEXT, (intendtext + " https://play.google.com/store/apps/details?id=" + intendpackage));
                if (fileUris.size() == 1) {
                    shareFile.setAction(Intent.ACTION_SEND);
                    shareFile.setType("*/*");
                    shareFile.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                } else {
                    shareFile.setType("*/*");
                    shareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                }
                shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(shareFile, context.getString(R.string.send)));
            }
        }
    }

    /**
     * handleMenuAction calls this once an action has been dispatched.
     */
    public interface ActionCallback {
        void onComplete();
    }

    /**
     * Returned by bindToService. The held wrapper is the key under which connectionMap stores the
     * connection, so unbindFromService needs this exact object.
     */
    public static class ServiceToken {
        public final ContextWrapper contextWrapper;

        public ServiceToken(ContextWrapper context) {
            this.contextWrapper = context;
        }
    }

    /**
     * Starts the playback service and binds to it through a new wrapper around the activity, or
     * around its parent when it is embedded. Binding with flags 0 does not create the service,
     * which is why startService comes first. On success the connection is recorded and a token is
     * returned; on failure or an exception the result is null.
     */
    public static ServiceToken bindToService(final Activity activity, final ServiceConnection callback) {
        try {
            Activity realActivity = activity.getParent();
            if (realActivity == null) {
                realActivity = activity;
            }
            final ContextWrapper contextWrapper = new ContextWrapper(realActivity);
            contextWrapper.startService(new Intent(contextWrapper, MediaPlaybackService.class));
            final MusicServiceConnection binder = new MusicServiceConnection(callback);
            if (contextWrapper.bindService((new Intent()).setClass(contextWrapper, MediaPlaybackService.class), binder, 0)) {
                connectionMap.put(contextWrapper, binder);
                return new ServiceToken(contextWrapper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Wraps the caller's connection so the static service reference stays in step with binding
     * events on either side of the caller's own handlers.
     */
    public static class MusicServiceConnection implements ServiceConnection {
        public final ServiceConnection wrappedConnection;

        public MusicServiceConnection(final ServiceConnection wrappedConnection) {
            this.wrappedConnection = wrappedConnection;
        }

        /**
         * The static musicService is set before the wrapped callback runs, so that callback can
         * already use it. When the value from getMountCount differs from the one seen on the last
         * connect, the shared art cache is emptied under its own lock.
         */
        @Override
        public void onServiceConnected(final ComponentName classname, final IBinder obj) {
            musicService = PlaybackServiceInterface.PlaybackStub.asInterface(obj);
            try {
                int mountCount = musicService.getMountCount();
                if (mountCount != cachedMountCount) {
                    synchronized (artCache) {
                        artCache.clear();
                    }
                    cachedMountCount = mountCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wrappedConnection != null) {
                wrappedConnection.onServiceConnected(classname, obj);
            }
        }

        /**
         * The caller is told before musicService is cleared, so its disconnect handler still sees
         * the old reference.
         */
        @Override
        public void onServiceDisconnected(final ComponentName classname) {
            if (wrappedConnection != null) {
                wrappedConnection.onServiceDisconnected(classname);
            }
            musicService = null;
        }
    }

    /**
     * A null token, or one that was already unbound, is ignored. musicService is cleared only when
     * no other binding remains, so other bound screens can keep using it.
     */
    public static void unbindFromService(final ServiceToken token) {
        if (token == null) return;

        final ContextWrapper contextWrapper = token.contextWrapper;
        final MusicServiceConnection connection = connectionMap.remove(contextWrapper);
        if (connection == null) return;

        contextWrapper.unbindService(connection);
        if (connectionMap.isEmpty()) musicService = null;
    }

    /**
     * Shows a confirm dialog. On OK it flags the song in the store as a ringtone and not as a
     * notification, alarm or music, then makes it the default ringtone. A null id does nothing.
     */
    public static void setAsRingtone(final Context context, final Long songid) {
        if (songid == null) return;

        try {
            // Asks for the write-settings permission if needed; the dialog is shown either way
            ensureWriteSettings(context);
            final AlertDialog.Builder dialog_ringtone = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            dialog_ringtone.setTitle(context.getResources().getString(R.string.setasringtone));
            dialog_ringtone.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog_ringtone.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Permission is checked again when OK is pressed. If it is still missing, the
                    // permission screen opens and nothing is written.
                    if (!ensureWriteSettings(context)) return;

                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songid);
                    String[] ringtonecol = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
                    String sel = MediaStore.Audio.Media._ID + "=" + songid;
                    final Cursor cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtonecol, sel, null, null);
                    try {
                        if (cursor != null) {
                            // Only a single matching row is acted on; zero rows leave the settings
                            // untouched.
                            if (cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                ContentValues values = new ContentValues();
                                String filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                values.put(MediaStore.Audio.Media.DATA, filepath);
                                values.put(MediaStore.Audio.Media.TITLE, name);
                                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                // The store row is updated first, so the URI points at a row
                                // flagged as a ringtone before it becomes the default.
                                resolver.update(uri, values, null, null);
                                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                                String message = String.format(Locale.getDefault(), context.getString(R.string.ringtone_set), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }
            });
            dialog_ringtone.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false and opens the permission screen when the service flag calls for the check and
     * the write-settings permission is missing; otherwise it returns true. Calling it can
     * therefore start an activity as a side effect.
     */
    public static boolean ensureWriteSettings(Context con) {
        if (MediaPlaybackService.needsWriteSettingsCheck) {
            if (!Settings.System.canWrite(con)) {
                Intent intent = new Intent(con, Activity_permission.class);
                Bundle b = new Bundle();
                b.putInt("what_permission", Activity_permission.WRITE_SETTINGS);
                intent.putExtras(b);
                con.startActivity(intent);
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the ids to the file-access screen under 'items', and the operation code under
     * 'oprtn'. Any failure is printed and swallowed.
     */
    public static void startDeleteActivity(final Activity con, long[] list) {
        try {
            final Bundle bundle = new Bundle();
            bundle.putLongArray("items", list);
            // 502: delete the given songs
            bundle.putInt("oprtn", 502);
            final Intent i = new Intent();
            i.setClass(con, fayalaccessaudio.class);
            i.putExtras(bundle);
            con.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the tag editor with both the song id and the file path. Given only a path, it looks up
     * the id; if none is found, the file is sent for scanning and id 0 is passed. Given only an
     * id, it looks up the path. Paths must end in .mp3, .ogg, .wav, .m4a or .flac, compared
     * without regard to case; any other path gets the unsupported toast.
     */
    public static void openTagEditor(final Context con, long trackid, String trackfile) {
        if (trackfile == null && trackid < 1) return;
        try {
            Bundle bundles = new Bundle();
            Long song_id;
            if (trackid < 1 && trackfile != null) {
                song_id = 0L;
                Cursor mCursor = querySongByPath(con, trackfile);
                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        song_id = mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));
                        trackid = song_id;
                    }
                    mCursor.close();
                }
                if (song_id < 1) scanFileForMedia(con, new File(trackfile), false);
            } else if (trackfile == null && trackid > 0) {
                Cursor mCursor = querySongDetails(con, trackid);
                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        trackfile = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    }
                    mCursor.close();
                }
            }
            boolean isSupported = false;
            if (trackfile != null) {
                // Example: '/m/Track.FLAC' lowercases to end in '.flac' and is accepted.
                String[] extensions = {".mp3", ".ogg", ".wav", ".m4a", ".flac"};
                try {
                    String lowerPath = trackfile.toLowerCase(Locale.getDefault());
                    for (String extension : extensions) {
                        if (lowerPath.endsWith(extension)) {
                            isSupported = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isSupported) {
                Toast.makeText(con, con.getResources().getString(R.string.filenotsupport), Toast.LENGTH_LONG).show();
                return;
            }

            bundles.putLong("song_id", trackid);
            bundles.putString("song_PATH", trackfile);
            final Intent intent_edittag = new Intent();
            intent_edittag.setClass(con, Activity_EditTag.class);
            intent_edittag.putExtras(bundles);
            con.startActivity(intent_edittag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an open cursor over one song's title, artist, album, year, track, path and album id,
     * or null; the caller must close it.
     */
    public static Cursor querySongDetails(Context con, Long trackid) {
        Cursor cursor = null;
        if (trackid == null) return null;
        try {
            final String[] col = new String[]{Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.AudioColumns.YEAR, Audio.AudioColumns.TRACK, Audio.Media.DATA, Audio.Media.ALBUM_ID};
            String where = Audio.AudioColumns._ID + "=" + trackid;
            cursor = safeQuery(con, Audio.Media.EXTERNAL_CONTENT_URI, col, where, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The same lookup keyed by exact file path. The path is bound as an argument, so quotes in it
     * need no escaping; the caller must close the cursor.
     */
    public static Cursor querySongByPath(Context con, String trackpath) {
        Cursor cursor = null;
        try {
            final String[] cols = new String[]{Audio.Media._ID, Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.AudioColumns.YEAR, Audio.AudioColumns.TRACK, Audio.Media.DATA, Audio.Media.ALBUM_ID, Audio.AudioColumns.COMPOSER, Audio.AudioColumns.DURATION};
            final String whereClause = MediaStore.Audio.Media.DATA + "=?";
            cursor = safeQuery(con, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, whereClause, new String[]{trackpath}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Reads ids from the 'audio_id' column when the cursor has one, and from _id otherwise. A null
     * cursor gives emptyIds. The cursor is left open, positioned after its last row.
     */
    public static long[] getIdsFromCursor(final Cursor cursor) {
        long[] mList;
        if (cursor == null) {
            return emptyIds;
        }
        int len = cursor.getCount();
        mList = new long[len];
        cursor.moveToFirst();
        int columIndex;
        try {
            columIndex = cursor.getColumnIndexOrThrow("audio_id");
        } catch (Exception e) {
            columIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        }
        for (int i = 0; i < len; i++) {
            mList[i] = cursor.getLong(columIndex);
            cursor.moveToNext();
        }
        return mList;
    }

    /**
     * Returns songs added within the last numweeks weeks, default 2, newest first. Example: 2
     * weeks is 2 * 604800 = 1209600 seconds, subtracted from the current time in seconds because
     * DATE_ADDED is stored in seconds.
     */
    public static Cursor queryRecentlyAdded(Context context) {
        StringBuilder selection = new StringBuilder();
        // This count lives in the preference file named after the package, not in the default
        // preferences.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int recentlen = prefs.getInt("numweeks", 2) * (7 * 24 * 3600);
        selection.append(MediaStore.Audio.AudioColumns.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - recentlen));
        int minDuration = MusicUtils.getMinSongDurationMs(context);
        if (minDuration > 0) {
            selection.append(" AND " + MediaStore.Audio.AudioColumns.DURATION + " > " + minDuration);
        }
        appendExcludeClause(context, selection, true);
        return safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection.toString(), null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    /**
     * Shows a dialog that lists each field of a song as label : value, with a blank line after
     * each entry and the title as the dialog title.
     */
    public static void showSongInfoDialog(Context context, Long trackid) {
        if (trackid == null) return;
        try {
            Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
            String[] columns = {Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.AudioColumns.COMPOSER, Audio.AudioColumns.YEAR, Audio.AudioColumns.TRACK, Audio.Media.DATA};
            String[] details = new String[]{context.getString(R.string.title),
                    context.getString(R.string.artist),
                    context.getString(R.string.album),
                    context.getString(R.string.composer),
                    context.getString(R.string.year),
                    context.getString(R.string.tracks),
                    context.getString(R.string.location)};
            final String where = BaseColumns._ID + "=" + trackid;
            Cursor cursor = safeQuery(context, uri, columns, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // details holds one label per projected column in the same order, so index i
                    // pairs a label with column i; adding a column needs a matching label.
                    int len = cursor.getColumnNames().length;
                    for (int i = 0; i < len; i++) {
                        stringBuilder.append(details[i] + " : " + cursor.getString(i));
                        stringBuilder.append(System.getProperty("line.separator"));
                        stringBuilder.append(System.getProperty("line.separator"));
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                    builder.setTitle(cursor.getString(0));
                    builder.setMessage(stringBuilder);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like getStringsAtPositions but returns long ids; null positions or any failure give
     * emptyIds.
     */
    public static long[] getIdsAtPositions(final Cursor cursor, final List<Integer> pos) {
        long[] playlist;
        try {

            if (pos == null) {
                return emptyIds;
            }
            int len = pos.size();
            playlist = new long[len];
            cursor.moveToFirst();
            int colidx;
            try {
                colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            } catch (IllegalArgumentException ex) {
                colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }
            for (int i = 0; i < len; i++) {
                cursor.moveToPosition(pos.get(i));
                playlist[i] = cursor.getLong(colidx);
            }
            return playlist;
        } catch (Exception e) {
            e.printStackTrace();
            return emptyIds;
        }
    }

    /**
     * Returns the member song ids of one genre in provider order, or emptyIds when the query
     * returns null.
     */
    public static long[] getGenreSongIds(Context context, long genreID) {
        String[] projection = {Audio.Genres.Members._ID};
        Uri uri = Audio.Genres.Members.getContentUri("external", genreID);
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            long[] list = new long[cursor.getCount()];
            cursor.moveToFirst();
            int colidx;
            try {
                colidx = cursor.getColumnIndexOrThrow(Audio.Media._ID);
            } catch (IllegalArgumentException ex) {
                colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            }
            for (int i = 0; i < list.length; i++) {
                list[i] = cursor.getLong(colidx);
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
        return emptyIds;
    }

    /**
     * Decodes the bundled default image as ARGB_8888 on every call; the result is not cached.
     */
    public static Bitmap getDefaultArtwork(Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeStream(
                context.getResources().openRawResource(R.drawable.music_default_sml), null, opts);
    }

    /**
     * Gets cover art for a song or an album. A negative album id tries the song's own art, then
     * the default if allowed. Otherwise the album thumbnail stream is decoded with artOptions. If
     * that file is missing, loadAlbumArt is tried, with the default as the last resort when
     * allowdefault is set. Any exception or error, including running out of memory, returns null.
     */
    public static Bitmap getArtwork(Context context, long song_id, long album_id, boolean allowdefault) {
        try {
            if (album_id < 0) {
                if (song_id >= 0) {
                    Bitmap bm = loadAlbumArt(context, song_id, -1);
                    if (bm != null) {
                        return bm;
                    }
                }
                if (allowdefault) {
                    return getDefaultArtwork(context);
                }
                return null;
            }

            ContentResolver res = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(albumArtUri, album_id);
            if (uri != null) {
                InputStream in = null;
                try {
                    in = res.openInputStream(uri);
                    return BitmapFactory.decodeStream(in, null, artOptions);
                } catch (FileNotFoundException ex) {
                    // No thumbnail file for this album; load the art directly instead.
                    Bitmap bm = loadAlbumArt(context, song_id, album_id);

                    if (bm != null) {
                        // A bitmap with no known config is copied to RGB_565, so callers get one
                        // with a defined pixel format.
                        if (bm.getConfig() == null) {
                            bm = bm.copy(Bitmap.Config.RGB_565, false);
                            if (bm == null && allowdefault) {
                                return getDefaultArtwork(context);
                            }
                        }
                    } else if (allowdefault) {
                        bm = getDefaultArtwork(context);
                    }
                    return bm;

                } finally {
                    // The stream is closed on every path, including the fallback.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes art through a file descriptor, using the per-song art URI when albumId is negative
     * and the album art URI otherwise. If both ids are negative it throws
     * IllegalArgumentException; I/O and state errors return null.
     */
    public static Bitmap loadAlbumArt(Context context, long trackId, long albumId) {
        Bitmap artworks = null;
        Uri uri;
        ParcelFileDescriptor pfd;
        if (albumId < 0 && trackId < 0) {
            throw new IllegalArgumentException("Must specify an album_img or a song id");
        }
        try {
            if (albumId < 0) {
                uri = Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    artworks = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            } else {
                uri = ContentUris.withAppendedId(albumArtUri, albumId);
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    artworks = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            }
        } catch (IllegalStateException | IOException ignored) {
        }
        return artworks;
    }

    /**
     * Returns the ids of one album's songs, ordered by track number, after the duration and
     * exclude filters; the album id is bound as a selection argument. Example: a 30 s minimum
     * gives 'album_id=? AND duration > 30000'.
     */
    public static long[] getSongIdsForAlbum(Context context, String albumId) {
        final String[] ccols = new String[]{Audio.Media._ID};
        int minduration = getMinSongDurationMs(context);
        StringBuilder selection = new StringBuilder();
        if (minduration > 0) {
            selection.append(Audio.AudioColumns.ALBUM_ID + "=? AND " + Audio.AudioColumns.DURATION + " > " + minduration);
        } else {
            selection.append(Audio.AudioColumns.ALBUM_ID + "=? ");
        }
        appendExcludeClause(context, selection, true);
        Cursor cursor = safeQuery(context, Audio.Media.EXTERNAL_CONTENT_URI, ccols, selection.toString(), new String[]{albumId}, Audio.Media.TRACK + " COLLATE NOCASE ");
        if (cursor != null) {
            long[] mList = new long[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int colidx;
                try {
                    colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                } catch (IllegalArgumentException ex) {
                    colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                }

                for (int i = 0; i < mList.length; i++) {
                    mList[i] = cursor.getLong(colidx);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return mList;
        }
        return emptyIds;
    }

    /**
     * Returns the ids of songs in any of several albums (101) or artists (100), with each row
     * value bound to one placeholder. Example: three rows give 'album_id IN (?,?,?)'. Null rows, a
     * failed query or no matching rows all give emptyIds.
     */
    public static long[] getSongIdsForCategory(Context con, String[] rows, int itemType) {
        if (rows == null) {
            return emptyIds;
        }
        String col = null;
        final StringBuilder where = new StringBuilder();
        switch (itemType) {
            case 101:
                col = Audio.Media.ALBUM_ID + " IN (";
                break;
            case 100:
                col = Audio.Media.ARTIST_ID + " IN (";
                break;
        }
        if (col != null) {
            where.append(col + TextUtils.join(",", Collections.nCopies(rows.length, "?")) + ")");
        }
        String[] projection = new String[]{Audio.Media._ID};
        appendExcludeClause(con, where, true);
        Cursor cursor = safeQuery(con, Audio.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), rows, null);

        if (cursor == null) {
            return emptyIds;
        }
        int colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        long[] ids = new long[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < ids.length; i++) {
                ids[i] = cursor.getLong(colidx);
                cursor.moveToNext();
            }
            cursor.close();
            return ids;
        }
        cursor.close();

        return emptyIds;
    }

    // 96: composers, 110: years
    public static long[] getSongIdsForComposerOrYear(Context con, String[] rows, int itemType) {
        if (rows == null) {
            return emptyIds;
        }

        final StringBuilder where = new StringBuilder();

        switch (itemType) {
            case 96:
                where.append(Audio.Media.COMPOSER + " IN (" + TextUtils.join(",", Collections.nCopies(rows.length, "?")) + ")");
                break;
            case 110:
                where.append(Audio.Media.YEAR + " IN (" + TextUtils.join(",", Collections.nCopies(rows.length, "?")) + ")");
                break;
        }
        int minduration = getMinSongDurationMs(con);
        if (minduration > 0) {
            where.append(" AND " + Audio.Media.DURATION + " > " + minduration);
        }
        String[] projection = {Audio.Media._ID};
        appendExcludeClause(con, where, true);
        Cursor cursor = safeQuery(con, Audio.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), rows, null);

        if (cursor != null) {
            int colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            long[] list = new long[cursor.getCount()];
            if (cursor.moveToFirst()) {
                for (int i = 0; i < list.length; i++) {
                    list[i] = cursor.getLong(colidx);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
            cursor.close();
        }
        return emptyIds;
    }

    /**
     * Example: folders {"/a", "/b"} give `(_data LIKE '/a/%' OR _data LIKE '/b/%')`, matching the
     * songs of both trees, subfolders included. Results are ordered by path. Null or empty input
     * returns the shared empty array without querying.
     */
    public static long[] getSongIdsForFolders(Context context, String[] folders) {
        StringBuilder selection = new StringBuilder();
        if (folders == null) {
            return emptyIds;
        }
        if (folders.length < 1) {
            return emptyIds;
        }
        // The OR chain is bracketed, so the exclude and duration clauses apply to every folder.
        selection.append("(");
        for (int i = 0; i < folders.length; i++) {
            selection.append(MediaStore.Audio.Media.DATA + " LIKE ");
            DatabaseUtils.appendEscapedSQLString(selection, folders[i]);
            // drop the closing quote so the folder wildcard goes inside the literal
            selection.deleteCharAt(selection.length() - 1);
            selection.append("/%'");
            if (folders.length > 1 && i < folders.length - 1) {
                selection.append(" OR ");
            }
        }
        selection.append(")");
        appendExcludeClause(context, selection, true);
        // Duration is appended after the exclude clause; the order of terms in an AND chain does
        // not change the result.
        int minduration = getMinSongDurationMs(context);
        if (minduration > 0) {
            selection.append("  AND duration > " + minduration);
        }
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID}, selection.toString(), null, MediaStore.Audio.Media.DATA);
        if (cursor != null) {
            int count = cursor.getCount();
            long[] list = new long[count];
            cursor.moveToFirst();
            int colidx;
            try {
                colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            } catch (IllegalArgumentException ex) {
                colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            }
            for (int i = 0; i < count; i++) {
                list[i] = cursor.getLong(colidx);
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
        return emptyIds;
    }

    /**
     * Returns the ids of songs whose stored path equals any of the given paths, one placeholder
     * each, in provider order. A null cursor gives null; an exception gives emptyIds.
     */
    public static long[] getSongIdsForPaths(final Context con, String[] path) {
        if (path == null) {
            return emptyIds;
        }
        if (path.length < 1) {
            return emptyIds;
        }
        try {
            StringBuilder where = new StringBuilder();
            where.append(Audio.Media.DATA + " IN (" + TextUtils.join(",", Collections.nCopies(path.length, "?")) + ")");
            Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] cols = new String[]{Audio.Media._ID};
            appendExcludeClause(con, where, true);
            Cursor c = con.getContentResolver().query(uri, cols, where.toString(), path, null);
            if (c == null) return null;
            int count = c.getCount();
            long[] list = new long[count];
            c.moveToFirst();
            int col_index = c.getColumnIndexOrThrow(BaseColumns._ID);

            for (int i = 0; i < count; i++) {
                list[i] = c.getLong(col_index);
                c.moveToNext();
            }
            c.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emptyIds;
    }

    /**
     * Runs the query and returns the provider's cursor, or null when there is no resolver or the
     * query throws, so callers check for null instead of catching. The caller owns any returned
     * cursor and must close it.
     */
    public static Cursor safeQuery(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception ignored) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return cursor;
    }

    // 100: songs of an artist, 101: songs of an album
    public static Cursor queryTracksForCategory(Context context, String row, int itemtype) {
        Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = null;
        final StringBuilder selection = new StringBuilder();
        final String[] selectionArgs = new String[]{row};
        int minduration = getMinSongDurationMs(context);
        switch (itemtype) {
            case 100:
                if (minduration > 0) {
                    selection.append(Audio.Media.ARTIST_ID + "=? AND " + Audio.AudioColumns.DURATION + " > " + minduration);
                } else {
                    selection.append(Audio.Media.ARTIST_ID + "=? ");
                }
                sortOrder = Audio.Media.ALBUM;
                break;
            case 101:
                if (minduration > 0) {
                    selection.append(Audio.Media.ALBUM_ID + "=? AND " + Audio.AudioColumns.DURATION + " > " + minduration);
                } else {
                    selection.append(Audio.Media.ALBUM_ID + "=? ");
                }
                sortOrder = Audio.AudioColumns.TRACK;
                break;
        }
        MusicUtils.appendExcludeClause(context, selection, true);
        return MusicUtils.safeQuery(context, uri, projection, selection.toString(), selectionArgs, sortOrder);
    }

    /**
     * Returns a cursor of all songs in the shared projection, with the duration, music-only and
     * exclude filters and the saved song sort. Date added and duration sort newest or longest
     * first; title and title key sort on the lowercased value; any other saved column is used as
     * it is.
     */
    public static Cursor queryAllSongs(Context con) {
        StringBuilder where = new StringBuilder();
        // wherecon records whether a condition already exists, so the exclude clause knows whether
        // to start with AND.
        boolean wherecon = false;
        int minduration = getMinSongDurationMs(con);
        if (minduration > 0) {
            if (isShowMusicOnly(con)) {
                where.append("is_music != 0 AND duration > " + minduration);
            } else {
                where.append("duration > " + minduration);
            }
            wherecon = true;
        } else {
            if (isShowMusicOnly(con)) {
                where.append("is_music != 0");
                wherecon = true;
            }
        }
        String orderBy;
        String sortOrder = getSortOrder(con, 99);
        if (sortOrder.equals(Audio.Media.DATE_ADDED) || sortOrder.equals(Audio.Media.DURATION))
            orderBy = sortOrder + " DESC ";
        else if (sortOrder.equals(Audio.Media.TITLE_KEY) || sortOrder.equals(Audio.Media.TITLE))
            orderBy = "LOWER(" + sortOrder + ") ";
        else orderBy = sortOrder;
        appendExcludeClause(con, where, wherecon);
        return MusicUtils.safeQuery(con, Audio.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), null, orderBy);
    }

    /**
     * Returns a three-slot array of artist, title and path; the slots stay null when the song is
     * not found or the query fails.
     */
    public static String[] getSongInfo(final Context con, long songid) {
        final String[] values = new String[3];
        final String[] cols = new String[]{Audio.Media._ID, Audio.Media.DATA, Audio.Media.TITLE,
                Audio.Media.ARTIST};
        final String where = MediaStore.Audio.Media._ID + "=" + songid;
        Cursor c = MusicUtils.safeQuery(con, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    values[0] = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    values[1] = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    values[2] = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                }
            } finally {
                c.close();
            }
        }
        return values;
    }


    /**
     * Recursively adds each ancestor of the path to parentDirs, nearest first. Example: '/s/m/r'
     * adds '/s/m', '/s' and then the part before the first slash, stopping once no slash remains.
     * The list is not cleared here.
     */
    public static void addParentDirs(String name) {

        if (name == null) return;

        int idx = name.lastIndexOf("/");
        if (idx != -1) {
            name = name.substring(0, idx);
            parentDirs.add(name);
            addParentDirs(name);
        }
    }

    /**
     * Lists every folder that holds a song, plus all folders above it, each once, in the order
     * first seen. Returns null when the query fails or has no rows.
     */
    public static ArrayList<String> getMusicFolders(Context context) {
        final String[] cols = new String[]{MediaStore.Audio.Media.DATA};
        Cursor mCursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            ArrayList<String> folderList = new ArrayList<>();
            int count = mCursor.getCount();
            for (int i = 0; i < count; i++) {
                try {
                    String parent = new File(mCursor.getString(0)).getParent();
                    if (parent != null && !folderList.contains(parent)) {
                        folderList.add(parent);
                        // also list every folder above this one
                        parentDirs.clear();
                        // parentDirs is cleared before and after use, so ancestors of one folder
                        // never carry over into the next.
                        addParentDirs(parent);
                        if (parentDirs != null) {
                            for (String dirs : parentDirs) {
                                if (!folderList.contains(dirs)) {
                                    folderList.add(dirs);
                                }
                            }
                            parentDirs.clear();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCursor.moveToNext();
            }
            return folderList;
        }
        return null;
    }

    /**
     * Maps a media content URI or a file path to the path recorded in the store. Content URIs are
     * queried as given; plain paths are matched on _data through the volume URI for that path.
     * Returns the stored path of the first row, or an empty string when nothing matches, the input
     * is null or the query fails.
     */
    public static String resolveDataPath(Context con, String data) {
        String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
        String result = "";
        if (data == null) return "";

        ContentResolver cr = con.getContentResolver();
        String path;
        Uri uri;
        String[] selectionArgs;

        if (data.startsWith("content://media/")) {
            uri = Uri.parse(data);
            path = null;
            selectionArgs = null;
        } else {
            uri = android.provider.MediaStore.Audio.Media.getContentUriForPath(data);
            selectionArgs = new String[]{data};
            path = "_data=?";
        }

        Cursor cursor;
        try {
            cursor = cr.query(uri, cols, path, selectionArgs, null);
        } catch (Exception e) {
            cursor = null;
        }
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToNext();
                    result = cursor.getString(1);
                }
            } catch (Exception ignored) {
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns a cursor of one genre's songs with non-empty titles in the shared projection,
     * ordered by title key. When a minimum duration is set, it goes before the title condition
     * with its own AND.
     */
    public static Cursor queryGenreMembers(Context context, long genreId) {
        Uri uri;
        StringBuilder selection = new StringBuilder();
        int minDuration = getMinSongDurationMs(context);
        if (minDuration > 0) {
            selection.append("duration > " + minDuration + " AND ");
        }
        selection.append(Audio.Media.TITLE + " !=''");
        uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        return context.getContentResolver().query(uri, projection, selection.toString(), null, MediaStore.Audio.Media.TITLE_KEY);
    }

}
