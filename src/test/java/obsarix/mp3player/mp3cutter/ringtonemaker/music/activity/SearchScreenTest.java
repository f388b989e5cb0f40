/*
 * Tests the search screen on the sample songs. Each query is set on the activity's SearchView and
 * the looper idled, then the adapter's items are read back as labelled strings. Results come as
 * header strings, each followed by its items. The tests check that order, that a tapped song is
 * played by the music service, that clearing the query empties the list, and that opening an album
 * shows its tracks in a details fragment.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model.AlbumInfo;
import app.model.PlaylistInfo;
import app.model.SongInfo;
import app.music.mediastore.MusicUtils;
import app.ui.details.SearchDetailsFragment;
import host.AppHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/** The search screen on the MediaStore stand-in's sample songs (see stubs/media/SOURCES.txt). */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    ActivityController<Activity_search> screen;
    Activity_search activity;

    @Before
    public void setUp() {
        AppHost.start();
        screen = Robolectric.buildActivity(Activity_search.class).setup();
        activity = screen.get();
        idle();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** Runs what is posted, with time for the list's next layout pass. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    void type(String text) {
        // false sets the text without submitting it, so results come from the text change alone;
        // idle then lets them reach the list.
        activity.searchView.setQuery(text, false);
        idle();
    }

    /** The rows of the results as "kind: name", in the list's order. */
    List<String> results() {
        List<String> rows = new ArrayList<>();
        // Each item gets a label chosen by its class plus one of its name fields; headers and any
        // other item fall through to String.valueOf, so "Songs" shows as itself.
        for (Object o : activity.adapter.items) {
            if (o instanceof AlbumInfo) rows.add("song: " + ((AlbumInfo) o).albumName);
            else if (o instanceof SongInfo) rows.add("album: " + ((SongInfo) o).title);
            else if (o instanceof PlaylistInfo) rows.add("artist: " + ((PlaylistInfo) o).name);
            else rows.add(String.valueOf(o));
        }
        return rows;
    }

    int indexOf(String row) {
        return results().indexOf(row);
    }

    @Test
    public void typingFindsTheMatchingSongsAlbumsAndArtistsUnderHeaders() {
        // the field is open in the toolbar as the screen opens, ready for typing
        assertTrue(activity.searchView.isShown());
        // "h" is in three titles, all albums and two artists; not in Iron Road, Last Stop,
        // Paper Boats or Ana Sol
        type("h");
        assertEquals(List.of("Songs", "song: Blue Hour", "song: Morning Light", "song: Short Call",
                "Albums", "album: First Light", "album: Night Trains", "album: Small Things",
                "Artists", "artist: Cleo Marsh", "artist: The Rails"), results());
        RecyclerView list = activity.recyclerView;
        // Row 0 of the RecyclerView is the header and row 1 the first match, which shows that the
        // adapter's order is what gets laid out.
        assertEquals("Songs", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Blue Hour", ((TextView) list.getChildAt(1).findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void tappingASongResultPlaysIt() throws Exception {
        // the service is bound by the screen that opens search (MainActivity)
        MusicUtils.ServiceToken token = MusicUtils.bindToService(activity, null);
        type("light");
        activity.recyclerView.findViewHolderForAdapterPosition(indexOf("song: Morning Light")).itemView.performClick();
        idle();
        // The expected audio id is read from the same adapter item that was tapped.
        long id = ((AlbumInfo) activity.adapter.items.get(indexOf("song: Morning Light"))).albumId;
        assertEquals(id, MusicUtils.musicService.getAudioId());
        assertTrue(MusicUtils.musicService.isPlaying());
        MusicUtils.unbindFromService(token);
    }

    @Test
    public void anEmptySearchShowsNothing() {
        type("light");
        // Clearing after a real query checks that old results are removed, not merely that none
        // were shown.
        type("");
        assertTrue(activity.adapter.items.isEmpty());
        assertEquals(0, activity.recyclerView.getChildCount());
    }

    @Test
    public void openingAnAlbumResultListsItsTracks() {
        type("light");
        // findViewHolderForAdapterPosition needs the row to be laid out, and the looper idle in
        // type() provides that pass.
        activity.recyclerView.findViewHolderForAdapterPosition(indexOf("album: First Light")).itemView.performClick();
        idle();
        SearchDetailsFragment details = (SearchDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_body);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < details.recyclerView.getChildCount(); i++) {
            titles.add(((TextView) details.recyclerView.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        // The tracks of First Light, in the order the details list shows them.
        assertEquals(List.of("Morning Light", "Blue Hour", "Short Call"), titles);
    }
}
