/*
 * Exercises the songs tab of the screen that LibraryScreen sets up. Before each test, the tab's
 * TrackAdapter cursor is read into a map from title to _ID. Helpers then open a row's popup menu,
 * or build a multi-selection in action mode, and pick an action. Results are checked on
 * MusicUtils.musicService's queue and playback state, on playlists, on toasts and dialogs, and on
 * the intents the activity starts, whose extras must carry the expected ids, paths and values.
 */
package app.ui.details;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;
import app.playlist.model.Track;
import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.fayalaccessaudio;
import obsarix.mp3player.mp3cutter.ringtonemaker.cutter.AudioEditor;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_EditTag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of a song's row menu and of a multi-selection, from the songs tab. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest extends LibraryScreen {

    private SongFragment fragment;
    private RecyclerView songs;
    /**
     * Titles are used as keys, so they must be unique; a repeated title would keep only the last
     * id read.
     */
    private final java.util.Map<String, Long> ids = new java.util.HashMap<>();

    @Before
    public void songsTab() {
        fragment = (SongFragment) page(1);
        songs = tab(1);
        // The ids come from the adapter's own cursor, so they match exactly what the rows show.
        android.database.Cursor c = ((app.music.adapter.TrackAdapter) songs.getAdapter()).cursor;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.put(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)), c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)));
        }
    }

    private long id(String title) {
        // Unboxing the null returned for an unknown title throws NullPointerException, which fails
        // the test straight away.
        return ids.get(title);
    }

    /** Opens the row menu of the song and picks the item. */
    private void menu(String title, int item) {
        // If no holder is bound at that position, findViewHolderForAdapterPosition returns null
        // and this line throws.
        songs.findViewHolderForAdapterPosition(indexOf(songs, title)).itemView.findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The row menu's own listener is fired with the item found by id in that popup's menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Runs the main-thread work the action queued before the caller checks the results.
        idle();
    }

    /** Long-presses the first title (action mode), taps the others, then picks the action. */
    private void select(int action, String... titles) {
        // The long press starts action mode with the first title selected; each later title is
        // added by a tap.
        songs.findViewHolderForAdapterPosition(indexOf(songs, titles[0])).itemView.performLongClick();
        for (int i = 1; i < titles.length; i++) {
            list(songs);
            songs.findViewHolderForAdapterPosition(indexOf(songs, titles[i])).itemView.performClick();
        }
        // The action goes straight to the fragment's action-mode callback, as a RoboMenuItem that
        // carries only the id.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(action));
        idle();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call gives the next
        // started one, and null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void play() throws Exception {
        menu("Blue Hour", R.id.action_play);
        assertTrue(MusicUtils.musicService.isPlaying());
        // The playing id must be the tapped row's id, which shows the menu played that song rather
        // than the first song in the list.
        assertEquals(id("Blue Hour"), MusicUtils.musicService.getAudioId());
    }

    @Test
    public void playNextAndAddToQueue() throws Exception {
        menu("Blue Hour", R.id.action_play);
        menu("Iron Road", R.id.action_addtoqueue);
        select(R.id.action_playnextc, "Last Stop", "Short Call");
        // Traced: Blue Hour plays and Iron Road is appended. The two selected songs then go right
        // after the current song, ahead of Iron Road.
        assertArrayEquals(new long[]{id("Blue Hour"), id("Last Stop"), id("Short Call"), id("Iron Road")},
                MusicUtils.musicService.getQueue());
    }

    @Test
    public void playSelected() throws Exception {
        select(R.id.action_playsel, "Iron Road", "Paper Boats");
        // Play-selected leaves exactly the two chosen songs in the queue, in the order they were
        // selected.
        assertArrayEquals(new long[]{id("Iron Road"), id("Paper Boats")}, MusicUtils.musicService.getQueue());
        assertTrue(MusicUtils.musicService.isPlaying());
    }

    @Test
    public void addToPlaylist() {
        // Road is created directly, so the chooser lists it at row 1, after the "new playlist"
        // row.
        long road = PlaylistHelper.createPlaylist(activity, "Road");
        select(R.id.action_addtoplaylist, "Iron Road", "Last Stop");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // row 0 is "new playlist", then the playlists
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();
        long[] ids = new long[2];
        int i = 0;
        // The array holds exactly two ids; a third track would throw
        // ArrayIndexOutOfBoundsException and fail the test.
        for (Track t : PlaylistHelper.getTracks(activity, road)) ids[i++] = t.audioId;
        assertArrayEquals(new long[]{id("Iron Road"), id("Last Stop")}, ids);
    }

    @Test
    public void share() {
        select(R.id.action_shareslctd, "Iron Road", "Last Stop");
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The songs are shared as content URIs from the app's file provider, not as file paths.
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("obsarix.mp3player.mp3cutter.ringtonemaker.provider", uris.get(0).getAuthority());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsIt() {
        // With write_settings denied, the ringtone action must start a permission screen whose
        // what_permission extra is 2423.
        allowWriteSettings(false);
        menu("Blue Hour", R.id.action_setring);
        assertEquals(2423, started().getIntExtra("what_permission", 0));
        allowWriteSettings(true);
        // Closes the dialog still open from the denied attempt before the action is tried again.
        ShadowDialog.getLatestDialog().dismiss();
        menu("Blue Hour", R.id.action_setring);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The ringtone must be the song's content URI: the external audio URI, then "/", then Blue
        // Hour's id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id("Blue Hour"),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)));
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the app-op mode for this uid and package; MODE_ERRORED is the value used for a
        // denied permission.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:write_settings",
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void details() {
        menu("Iron Road", R.id.action_details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // Text is gathered from every TextView in the dialog, so the check does not depend on
        // which view shows the file name.
        collect(dialog.getWindow().getDecorView(), text);
        assertTrue(text.toString(), text.toString().contains("04_iron_road.mp3"));
    }

    /**
     * A depth-first walk that adds each TextView's text and a newline, then visits every child of
     * a ViewGroup in order.
     */
    private static void collect(android.view.View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void webSearch() {
        menu("Iron Road", R.id.action_search);
        Intent search = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The web search must be a media-search intent that carries the song's artist.
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
        assertEquals("The Rails", search.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST));
    }

    @Test
    public void deleteOpensTheDeleteScreen() {
        select(R.id.action_delete, "Iron Road", "Last Stop");
        Intent intent = started();
        assertEquals(fayalaccessaudio.class.getName(), intent.getComponent().getClassName());
        // The delete screen must receive oprtn 502 and, under items, the selected ids in the order
        // they were selected.
        assertEquals(502, intent.getIntExtra("oprtn", 0));
        assertArrayEquals(new long[]{id("Iron Road"), id("Last Stop")}, intent.getLongArrayExtra("items"));
    }

    @Test
    public void cutOpensTheEditorOnTheFile() {
        menu("Iron Road", R.id.action_cut);
        Intent intent = started();
        assertEquals(AudioEditor.class.getName(), intent.getComponent().getClassName());
        // The editor must receive the song's path, checked here by the file name it ends with.
        assertTrue(intent.getStringExtra("url").endsWith("04_iron_road.mp3"));
    }

    @Test
    public void editTagsOpensTheTagEditor() {
        // openTagEditor is called directly with a null third argument, not reached through a menu.
        MusicUtils.openTagEditor(activity, id("Iron Road"), null);
        Intent intent = started();
        assertEquals(Activity_EditTag.class.getName(), intent.getComponent().getClassName());
        assertEquals(id("Iron Road"), intent.getLongExtra("song_id", 0));
        // Both the id and the path of the song must arrive as extras.
        assertTrue(intent.getStringExtra("song_PATH").endsWith("04_iron_road.mp3"));
    }

    @Test
    public void emptySelectionSaysSo() {
        // The second tap on the same title deselects it, so the selection is empty when the action
        // runs, and the toast reports an empty list.
        select(R.id.action_addtoqueue, "Iron Road", "Iron Road");
        assertEquals(activity.getString(R.string.emptyplaylist), ShadowToast.getTextOfLatestToast());
    }
}
