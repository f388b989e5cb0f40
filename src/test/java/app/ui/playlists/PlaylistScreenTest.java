/*
 * Follows one path from end to end. Three songs are selected on the songs tab and added through
 * the chooser and name dialog to a new playlist named Road. The playlists screen is opened from
 * the menu, and Road's row must show a count of 3. Road is then opened, its first track is dragged
 * to the end, and the playlist is reopened to check that the move was kept.
 */
package app.ui.playlists;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ui.details.SongFragment;
import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new playlist made from the songs tab, shown and reordered on the playlists screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest extends LibraryScreen {

    /**
     * Builds the screen from the given intent, runs queued work, and passes its RecyclerView
     * through list before returning it.
     */
    private PlaylistActivity open(Intent intent) {
        PlaylistActivity screen = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        idle();
        list(screen.recyclerView);
        return screen;
    }

    @Test
    public void threeSongsToANewPlaylistThenReorder() {
        SongFragment songs = (SongFragment) page(1);
        RecyclerView rv = tab(1);
        rv.findViewHolderForAdapterPosition(indexOf(rv, "Iron Road")).itemView.performLongClick();
        list(rv).findViewHolderForAdapterPosition(indexOf(rv, "Last Stop")).itemView.performClick();
        list(rv).findViewHolderForAdapterPosition(indexOf(rv, "Blue Hour")).itemView.performClick();
        songs.actionModeCallback.onActionItemClicked(songs.actionMode, new RoboMenuItem(R.id.action_addtoplaylist));
        // Row 0 of the chooser starts a new playlist and opens the name dialog.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        // the "new playlist" name dialog
        android.app.Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Road");
        name.findViewById(R.id.btn_ok).performClick();
        idle();

        shadowOf(activity).clickMenuItem(R.id.menu_playlists);
        PlaylistActivity lists = open(shadowOf(activity).getNextStartedActivity());
        int row = indexOf(lists.recyclerView, "Road");
        // The row text only has to contain "3", the track count.
        assertTrue(titles(lists.recyclerView).get(row).contains("3"));

        lists.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent openRoad = shadowOf(lists).getNextStartedActivity();
        PlaylistActivity road = open(openRoad);
        assertEquals(3, road.trackAdapter.getItemCount());
        String first = titles(road.recyclerView).get(0);
        // onItemMove is followed by onItemDrop with the same positions, the pair of calls a drag
        // from row 0 to row 2 makes.
        road.trackAdapter.onItemMove(0, 2);
        road.trackAdapter.onItemDrop(0, 2);
        // Finishing this screen and building a new one from the same intent means the order must
        // come from storage, not from the old adapter.
        road.finish();

        PlaylistActivity again = open(openRoad);
        // The track that was first before the move must now be third.
        assertEquals(first, titles(again.recyclerView).get(2));
    }
}
