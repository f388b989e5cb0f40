/*
 * Drives PlaylistHelper through its dialogs on a bare Activity. addToPlaylist shows a chooser:
 * item 0 starts a new playlist by name, and later items add to an existing playlist. The results
 * are read back through getPlaylists, getTracks and expandIds. Each test builds its own activity,
 * and the AppDatabase instance from getInstance is closed after every test.
 */
package app.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.playlist.model.Playlist;
import app.playlist.model.Track;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.db.AppDatabase;

@RunWith(RobolectricTestRunner.class)
// MyApplication plays no part in playlists (and is out of the build until its helpers join)
public class PlaylistHelperTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppDatabase.getInstance(activity).close();
    }

    /** Types the name into the open name dialog and presses OK. */
    private void enterName(String name) {
        // This works on the most recent dialog, so it must be called right after the step that
        // opened the name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Runs the main-thread work queued by the OK click, so the playlist change is done before
        // the caller reads it back.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Creates a playlist of the given audio ids through the chooser's "new playlist" row and
     * returns its id. The id is taken from the last entry of getPlaylists, which relies on a new
     * playlist being listed last.
     */
    private long newPlaylist(String name, long... ids) {
        PlaylistHelper.addToPlaylist(activity, ids);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        enterName(name);
        ArrayList<Playlist> playlists = PlaylistHelper.getPlaylists(activity);
        return playlists.get(playlists.size() - 1).id;
    }

    /**
     * Returns the audio ids in the order getTracks gives them, so assertions on this array also
     * check track order.
     */
    private long[] audioIds(long playlistId) {
        ArrayList<Track> tracks = PlaylistHelper.getTracks(activity, playlistId);
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = tracks.get(i).audioId;
        return ids;
    }

    @Test
    public void threeSongsToANewPlaylistGiveThreeTracks() {
        long id = newPlaylist("Road", 11, 12, 13);

        // get(0) is valid because this is the only playlist. Its trackCount must equal the three
        // ids that were added.
        Playlist playlist = PlaylistHelper.getPlaylists(activity).get(0);
        assertEquals("Road", playlist.name);
        assertEquals(3, playlist.trackCount);
        assertArrayEquals(new long[]{11, 12, 13}, audioIds(id));
        // expandIds turns a playlist id into its tracks' audio ids in playlist order.
        assertArrayEquals(new long[]{11, 12, 13}, PlaylistHelper.expandIds(activity, new long[]{id}));
    }

    @Test
    public void aSongAlreadyThereIsNotAddedTwice() {
        long id = newPlaylist("Road", 11, 12);

        PlaylistHelper.addToPlaylist(activity, new long[]{12, 14});
        // Item 1 is the first existing playlist after the "new playlist" row. Id 12 is already in
        // it, so only 14 is appended, and a toast reports the duplicate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertArrayEquals(new long[]{11, 12, 14}, audioIds(id));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.pl_already_there)));
    }

    @Test
    public void movedTracksKeepTheirOrderAfterReopening() {
        long id = newPlaylist("Road", 11, 12, 13);
        ArrayList<Track> tracks = PlaylistHelper.getTracks(activity, id);

        // what TrackDragAdapter.onItemMove writes when row 0 is dragged onto row 2
        AppDatabase.getInstance(activity).dao().updateTrackPosition(tracks.get(0).id, tracks.get(2).position);
        // The two position values are swapped, not the rows. Track 11 takes track 13's position
        // and track 13 takes track 11's, so reading back in position order gives 13, 12, 11.
        AppDatabase.getInstance(activity).dao().updateTrackPosition(tracks.get(2).id, tracks.get(0).position);
        AppDatabase.getInstance(activity).close();

        assertArrayEquals(new long[]{13, 12, 11}, audioIds(id));
    }

    @Test
    public void renameAndDelete() {
        long id = newPlaylist("Road", 11, 12);

        // The third argument is the name the dialog starts with; enterName then overwrites it.
        PlaylistHelper.renamePlaylist(activity, id, "Road");
        enterName("Night");
        assertEquals("Night", PlaylistHelper.getPlaylists(activity).get(0).name);

        PlaylistHelper.deletePlaylist(activity, id);
        // Delete waits for confirmation. The positive button performs the delete, and idling lets
        // it finish before the checks run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PlaylistHelper.getPlaylists(activity).isEmpty());
        // An id with no playlist behind it expands to an empty array rather than failing.
        assertEquals(0, PlaylistHelper.expandIds(activity, new long[]{id}).length);
    }

    @Test
    public void anEmptyNameIsRefused() {
        long id = newPlaylist("Road", 11);

        PlaylistHelper.renamePlaylist(activity, id, "Road");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("  ");
        // A name of only spaces disables OK, so the click below changes nothing and the name stays
        // "Road".
        assertFalse(dialog.findViewById(R.id.btn_ok).isEnabled());
        dialog.findViewById(R.id.btn_ok).performClick();

        assertEquals("Road", PlaylistHelper.getPlaylists(activity).get(0).name);
        // createPlaylist reports an empty name with -1 and adds no row, so the count stays at 1.
        assertEquals(-1, PlaylistHelper.createPlaylist(activity, ""));
        assertEquals(1, PlaylistHelper.getPlaylists(activity).size());
    }
}
