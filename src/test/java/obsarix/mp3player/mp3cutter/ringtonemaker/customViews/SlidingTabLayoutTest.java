/*
 * Checks that SlidingTabLayout builds one tab per pager page, titled from the adapter's
 * getPageTitle. It also checks that clicking a tab moves the pager to that page. A minimal
 * PagerAdapter of three TextView pages is enough. Both views sit in a LinearLayout set as a plain
 * activity's content.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.customViews;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// A plain Application: these screens and views need nothing of MyApplication's start.
@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void tabClickSelectsItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] titles = {"Albums", "Songs", "Artists"};
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return titles.length; }
            // Pages are their own keys: instantiateItem returns the view it added, so
            // isViewFromObject compares identity.
            @Override public boolean isViewFromObject(@NonNull View v, @NonNull Object o) { return v == o; }
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup c, int i) {
                TextView page = new TextView(c.getContext());
                c.addView(page);
                return page;
            }
            @Override public void destroyItem(@NonNull ViewGroup c, int i, @NonNull Object o) { c.removeView((View) o); }
            @Override public CharSequence getPageTitle(int i) { return titles[i]; }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(tabs);
        root.addView(pager);
        activity.setContentView(root);
        // setViewPager runs after both views are attached; the tabs it builds are checked right
        // below.
        tabs.setViewPager(pager);

        // tabStrip holds one child per page in page order, so child 2 is the Artists tab.
        assertEquals(3, tabs.tabStrip.getChildCount());
        assertEquals("Artists", ((TextView) tabs.tabStrip.getChildAt(2)).getText().toString());
        tabs.tabStrip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
