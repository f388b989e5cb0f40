/*
 * Shows the music library as swipeable tabs. onCreate keeps only the saved tab ids that end in 1
 * and builds the pager adapter, which turns each id into a category from 0 to 8 through
 * getCategoryOf. That category picks both the page fragment and its title. onCreateView attaches
 * the adapter to the ViewPager, restores the last selected page from the "savedpos" preference,
 * saves each newly selected page and links the sliding tab strip. onCreate has to run first,
 * because the view relies on its adapter and preferences.
 */
package app.ui.tabs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.details.ComposerListFragment;
import app.ui.details.AlbumFragment;
import app.ui.details.AlbumFragment2;
import app.ui.details.ArtistDetailFragment;
import app.ui.details.SongListFragment;
import app.ui.details.FolderFragment;
import app.ui.details.AlbumFragment3;
import app.ui.details.SongFragment;
import app.ui.details.AlbumListFragment;
import app.ui.details.EventBusFragment;

import org.greenrobot.eventbus.Subscribe;

import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.customViews.SlidingTabLayout;

import org.greenrobot.eventbus.ThreadMode;

public class LibraryTabsFragment extends EventBusFragment {

    /**
     * Tab ids shown, in saved order; a pager position indexes straight into this array.
     */
    public int[] tabIds;
    public ViewPager viewPager;
    public SlidingTabLayout tabLayout;
    public TabPagerAdapter pagerAdapter;
    public SharedPreferences preferences;

    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Indexed by category, so the order must match the case numbers in getItem, for example
         * index 3 is the directory title for FolderFragment.
         */
        public final String[] titles = new String[]{getResources().getString(R.string.album), getResources().getString(R.string.songs), getResources().getString(R.string.artist), getResources().getString(R.string.directory), getResources().getString(R.string.recnt), getResources().getString(R.string.genres), getResources().getString(R.string.mini_tracks), getResources().getString(R.string.year), getResources().getString(R.string.composer)};

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Zero pages when no saved id ends in 1.
            return tabIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            EventBusFragment eventBusFragment;
            // A category outside 0 to 8 falls to the default and yields no fragment.
            switch (getCategoryOf(tabIds[position])) {
                case 0:
                    eventBusFragment = new AlbumFragment2();
                    break;
                case 1:
                    eventBusFragment = new SongFragment();
                    break;
                case 2:
                    eventBusFragment = new ArtistDetailFragment();
                    break;
                case 3:
                    eventBusFragment = new FolderFragment();
                    break;
                case 4:
                    eventBusFragment = new AlbumFragment3();
                    break;
                case 5:
                    eventBusFragment = new AlbumListFragment();
                    break;
                case 6:
                    eventBusFragment = new SongListFragment();
                    break;
                case 7:
                    eventBusFragment = new AlbumFragment();
                    break;
                case 8:
                    eventBusFragment = new ComposerListFragment();
                    break;
                default:
                    eventBusFragment = null;
                    break;
            }
            return eventBusFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[getCategoryOf(tabIds[position])];
        }
    }

    // The tens of a tab id give its category; a trailing 1 is dropped first.
    public static int getCategoryOf(int tabId) {
        int category = 0;
        try {
            // Example: id 31 becomes 30, and 30 / 10 gives category 3, the folder tab.
            if (tabId % 10 == 1) {
                tabId--;
            }
            category = tabId / 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return category;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int[] savedIds = MyApplication.getSavedIndices();
        // Only the saved tab ids ending in 1 are shown.
        int count = 0;
        // Two passes: the first counts matches so the array is sized exactly, the second copies
        // them in saved order. For example, saved ids {11, 20, 31} give {11, 31}.
        for (int tabId : savedIds) {
            if (tabId % 10 == 1) {
                count++;
            }
        }
        int[] shownIds = new int[count];
        int shown = 0;
        for (int tabId : savedIds) {
            if (tabId % 10 == 1) {
                shownIds[shown++] = tabId;
            }
        }
        this.tabIds = shownIds;
        // The child fragment manager is used because the pages are nested inside this fragment.
        this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.sak_libra, viewGroup, false);
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // The saved value is a pager position, not a tab id, so if the set of shown tabs changes
        // it can point at a different tab; it defaults to 0.
        viewPager.setCurrentItem(preferences.getInt("savedpos", 0));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (preferences != null) {
                    // apply writes in the background; the null check covers a selection event
                    // arriving before preferences are set.
                    preferences.edit().putInt("savedpos", position).apply();
                }
            }
        });
        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.tabViewLayoutId = R.layout.tab_indicator;
        tabLayout.tabViewTextViewId = android.R.id.text1;
        tabLayout.setViewPager(viewPager);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        // "thmclr" (theme colour) needs nothing here.
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
