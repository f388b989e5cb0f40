/*
 * Exercises the play queue screen against the running music service. setUp finds the ids of four
 * sample songs by title, opens Activity_queue and then queues those ids through MusicUtils, so the
 * QueueFragment reloads from the service. Each test acts on the fragment's ListView rows, menus or
 * selection mode, idles the looper, then checks both the service's queue and the titles on screen.
 * Helper methods map queue positions to visible children, and tearDown takes the activity through
 * pause, stop and destroy after every test.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.music.mediastore.MusicUtils;
import app.ui.details.QueueFragment;
import host.AppHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/** The play queue screen on the real service and the MediaStore stand-in's sample songs. */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {

    /**
     * Titles in queue order; ids[i] holds the store id for TITLES[i], and a title missing from the
     * store leaves its id at 0.
     */
    static final String[] TITLES = {"Morning Light", "Iron Road", "Paper Boats", "Blue Hour"};

    ActivityController<Activity_queue> screen;
    QueueFragment fragment;
    long[] ids = new long[TITLES.length];

    @Before
    public void setUp() {
        AppHost.start();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title"}, null, null, null)) {
            while (c.moveToNext()) {
                // Every row is checked against every title, so the cursor's order doesn't matter.
                for (int i = 0; i < TITLES.length; i++) if (TITLES[i].equals(c.getString(1))) ids[i] = c.getLong(0);
            }
        }
        screen = Robolectric.buildActivity(Activity_queue.class).setup();
        idle();
        // queued once the screen is open: the fragment reloads on the service's queue event
        MusicUtils.playSongs(screen.get(), ids, 0, false);
        idle();
        fragment = (QueueFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** Runs what is posted, with time for the list's next layout pass. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    View row(int position) {
        // ListView only holds children for visible rows, so the child index is the position minus
        // the first visible position.
        return fragment.listView.getChildAt(position - fragment.listView.getFirstVisiblePosition());
    }

    List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.listView.getChildCount(); i++) {
            titles.add(((TextView) fragment.listView.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    int playingRow() {
        for (int i = 0; i < fragment.listView.getChildCount(); i++) {
            if (fragment.listView.getChildAt(i).findViewById(R.id.indi_play).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    void touch(int action, View handle, int y) {
        long now = SystemClock.uptimeMillis();
        // x is the handle's horizontal centre within its row; y is in list coordinates, as
        // middle() gives them.
        MotionEvent ev = MotionEvent.obtain(now, now, action, handle.getLeft() + handle.getWidth() / 2f, y, 0);
        fragment.listView.dispatchTouchEvent(ev);
        ev.recycle();
    }

    int middle(int position) {
        // Midpoint of the row's top and bottom; for example, top 0 and bottom 120 give 60.
        return (row(position).getTop() + row(position).getBottom()) / 2;
    }

    @Test
    public void listsTheQueueInOrderWithThePlayingSongMarked() throws Exception {
        assertEquals(List.of(TITLES), shownTitles());
        assertEquals(0, playingRow());
    }

    @Test
    public void dragOnTheHandleMovesTheSongInTheServiceQueue() throws Exception {
        View handle = row(0).findViewById(R.id.icon);
        // Dragging the first song's handle from its row's middle down past rows 1 and 2 and
        // releasing there moves it to position 2.
        touch(MotionEvent.ACTION_DOWN, handle, middle(0));
        touch(MotionEvent.ACTION_MOVE, handle, middle(1));
        touch(MotionEvent.ACTION_MOVE, handle, middle(2));
        touch(MotionEvent.ACTION_UP, handle, middle(2));
        idle();
        // The other songs shift up, giving old indices 1, 2, 0, 3.
        assertArrayEquals(new long[]{ids[1], ids[2], ids[0], ids[3]}, MusicUtils.musicService.getQueue());
        assertEquals(List.of(TITLES[1], TITLES[2], TITLES[0], TITLES[3]), shownTitles());
        // The playing song moved with the drag, so the marker follows it to row 2.
        assertEquals(2, playingRow());
    }

    @Test
    public void removeFromTheRowMenuTakesTheSongOut() throws Exception {
        row(1).findViewById(R.id.img_menu).performClick();
        // Picks remove from the row's popup menu as if it had been tapped.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);
        idle();
        assertArrayEquals(new long[]{ids[0], ids[2], ids[3]}, MusicUtils.musicService.getQueue());
        assertEquals(List.of(TITLES[0], TITLES[2], TITLES[3]), shownTitles());
    }

    /** Two selected songs removed at once: the service drops both and the list shows what it keeps. */
    @Test
    public void removeSelectedSongsTakesThemOut() throws Exception {
        // A long click starts selection with row 1, and the item click on row 3 adds that row.
        row(1).performLongClick();
        fragment.listView.performItemClick(row(3), 3, ids[3]);
        // The action mode's remove item is clicked directly through its callback.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_remove));
        idle();
        assertArrayEquals(new long[]{ids[0], ids[2]}, MusicUtils.musicService.getQueue());
        assertEquals(List.of(TITLES[0], TITLES[2]), shownTitles());
    }

    @Test
    public void clearQueueEmptiesTheServiceQueueAndTheList() throws Exception {
        shadowOf(screen.get()).clickMenuItem(R.id.action_clear_playlist);
        idle();
        assertEquals(0, MusicUtils.musicService.getQueue().length);
        assertEquals(0, fragment.listView.getChildCount());
    }

    @Test
    public void tappingARowPlaysThatSong() throws Exception {
        fragment.listView.performItemClick(row(2), 2, ids[2]);
        idle();
        // A tap makes the service play that id and moves the marker to its row.
        assertEquals(ids[2], MusicUtils.musicService.getAudioId());
        assertEquals(2, playingRow());
    }
}
