package app.ui.tabs;


import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import app.music.mediastore.MusicUtils;
import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library tabs and the details of one bucket, through MainActivity on the sample songs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends LibraryScreen {

    @Test
    public void albumsTab() {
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
        assertRows(tab(3), "...", "Music");
    }

    @Test
    public void recentlyAddedTab() {
        assertEquals(6, tab(4).getAdapter().getItemCount());
    }

    @Test
    public void genresTab() {
        assertRows(tab(5), "Ambient", "Rock");
    }

    @Test
    public void shortTracksTab() {
        RecyclerView rv = tab(6);
        assertEquals(5, rv.getAdapter().getItemCount());
        assertTrue(!titles(rv).toString().contains("Paper Boats"));
    }

    @Test
    public void yearsTab() {
        assertRows(tab(7), "2019", "2020", "2021");
    }

    @Test
    public void composersTab() {
        assertRows(tab(8), "Ana Sol", "Ben Ford");
    }

    @Test
    public void composersTabKeepsALastComposerOfOneSong() {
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
        int row = titles(albums).get(0).contains("First Light") ? 0 : titles(albums).indexOf("First Light");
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
        assertRows(openDetails(composers, indexOf(composers, "Ben Ford")), "Iron Road", "Last Stop", "Paper Boats");
    }

    @Test
    public void tappingASongPlaysIt() throws Exception {
        RecyclerView songs = tab(1);
        int row = indexOf(songs, "Iron Road");
        songs.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        assertTrue(MusicUtils.musicService.isLooping());
        assertEquals("Iron Road", MusicUtils.musicService.getTrackName());
        assertEquals(Activity_Playback.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

}
