/*
 * Drives MainActivity's library tabs through the LibraryScreen helpers. Each test picks a tab by
 * its position in the default order, lays out its list and reads the visible text of each row.
 * Deletions and tag changes go through the content resolver. A "filedel" event on the default
 * EventBus, followed by an idle of the main looper, then makes the tabs reload. Lists are fetched
 * again after a reload because new rows may be bound. Taps on rows open a TrackListFragment, start
 * playback or pop up menus and dialogs, all checked through Robolectric shadows.
 */
package app.ui.tabs;


import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import app.music.mediastore.MusicUtils;
import app.ui.details.FolderFragment;
import app.ui.fastscroll.FastScroller;
import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx.fastRecyclerView;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library tabs and the details of one bucket, through MainActivity on the sample songs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends LibraryScreen {

    @Test
    public void albumsTab() {
        // assertRows checks the row count and that each name appears in some row, so the order of
        // the albums is not checked here.
        assertRows(tab(0), "First Light", "Night Trains", "Small Things");
    }

    @Test
    public void songsTab() {
        assertRows(tab(1), "Morning Light", "Blue Hour", "Short Call", "Iron Road", "Last Stop", "Paper Boats");
    }

    @Test
    public void artistsTab() {
        assertRows(tab(2), "Ana Sol", "The Rails", "Cleo Marsh");
    }

    @Test
    public void foldersTab() {
        // Besides the Music folder that MediaStoreHost copied the samples into, the list starts
        // with a "..." row, making two rows in all.
        assertRows(tab(3), "...", "Music");
    }

    /** A file deleted after the folder was listed drops out of it. */
    @Test
    public void folderDropsADeletedFile() {
        RecyclerView folders = tab(3);
        // Opening Music lists its entries in the same tab: seven rows before the delete, one of
        // them the file removed below.
        folders.findViewHolderForAdapterPosition(indexOf(folders, "Music")).itemView.performClick();
        idle();
        assertEquals(7, tab(3).getAdapter().getItemCount());
        // Only the file on disk is deleted and its MediaStore row is left in place, so the drop to
        // six depends on the reload noticing the missing file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/03_short_call.mp3").delete());
        EventBus.getDefault().post("filedel");
        idle();
        // The tab is fetched again because the reload may have replaced the rows bound before.
        folders = tab(3);
        assertEquals(6, folders.getAdapter().getItemCount());
        assertFalse(titles(folders).toString().contains("short_call"));
    }

    /** A music folder with nothing left to list opens empty, without the rows of the last one. */
    @Test
    public void folderWithNothingToListOpensEmpty() {
        // Old is created on disk, but gone.mp3 is only registered in MediaStore and never written,
        // so Old is known to the store yet has nothing to list.
        File old = new File(Environment.getExternalStorageDirectory(), "Music/Old");
        assertTrue(old.mkdirs());
        android.content.ContentValues song = new android.content.ContentValues();
        song.put(MediaStore.Audio.Media.DATA, new File(old, "gone.mp3").getAbsolutePath());
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        RecyclerView folders = tab(3);
        // Music is opened first so the tab holds that folder's rows; opening Old must then replace
        // them all, leaving only "...".
        folders.findViewHolderForAdapterPosition(indexOf(folders, "Music")).itemView.performClick();
        idle();
        folders = tab(3);
        folders.findViewHolderForAdapterPosition(indexOf(folders, "Old")).itemView.performClick();
        idle();
        assertRows(tab(3), "...");
    }

    @Test
    public void recentlyAddedTab() {
        // All six sample songs count as recently added.
        assertEquals(6, tab(4).getAdapter().getItemCount());
    }

    @Test
    public void genresTab() {
        assertRows(tab(5), "Ambient", "Rock");
    }

    @Test
    public void shortTracksTab() {
        RecyclerView rv = tab(6);
        // Five of the six songs are short enough; Paper Boats is the one left out.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertTrue(!titles(rv).toString().contains("Paper Boats"));
    }

    /** A song deleted after the short tracks were listed drops out of them. */
    @Test
    public void shortTracksTabDropsADeletedSong() {
        assertEquals(5, tab(6).getAdapter().getItemCount());
        // This time the MediaStore row is deleted, matched by title, and the same filedel event
        // triggers the reload.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[]{"Short Call"});
        EventBus.getDefault().post("filedel");
        idle();
        RecyclerView rv = tab(6);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertFalse(titles(rv).toString().contains("Short Call"));
    }

    /** The fast-scroll index of the albums, songs and artists: each row gives its own letter. */
    @Test
    public void listsIndexEachRowByItsOwnLetter() {
        // Each pair is a tab index and the id of the view whose text gives the index letter; the
        // artists tab reads txt_artist rather than txt_title.
        int[][] tabsAndTitles = {{0, R.id.txt_title}, {1, R.id.txt_title}, {2, R.id.txt_artist}};
        for (int[] t : tabsAndTitles) {
            RecyclerView rv = tab(t[0]);
            assertTrue(rv instanceof fastRecyclerView);
            // asked from the last row up: the cursor is left at the last row bound
            for (int i = rv.getAdapter().getItemCount() - 1; i >= 0; i--) {
                TextView title = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(t[1]);
                // For row i the section name must be the first character of that row's own text,
                // e.g. "B" for Blue Hour, whatever row was bound last.
                assertEquals(title.getText().toString().substring(0, 1),
                        ((fastRecyclerView.SectionIndexer) rv.getAdapter()).getSectionName(i));
            }
        }
    }

    /** The fast-scroll thumb slides aside once the list has been still for the hide delay. */
    @Test
    public void fastScrollThumbHidesAfterTheDelay() {
        // tab(1) is the songs list, and its scroller is read directly from the fastRecyclerView.
        FastScroller scroller = ((fastRecyclerView) tab(1)).scroller;
        // Advancing the paused main looper past autoHideDelay, with 500 ms to spare, lets the
        // scheduled hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scroller.autoHideDelay + 500));
        assertEquals(30, scroller.thumbOffset.x);
    }

    /** At the top of the folder tree there is no parent row: the first entry's menu opens. */
    @Test
    public void folderMenuOpensOnTheFirstEntryWithoutAParentRow() {
        FolderFragment folders = (FolderFragment) page(3);
        // While showParent is set, row 0 is the parent row and tapping it goes up one level, so
        // the loop stops at the top of the tree.
        while (folders.showParent) {
            list(folders.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
            idle();
        }
        // A popup appearing shows that the tap reached a real entry's menu icon.
        list(folders.getView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_menu).performClick();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    /** Songs of two folders with a 10 s minimum length: the short ones stay out of both. */
    @Test
    public void songsOfSeveralFoldersKeepTheMinimumLength() {
        // commit() writes synchronously, so the minimum length is stored before the query below
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(activity.getString(R.string.key_excld_sec), 10).commit();
        String music = new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath();
        // Nothing was copied into Music2, and of the songs in Music only one passes the 10 s
        // minimum, so a single id is expected.
        assertEquals(1, MusicUtils.getSongIdsForFolders(activity, new String[]{music, music + "2"}).length);
    }

    /** The sleep timer from the menu: its title shows, and OK keeps the minutes for the service. */
    @Test
    public void sleepTimerFromTheMenu() {
        // clickMenuItem runs the activity's options-item handling for the timer entry; idle lets
        // the dialog show.
        shadowOf(activity).clickMenuItem(R.id.menu_timer);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals(activity.getString(R.string.timer), title.getText().toString());
        ((CompoundButton) dialog.findViewById(R.id.switch_compat)).setChecked(true);
        SeekBar bar = dialog.findViewById(R.id.circularseek);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 250, true);
        dialog.findViewById(R.id.ok_button).performClick();
        // The values are read back from the default shared preferences, under the keys the dialog
        // writes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("timeout_enabled", false));
        assertEquals(30, prefs.getInt("time_oute", 0));
    }

    @Test
    public void yearsTab() {
        // Six songs give three rows, one per distinct year.
        assertRows(tab(7), "2019", "2020", "2021");
    }

    /** A file deleted while years are selected: the reload ends the selection, as rows move. */
    @Test
    public void yearsSelectionEndsWhenAFileIsDeleted() {
        RecyclerView years = tab(7);
        // A long click starts selection with the 2020 row selected.
        years.findViewHolderForAdapterPosition(indexOf(years, "2020")).itemView.performLongClick();
        idle();
        // Paper Boats is the only 2020 song, so deleting it removes that row and shifts the rows
        // after it up.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[]{"Paper Boats"});
        EventBus.getDefault().post("filedel");
        idle();
        years = tab(7);
        assertRows(years, "2019", "2021");
        // No row may stay selected; a selection kept by position would now mark 2021, which moved
        // into 2020's place.
        for (int i = 0; i < years.getAdapter().getItemCount(); i++) {
            assertFalse(years.findViewHolderForAdapterPosition(i).itemView.isSelected());
        }
    }

    @Test
    public void composersTab() {
        assertRows(tab(8), "Ana Sol", "Ben Ford");
    }

    @Test
    public void composersTabKeepsALastComposerOfOneSong() {
        // Paper Boats gets a composer nobody else has, which adds a composer with exactly one
        // song; Ben Ford still keeps two.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("composer", "Zoe Hart");
        activity.getContentResolver().update(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
                "title = ?", new String[]{"Paper Boats"});
        ((app.ui.details.ComposerListFragment) page(8)).startLoad();
        idle();
        assertRows(tab(8), "Ana Sol", "Ben Ford", "Zoe Hart");
    }

    @Test
    public void albumOpensItsTracks() {
        RecyclerView albums = tab(0);
        // Row 0 is used when it contains First Light; otherwise the row whose text equals it is
        // looked up.
        int row = titles(albums).get(0).contains("First Light") ? 0 : titles(albums).indexOf("First Light");
        // openDetails asserts that a TrackListFragment replaced the tabs in the container and
        // returns its list.
        assertRows(openDetails(albums, row), "Morning Light", "Blue Hour", "Short Call");
    }

    @Test
    public void artistOpensItsTracks() {
        RecyclerView artists = tab(2);
        int row = indexOf(artists, "The Rails");
        assertRows(openDetails(artists, row), "Iron Road", "Last Stop");
    }

    @Test
    public void genreOpensItsTracks() {
        RecyclerView genres = tab(5);
        assertRows(openDetails(genres, indexOf(genres, "Rock")), "Iron Road", "Last Stop");
    }

    @Test
    public void yearOpensItsTracks() {
        RecyclerView years = tab(7);
        assertRows(openDetails(years, indexOf(years, "2020")), "Paper Boats");
    }

    @Test
    public void composerOpensItsTracks() {
        RecyclerView composers = tab(8);
        // Ben Ford's songs span two albums, so the composer's list is not limited to one album.
        assertRows(openDetails(composers, indexOf(composers, "Ben Ford")), "Iron Road", "Last Stop", "Paper Boats");
    }

    @Test
    public void tappingASongPlaysIt() throws Exception {
        RecyclerView songs = tab(1);
        int row = indexOf(songs, "Iron Road");
        // The tap plays through MusicUtils.musicService, which AppHost.start prepared, and opens
        // Activity_Playback.
        songs.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        assertTrue(MusicUtils.musicService.isPlaying());
        assertEquals("Iron Road", MusicUtils.musicService.getTrackName());
        // getNextStartedActivity takes the intent the activity started from the shadow's record.
        assertEquals(Activity_Playback.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

}
