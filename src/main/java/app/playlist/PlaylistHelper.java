/*
 * Sits between the screens and PlaylistDao. Reads go straight to the DAO, or to MediaStore for the
 * recently-added entry, and every write is followed by an EventBus post of CHANGED. The dialogs
 * lead into the same methods: the chooser either adds to an existing playlist, or opens the name
 * dialog and then creates a playlist and adds to it. New playlists and tracks get the stored last
 * position plus one. Every DAO and MediaStore call runs on the caller's thread.
 */
package app.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import app.playlist.model.Playlist;
import app.playlist.model.Track;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.db.AppDatabase;
import obsarix.mp3player.mp3cutter.ringtonemaker.db.PlaylistDao;

/**
 * User playlists in AppDatabase: the add-to-playlist dialog, create, rename, delete, and the song
 * ids of playlists. Every change posts "playslschnged" (as TrackDragAdapter does on remove) so the
 * playlist screens reload.
 */
public class PlaylistHelper {

    /**
     * Posted as a plain String, so subscribers match on this exact value.
     */
    public static final String CHANGED = "playslschnged";

    /**
     * The fixed "recently added" entry of the playlists screen (the old screen's first row):
     * songs added to MediaStore in the last two weeks, newest first.
     */
    public static final long RECENT_ID = -2;
    /**
     * 14 × 24 × 3600 = 1,209,600 seconds. DATE_ADDED is in seconds, so the current time is divided
     * by 1000 before this is subtracted.
     */
    private static final long RECENT_SECONDS = 14 * 24 * 3600;

    /**
     * Gets the name showNameDialog accepted: already trimmed and never empty.
     */
    interface NameListener {
        void onName(String name);
    }

    /**
     * The playlists in their stored order, each with its track count.
     */
    public static ArrayList<Playlist> getPlaylists(Context context) {
        // One count query per playlist, so n playlists cost n + 1 queries.
        PlaylistDao dao = AppDatabase.getInstance(context).dao();
        ArrayList<Playlist> playlists = new ArrayList<>(dao.getPlaylists());
        for (Playlist playlist : playlists) {
            playlist.trackCount = dao.getTrackCount(playlist.id);
        }
        return playlists;
    }

    public static ArrayList<Track> getTracks(Context context, long playlistId) {
        // The made-up id never reaches the DAO; its songs come from MediaStore.
        if (playlistId == RECENT_ID)
            return getRecentTracks(context);
        return new ArrayList<>(AppDatabase.getInstance(context).dao().getTracks(playlistId));
    }

    public static Playlist getRecentlyAdded(Context context) {
        // Built in memory only and never stored, so none of the DAO's changes can touch it.
        Playlist playlist = new Playlist();
        playlist.id = RECENT_ID;
        playlist.name = context.getString(R.string.pl_recently_added);
        playlist.position = -1;
        // Runs the full recent query just to count the rows.
        playlist.trackCount = getRecentTracks(context).size();
        return playlist;
    }

    /**
     * Rows that are not stored (id 0): moving or removing one changes nothing.
     */
    static ArrayList<Track> getRecentTracks(Context context) {
        ArrayList<Track> tracks = new ArrayList<>();
        // The projection's order fixes the column indexes 0 to 3 read below.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.DATE_ADDED + ">?", new String[]{String.valueOf(System.currentTimeMillis() / 1000 - RECENT_SECONDS)},
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        // A null cursor from the resolver gives an empty list.
        if (c == null)
            return tracks;
        while (c.moveToNext()) {
            Track track = new Track();
            track.audioId = c.getLong(0);
            track.title = c.getString(1);
            track.duration = c.getLong(2);
            track.albumId = c.getLong(3);
            // Positions are the list's own order (0, 1, 2, …); playlistId is left unset.
            track.position = tracks.size();
            tracks.add(track);
        }
        c.close();
        return tracks;
    }

    /**
     * Returns the new playlist's id, or -1 for an empty name, which is refused as the name
     * dialog refuses it.
     */
    public static long createPlaylist(Context context, String name) {
        // A blank name such as "  " also returns -1, and nothing is inserted or posted.
        if (name == null || name.trim().isEmpty())
            return -1;
        PlaylistDao dao = AppDatabase.getInstance(context).dao();
        Playlist playlist = new Playlist();
        playlist.name = name.trim();
        // The new playlist goes after the last stored one. Example: last position 4 gives 5.
        playlist.position = dao.getLastPlaylistPosition() + 1;
        long id = dao.insert(playlist);
        EventBus.getDefault().post(CHANGED);
        return id;
    }

    /**
     * Appends the songs that are not in the playlist yet after its last track, in the given
     * order. Returns how many were added.
     */
    public static int addToPlaylist(Context context, long[] ids, long playlistId) {
        PlaylistDao dao = AppDatabase.getInstance(context).dao();
        // Starts with the ids already stored, so both songs already there and repeats within ids
        // are skipped.
        HashSet<Long> present = new HashSet<>(dao.getAudioIds(playlistId));
        // Example: last stored position 7 gives the new tracks 8, 9 and so on, in the order of
        // ids.
        int position = dao.getLastTrackPosition(playlistId) + 1;
        ArrayList<Track> tracks = new ArrayList<>();
        for (long id : ids) {
            // add() is false for a song already there (or given twice)
            if (!present.add(id))
                continue;
            Track track = new Track();
            track.playlistId = playlistId;
            track.audioId = id;
            track.position = position++;
            // One MediaStore query per added song.
            readSong(context, track);
            tracks.add(track);
        }
        dao.insert(tracks);
        // Both toasts can show. Example: ids {5, 5, 9} with 9 already stored adds 5 once; 1 < 3
        // shows "already there", then "1 added".
        if (tracks.size() < ids.length)
            Toast.makeText(context, R.string.pl_already_there, Toast.LENGTH_SHORT).show();
        if (!tracks.isEmpty())
            Toast.makeText(context, String.format(Locale.getDefault(), context.getString(R.string.pl_songs_added), tracks.size()), Toast.LENGTH_SHORT).show();
        // Posted even when nothing was added.
        EventBus.getDefault().post(CHANGED);
        return tracks.size();
    }

    /**
     * Title, duration and album of the song from MediaStore; a song it doesn't know keeps only
     * its id.
     */
    private static void readSong(Context context, Track track) {
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(track.audioId)}, null);
        if (c == null)
            return;
        // No matching row leaves title, duration and album unset.
        if (c.moveToFirst()) {
            track.title = c.getString(0);
            track.duration = c.getLong(1);
            track.albumId = c.getLong(2);
        }
        c.close();
    }

    /**
     * The choose-a-playlist dialog: "new playlist" first, then the playlists; the songs go to
     * the one chosen.
     */
    public static void addToPlaylist(final Context context, final long[] ids) {
        final ArrayList<Playlist> playlists = getPlaylists(context);
        // One entry longer than the playlists: index 0 is "new playlist", so which − 1 maps back.
        // Example: which 3 gives playlists.get(2).
        String[] names = new String[playlists.size() + 1];
        names[0] = context.getString(R.string.pl_new_playlist);
        for (int i = 0; i < playlists.size(); i++) {
            names[i + 1] = playlists.get(i).name;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.pl_add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which > 0) {
                            addToPlaylist(context, ids, playlists.get(which - 1).id);
                            return;
                        }
                        showNameDialog(context, R.string.pl_new_playlist, "", new NameListener() {
                            @Override
                            public void onName(String name) {
                                // The name here is trimmed and non-empty, because showNameDialog
                                // refuses anything else.
                                addToPlaylist(context, ids, createPlaylist(context, name));
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The rename dialog, filled with the current name.
     */
    public static void renamePlaylist(final Context context, final long id, String name) {
        showNameDialog(context, R.string.pl_rename, name, new NameListener() {
            @Override
            public void onName(String newName) {
                // newName comes from showNameDialog, so it is already trimmed and non-empty.
                AppDatabase.getInstance(context).dao().renamePlaylist(id, newName);
                EventBus.getDefault().post(CHANGED);
            }
        });
    }

    /**
     * Deletes the playlist and its tracks once the user confirms, as the old screen asked.
     */
    public static void deletePlaylist(final Context context, final long id) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.pl_delete)
                .setMessage(R.string.pl_delete_ask)
                .setPositiveButton(R.string.pl_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistDao dao = AppDatabase.getInstance(context).dao();
                        // Runs only on the positive button. The playlist's tracks are deleted
                        // first, then its row.
                        dao.deleteTracks(id);
                        dao.deletePlaylist(id);
                        EventBus.getDefault().post(CHANGED);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The song ids of the playlists, one playlist after the other, each in its stored order.
     */
    public static long[] expandIds(Context context, long[] playlistIds) {
        ArrayList<Track> all = new ArrayList<>();
        for (long playlistId : playlistIds) {
            // The recently-added id expands to the recent songs through getTracks. A song in two
            // playlists appears twice.
            all.addAll(getTracks(context, playlistId));
        }
        long[] ids = new long[all.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = all.get(i).audioId;
        }
        return ids;
    }

    /**
     * Name dialog (layout diag_create_playlist, as the old PlaylistUtil's): OK stays disabled
     * while the name is empty, and an empty name is refused.
     */
    static void showNameDialog(Context context, int title, String name, final NameListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.diag_create_playlist);
        final EditText editText = dialog.findViewById(R.id.playlist_name);
        final Button okButton = dialog.findViewById(R.id.btn_ok);
        editText.setText(name);
        // The starting state follows the given name: a rename with "Road" starts enabled, a new
        // playlist with "" starts disabled.
        okButton.setEnabled(!name.trim().isEmpty());
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty.
                okButton.setEnabled(!s.toString().trim().isEmpty());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = editText.getText().toString().trim();
                // Checked again on click, so a blank name never reaches the listener.
                if (newName.isEmpty())
                    return;
                dialog.dismiss();
                listener.onName(newName);
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
