/*
 * Base class for the library tests. Before each test it calls AppHost.start, sets up MainActivity,
 * idles the main looper and keeps the LibraryTabsFragment found in R.id.container. Tests reach a
 * tab's fragment by switching the ViewPager and looking it up by its pager tag. They then find its
 * RecyclerView, force a 1080x5000 layout so rows are bound, and compare each row's visible text.
 */
package host;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.ui.details.TrackListFragment;
import app.ui.tabs.LibraryTabsFragment;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity started on the sample songs, with the library's lists at hand (test base). */
public abstract class LibraryScreen {

    protected MainActivity activity;
    protected LibraryTabsFragment tabs;

    @Before
    public void start() {
        AppHost.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what setup posted, so the tabs fragment is in place before it is looked up.
        idle();
        tabs = (LibraryTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of tab i (in the default order), laid out tall enough to bind every row. */
    protected RecyclerView tab(int i) {
        return list(page(i).getView());
    }

    /** The fragment of tab i, shown. */
    protected Fragment page(int i) {
        tabs.viewPager.setCurrentItem(i);
        idle();
        // This is the tag FragmentPagerAdapter gives a page, built from the pager's id and
        // position i.
        return tabs.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + tabs.viewPager.getId() + ":" + i);
    }

    protected static RecyclerView list(View root) {
        RecyclerView rv = find(root);
        // The exact 5000-pixel height lets the short sample lists bind every row, so
        // findViewHolderForAdapterPosition finds a holder for each of them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    private static RecyclerView find(View v) {
        // Depth-first: the first RecyclerView found wins, and null means none, which list() then
        // fails on when it measures.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView rv = find(((ViewGroup) v).getChildAt(i));
                if (rv != null) return rv;
            }
        }
        return null;
    }

    /** The first text of each row. */
    protected static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            StringBuilder sb = new StringBuilder();
            // Gathers the text of every visible TextView in the row, in child order and
            // space-separated, so an entry holds all of the row's texts, not only the first.
            text(h.itemView, sb);
            out.add(sb.toString().trim());
        }
        return out;
    }

    private static void text(View v, StringBuilder sb) {
        // A hidden view hides its whole subtree from the text.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), sb);
    }

    protected static void assertRows(RecyclerView rv, String... expected) {
        List<String> rows = titles(rv);
        // The count must match exactly, while each expected text only needs to be contained in
        // some row; order is not checked, and one row may satisfy several expectations.
        assertEquals(rows.toString(), expected.length, rows.size());
        for (String e : expected) {
            boolean found = false;
            for (String r : rows) found |= r.contains(e);
            assertTrue(e + " in " + rows, found);
        }
    }

    /** Taps row i of the tab's list and returns the track list MainActivity opens. */
    protected RecyclerView openDetails(RecyclerView rv, int row) {
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(details instanceof TrackListFragment);
        return list(details.getView());
    }

    protected static int indexOf(RecyclerView rv, String text) {
        List<String> rows = titles(rv);
        // The first row containing the text wins, so a text that is part of an earlier row matches
        // there.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        throw new AssertionError(text + " not in " + rows);
    }
}
