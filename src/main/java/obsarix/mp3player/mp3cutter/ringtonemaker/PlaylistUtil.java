/*
 * Static helpers that read and change the device's MediaStore playlists through a ContentResolver.
 * They cover adding tracks to a playlist, listing and checking members, creating or looking up a
 * playlist by name, removing a track, and a rename dialog. Every method builds the members URI for
 * the "external" volume from a playlist id. New members are appended by giving them play orders
 * above the existing ones. getPlaylist is the shared name lookup, returning -1 when no playlist
 * matches, and both createPlaylist and the rename dialog rely on it.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Playlists;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class PlaylistUtil {

    /**
     * Appends every row of the task's cursor to the playlist and returns how many rows it had. It
     * reads column 0 of each row as the audio id. A playlist id of -1 or a null cursor adds
     * nothing and returns 0.
     */
    public static int addToPlaylist(ContentResolver resolver, long playlistId, QueryTaskutils task) {
        int base = 0;
        int numAdded = 0;
        if (playlistId != -1) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                    "external", playlistId);
            String[] projection = new String[] {
                  MediaStore.Audio.Playlists.Members.PLAY_ORDER
            };
            Cursor cursor =  resolver.query(uri, projection, null, null, null);
            // The query has no sort order, so the new tracks start one past the PLAY_ORDER of
            // whatever row comes back last. For example, if the last row has 4, the first new
            // track gets 5.
            if (cursor.moveToLast()) base = cursor.getInt(0) + 1;
            cursor.close();

            Cursor tracks = task.runQuery(resolver);
            if (tracks != null) {
                numAdded = tracks.getCount();
                if (numAdded > 0) {
                    ContentValues[] values = new ContentValues[numAdded];
                    // i and k always advance together, so row i is stored in slot k. With base 5
                    // and three tracks, the play orders written are 5, 6 and 7.
                    for (int i = 0, k = 0; k != numAdded; ++i, ++k) {
                        tracks.moveToPosition(i);
                        ContentValues v = new ContentValues(2);
                        v.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + k);
                        v.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, tracks.getLong(0));
                        values[k] = v;
                    }
                    resolver.bulkInsert(uri, values);
                }
                tracks.close();
            }
        }
        return numAdded;
    }
	/**
	 * Inserts the given audio ids one at a time and skips any id already in the playlist. A toast
	 * reports the count actually added.
	 */
	public static void addToPlaylist(final Context context, final long[] ids, final Long id) {

        final ContentResolver resolver = context.getContentResolver();

        String[] projection = new String[] {
                "count(*)"
        };

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        Cursor cur = resolver.query(uri, projection, null, null, null);
        cur.moveToFirst();
        // The starting play order is the current member count, not the highest existing order.
        // Skipped duplicates do not use up a slot: with 4 members and ids {a, dup, b}, a gets 4
        // and b gets 5.
        final int base = cur.getInt(0);
        cur.close();

        int numinserted = 0;
        for (int i = 0; i < ids.length; i++) {

            if (checkSongOnPlaylist(context,ids[i],id)) {
                // The "already available" toast shows only when the first id is a duplicate. Later
                // duplicates are skipped without a message.
                if (i == 0)
                    Toast.makeText(context, context.getResources().getString(R.string.already_avail), Toast.LENGTH_SHORT).show();
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(Playlists.Members.PLAY_ORDER, base + numinserted);
            values.put(Playlists.Members.AUDIO_ID, ids[i]);

            resolver.insert(uri, values);
            numinserted++;
        }
        if (numinserted != 0)
            Toast.makeText(context, String.format(Locale.getDefault(), context.getResources().getString(R.string.songs_add_playlist), numinserted), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the playlist's members sorted by play order. filter is passed as a raw selection
     * with no arguments, and null selects every member.
     */
    public static Cursor buildPlaylistQuery(ContentResolver resolver, Long id, String filter){

        String[] projection = {
                Playlists.Members._ID,
                Playlists.Members.TITLE,
                Playlists.Members.ARTIST,
                Playlists.Members.AUDIO_ID,
                Playlists.Members.PLAY_ORDER
        };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        QueryTaskutils task = new QueryTaskutils(uri, projection, filter, null,Playlists.Members.PLAY_ORDER);
        return task.runQuery(resolver);
    }
    public static QueryTaskutils buildPlaylistQuery(long playlistId, String[] projection, String filter){
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        QueryTaskutils task = new QueryTaskutils(uri, projection, filter, null, Playlists.Members.PLAY_ORDER);
        // Tags the task with type 3, which runQuery itself never reads.
        task.type = 3;
        return task;
    }

    /**
     * True only if the playlist has a member row with this audio id. Any exception thrown during
     * the lookup is printed and leaves the result false.
     */
    public static boolean checkSongOnPlaylist(Context context, long id, Long playlistId) {
        boolean isAvail = false;
        try {
            ContentResolver resolver = context.getContentResolver();

            String[] projection = {
                    Playlists.Members.AUDIO_ID,
            };
            String selection = Playlists.Members.AUDIO_ID + "=" +id;
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            Cursor c = resolver.query(uri, projection, selection, null, null);
            isAvail = c.moveToFirst();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvail;
    }

    /**
     * Returns the id of a playlist with this name and always leaves it empty. An existing playlist
     * keeps its id but loses all its members. Otherwise a new playlist is inserted and its id is
     * parsed from the last segment of the returned URI.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylist(resolver, name);
        if (id == -1) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            id = Long.parseLong(uri.getLastPathSegment());
        } else {
            resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null);
        }
        return id;
    }

    /**
     * Matches the name exactly through a bound argument and takes the first matching row. It
     * returns -1 when nothing matches or the query returns null.
     */
    public static long getPlaylist(ContentResolver resolver, String name) {
        long id = -1;
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.PlaylistsColumns.NAME + "=?", new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * The cursor holds _ID and NAME sorted by name, and the caller must close it.
     */
    public static Cursor queryPlaylists(ContentResolver resolver) {
        return resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        }, null, null, MediaStore.Audio.Playlists.NAME);
    }

    /**
     * id is an audio id, not a member row id, so every member row of that track in the playlist is
     * deleted.
     */
    public static void removeFromPlaylist(final ContentResolver resolver, int id, long playlistId) {

        String audioId = new StringBuilder().append(id).toString();

        String[] recentProjection = {
                "count(*)"
        };

        final Uri uri = Audio.Playlists.Members.getContentUri("external",
                playlistId);

        final Cursor cur = resolver.query(uri, recentProjection,
                null, null, null);
        cur.moveToFirst();
        final int base = cur.getInt(0);
        cur.close();

        resolver.delete(uri, "audio_id = " + audioId, null);
    }


    /**
     * Called after the rename dialog's OK handling finishes.
     */
    public interface OnPlaylistEventListener {
        void onEvent();
    }

    /**
     * Shows a dialog for a new name. OK stays disabled while the field is empty, and its label
     * shows whether the typed name is new or already taken.
     */
    public static void renamePlaylist(final Context context, final long id, final OnPlaylistEventListener listener) {
        final ContentResolver resolver = context.getContentResolver();
        final Dialog dialog = new Dialog(context,R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.rename);
        dialog.setContentView(R.layout.diag_create_playlist);
        final Button yesButton = (Button) dialog.findViewById(R.id.btn_ok);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) dialog.findViewById(R.id.playlist_name)).getText().toString();
                long result = getPlaylist(resolver, name);
                // If the name belongs to another playlist, that playlist is deleted before this
                // one takes the name. For example, renaming id 7 to a name held by id 9 deletes 9
                // and renames 7. If the name already belongs to this playlist, nothing is written.
                if (result != id) {
                    if (result != -1)
                        resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, result), null, null);
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.Audio.Playlists.NAME, name);
                    resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=" + id, null);
                }
                dialog.dismiss();
                // The listener fires on every OK press, even when no update was made.
                if (listener != null)
                    listener.onEvent();
            }
        });
        Button noButton = (Button) dialog.findViewById(R.id.btn_cancel);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        EditText editText = (EditText) dialog.findViewById(R.id.playlist_name);
        // Starts disabled so OK can't be pressed before a name is typed.
        yesButton.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String playlistName = s.toString();
                if (playlistName.equals(null) || playlistName.equals("")) {
                    yesButton.setEnabled(false);
                } else {
                    try {
                        yesButton.setEnabled(true);
                        // Runs a provider lookup on every text change to pick Create or Overwrite.
                        // Any exception is printed and leaves the button enabled.
                        yesButton.setText(getPlaylist(resolver, playlistName) == -1 ? R.string.create : R.string.overwrite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialog.show();
    }
}
