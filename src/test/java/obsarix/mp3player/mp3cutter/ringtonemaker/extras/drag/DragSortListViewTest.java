/*
 * Builds a five-row DragSortListView in a bare Activity, with listeners that record drops and
 * removals in fields, and a DragSortController that is both the list's float view manager and its
 * touch listener. The list is measured and laid out at 480 by 1600 so its rows have real
 * positions, and touch sends synthetic events through dispatchTouchEvent as a finger would. One
 * test drags row 0 onto row 3 and expects a drop of 0 to 3; the other turns sorting off and
 * removal on, moves a row sideways and expects only a removal.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.extras.drag;

import android.app.Application;
import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dragsort.DragSortController;

// A plain Application: these screens and views need nothing of MyApplication's start.
@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

    DragSortListView list;
    DragSortController controller;
    /**
     * Null until a drop is reported; the removal test checks it stays null.
     */
    int[] dropped;
    /**
     * -1 marks that no removal has been reported.
     */
    int removed = -1;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragSortListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c", "d", "e"}));
        list.dropListener = new DragSortListView.DropListener() {
            @Override public void drop(int from, int to) { dropped = new int[]{from, to}; }
        };
        list.removeListener = new DragSortListView.RemoveListener() {
            @Override public void remove(int which) { removed = which; }
        };
        // As QueueFragment sets it up: drag once the finger moves, whole row as the handle.
        controller = new DragSortController(list, 0, 0, 1, 0, 0);
        controller.sortEnabled = true;
        controller.dragInitMode = 1;
        // The same controller serves as float view manager and receives the list's touches below.
        list.floatViewManager = controller;
        list.setOnTouchListener(controller);
        activity.setContentView(list);
        // Without an explicit measure and layout the list has no child rows and rowCenter would
        // fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    int rowCenter(int position) {
        View row = list.getChildAt(position);
        // Centre y of the visible child, which matches the adapter position only while the list is
        // not scrolled.
        return (row.getTop() + row.getBottom()) / 2;
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        // Going through dispatchTouchEvent runs the controller's touch listener before the list's
        // own handling.
        list.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void dragReportsFromAndTo() {
        touch(MotionEvent.ACTION_DOWN, 100, rowCenter(0));
        // The first move starts the drag, since the controller starts on movement; the second
        // carries it over row 3.
        touch(MotionEvent.ACTION_MOVE, 100, rowCenter(1));
        touch(MotionEvent.ACTION_MOVE, 100, rowCenter(3));
        touch(MotionEvent.ACTION_UP, 100, rowCenter(3));
        assertArrayEquals(new int[]{0, 3}, dropped);
    }

    @Test
    public void sidewaysDragRemovesTheRowWhenRemoveIsOn() {
        controller.removeEnabled = true;
        controller.sortEnabled = false;
        int y = rowCenter(1);
        touch(MotionEvent.ACTION_DOWN, 20, y);
        // Moves change only x at the row's height, so the row travels sideways without crossing
        // another row.
        touch(MotionEvent.ACTION_MOVE, 200, y);
        touch(MotionEvent.ACTION_MOVE, 400, y);
        touch(MotionEvent.ACTION_UP, 400, y);
        org.junit.Assert.assertEquals(1, removed);
        org.junit.Assert.assertNull(dropped);
    }
}
