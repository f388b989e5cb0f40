/*
 * Builds one tab per adapter page inside a horizontally scrolling strip and keeps it in step with
 * a ViewPager. setViewPager must be called after the pager has its adapter. From then on, page
 * scrolls drive both the underline (TabStrip.moveTo) and the scroll position (scrollToTab), and
 * tab clicks drive the pager. setTabViewLayoutId-style fields must be set before setViewPager,
 * since tabs are only built there.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager, one per page, titled from the adapter's page titles. Tapping a
 * tab shows its page; the selected tab is underlined and scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    // Layout inflated for each tab and the TextView in it that takes the title; 0 gives a plain TextView.
    public int tabViewLayoutId;
    public int tabViewTextViewId;

    /**
     * The pager last given to setViewPager. Tab clicks and the deferred scroll read this field,
     * not the argument, so they act on the current pager.
     */
    public ViewPager viewPager;
    public final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport makes the strip at least as wide as this view even when the tabs are
        // narrower.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        // The strip is this scroll view's single child, the one child a HorizontalScrollView
        // allows.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one must be passed.
        tabStrip.indicatorPaint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so calling again rebuilds the row from the new adapter.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) return;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // position is the page at the left and offset the fraction 0..1 toward the next
                // page, so the underline and scroll follow the finger during a swipe.
                tabStrip.moveTo(position, offset);
                scrollToTab(position, offset);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter the loop does not run and the row stays empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If the inflated layout has no view with tabViewTextViewId, title is null and the
                // tab shows no text.
                title = tab.findViewById(tabViewTextViewId);
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                // 16 dp turned into pixels for the screen, for example 32 px at density 2.
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                title.setPadding(pad, pad, pad, pad);
                tab = title;
            }
            if (title != null) title.setText(adapter.getPageTitle(i));
            // Copied into a final local so each click listener keeps its own page index.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabStrip.addView(tab);
        }
        // Places the underline under the current page at once, with no slide.
        tabStrip.moveTo(pager.getCurrentItem(), 0f);
        // The saved page may be far right: bring its tab into view once the tabs are laid out.
        post(new Runnable() {
            @Override
            public void run() {
                // Checked again because setViewPager(null) may run before this posted Runnable
                // does.
                if (viewPager != null) scrollToTab(viewPager.getCurrentItem(), 0f);
            }
        });
    }

    public void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) return;
        // Scrolls so the tab's left edge is at the view's left, plus the swipe fraction of its
        // width. For example, a tab at left 300 and width 200 with offset 0.5 gives scrollTo(400);
        // the scroll view clamps values past the ends.
        scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
    }

    /** Holds the tabs and draws the underline under the selected one. */
    public static class TabStrip extends LinearLayout {

        public final Paint indicatorPaint = new Paint();
        public final int indicatorHeight;
        /**
         * Index of the tab under which the underline starts; offset is the fraction 0..1 it has
         * moved toward the next tab.
         */
        public int selected;
        public float offset;

        public TabStrip(Context context) {
            super(context);
            // A LinearLayout without a background skips onDraw by default; this makes onDraw run
            // so the underline appears.
            setWillNotDraw(false);
            indicatorPaint.setColor(0xFFFFFFFF);
            // Line thickness: 3 dp in pixels, for example 9 px at density 3.
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        public void moveTo(int position, float offset) {
            selected = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            if (tab == null) return;
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            // Slides the underline toward the next tab while the pager is between pages.
            if (next != null && offset > 0f) {
                // Example: tab spans 0..100, next tab spans 100..250, offset 0.4 gives left 40 and
                // right 160.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // Drawn along the strip's bottom edge, indicatorHeight pixels tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
