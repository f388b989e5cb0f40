/*
 * Shows the music library as swipeable tabs: a ViewPager backed by LibraryPagerAdapter, with a
 * SlidingTabLayout showing the page titles. The adapter creates one fragment per title in title
 * order. getCurrentPagerFragment finds the page now showing through the tag FragmentPagerAdapter
 * gives the fragments it adds.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.customViews.SlidingTabLayout;

public class Fragment_library extends Fragment {
   private ViewPager viewPager;
   private SlidingTabLayout slidingTabs;

   /**
    * Returns null before onCreateView, when the current page's fragment has not been added yet, or
    * if the lookup throws. The tag follows FragmentPagerAdapter's default "android:switcher:<pager
    * id>:<position>" form. For example, the third tab is found as "android:switcher:" + R.id.pager
    * + ":2".
    */
   public Fragment getCurrentPagerFragment() {
      if(this.viewPager != null) {
         try {
            String tag = "android:switcher:" + R.id.pager + ":" + this.viewPager.getCurrentItem();
            return this.getChildFragmentManager().findFragmentByTag(tag);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fra_library, container, false);
      // Pages go through the child fragment manager, so the tab fragments live inside this
      // fragment and are the ones getCurrentPagerFragment searches.
      Fragment_library.LibraryPagerAdapter adapter = new Fragment_library.LibraryPagerAdapter(this.getChildFragmentManager());
      this.viewPager = (ViewPager)v.findViewById(R.id.pager);
      this.viewPager.setAdapter(adapter);
      this.slidingTabs = (SlidingTabLayout)v.findViewById(R.id.sliding_tabs);
      this.slidingTabs.tabViewLayoutId = R.layout.tab_indi; this.slidingTabs.tabViewTextViewId = android.R.id.text1;
      this.slidingTabs.setSelectedIndicatorColors(-1);
      this.slidingTabs.setViewPager(this.viewPager);
      return v;
   }

   private final class LibraryPagerAdapter extends FragmentPagerAdapter {
      /**
       * The titles set the page count, seven, and their order must match the cases in getItem.
       */
      private final String[] pageTitles;

      public LibraryPagerAdapter(FragmentManager fm) {
         super(fm);
         this.pageTitles = new String[]{Fragment_library.this.getResources().getString(R.string.songs), Fragment_library.this.getResources().getString(R.string.album), Fragment_library.this.getResources().getString(R.string.artist), Fragment_library.this.getResources().getString(R.string.recent), Fragment_library.this.getResources().getString(R.string.directory), Fragment_library.this.getResources().getString(R.string.genres), Fragment_library.this.getResources().getString(R.string.mini_tracks)};
      }

      public final int getCount() {
         return this.pageTitles.length;
      }

      /**
       * FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
       * Positions 0 to 6 map one-to-one to titles; anything else falls back to the album grid.
       */
      public final Fragment getItem(int position) {
         Fragment f = null;
         switch(position) {
         case 0:
            f = new Fragment_lib_songs_list();
            break;
         case 1:
            f = new Fragment_lib_album_grid();
            break;
         case 2:
            f = new Fragment_lib_artist_list();
            break;
         case 3:
            f = new Fragment_recent_songs();
            break;
         case 4:
            f = new Fragment_lib_folder_list();
            break;
         case 5:
            f = new Fragment_lib_genre_list();
            break;
         case 6:
            f = new Fragment_lib_mini_songs_list();
            break;
         default:
            f = new Fragment_lib_album_grid();
         }

         return f;
      }

      public final CharSequence getPageTitle(int position) {
         // Indexes pageTitles directly, so position must be between 0 and 6.
         return this.pageTitles[position];
      }
   }
}
