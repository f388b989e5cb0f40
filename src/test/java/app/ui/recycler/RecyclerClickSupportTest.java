/*
 * Checks RecyclerClickSupport.addTo on a real three-row RecyclerView laid out in a 480 by 800 box.
 * Repeated addTo calls on one RecyclerView must return the same object, while a different
 * RecyclerView must get its own. A click listener and a long-click listener, set through separate
 * calls, must both fire with the adapter position of the row that was touched.
 */
package app.ui.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// A plain Application: these classes need nothing of MyApplication.
@RunWith(RobolectricTestRunner.class)
public class RecyclerClickSupportTest {

    /**
     * Builds three plain TextView rows, then measures and lays the list out explicitly so its rows
     * exist as children before the test touches them.
     */
    private static RecyclerView listOfThree(Activity activity) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The holder is an empty anonymous subclass because RecyclerView.ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(rv);
        // An exact 800-pixel height gives room for all three short text rows to be laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** The screens set the two listeners through two addTo calls: both must stay in effect. */
    @Test
    public void listenersSetThroughSeparateCallsBothFireWithTheRowPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = listOfThree(activity);
        // One-element arrays let the anonymous listeners record a result, and -1 means the
        // listener was never called.
        final int[] clicked = {-1};
        final int[] longClicked = {-1};
        RecyclerClickSupport.addTo(rv).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                clicked[0] = position;
            }
        };
        // This second addTo must not reset the click listener set above; the asserts below check
        // that both listeners still fire.
        RecyclerClickSupport.addTo(rv).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                longClicked[0] = position;
                // The long-click result must reach performLongClick, and the assertTrue below
                // depends on it.
                return true;
            }
        };
        assertSame(RecyclerClickSupport.addTo(rv), RecyclerClickSupport.addTo(rv));
        assertNotSame(RecyclerClickSupport.addTo(rv), RecyclerClickSupport.addTo(listOfThree(activity)));

        // Nothing is scrolled, so child index equals adapter position: child 2 is row 2.
        rv.getChildAt(2).performClick();
        assertTrue(rv.getChildAt(1).performLongClick());
        assertEquals(2, clicked[0]);
        assertEquals(1, longClicked[0]);
    }
}
