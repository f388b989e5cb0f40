/*
 * Shows an about screen with two swipeable pages: an about view and a WebView filled from the
 * bundled license.html asset, under tabs titled from string resources. onCreate builds everything
 * in one pass. It sets up the toolbar, loads the licence text, and adds click handlers on the
 * developer credit and the logo. It then attaches the pager with its adapter and tab strip, and
 * last applies a background gradient and status bar colour taken from the saved primary colour.
 * The inner AboutPagerAdapter serves these two existing views instead of inflating new ones.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.MediaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.customViews.SlidingTabLayout;

public class AboutActivity extends AppCompatActivity {

	public View backgroundView;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.about);
        // Toolbar setup is wrapped so that a failure there is printed and the rest of the screen
        // still builds.
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // about_main and webview come from the layout and later become the two pager pages, in
        // that order.
        View about_main = findViewById(R.id.about_main);
		WebView webview = findViewById(R.id.webview);

        // read the bundled licence page; empty on read failure
        String license;
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = getAssets().open("license.html");
            reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
            StringBuilder builder = new StringBuilder();
            // Lines are joined with '\n' between them and no trailing newline, so a file with
            // lines "a" and "b" becomes "a\nb"; an empty file gives an empty string.
            String line = reader.readLine();
            if (line != null) {
                builder.append(line);
                for (line = reader.readLine(); line != null; line = reader.readLine()) {
                    builder.append('\n');
                    builder.append(line);
                }
            }
            license = builder.toString();
        } catch (IOException e) {
            license = "";
        } finally {
            // Runs whether or not reading succeeded, including when open failed and stream is
            // still null.
            MediaUtils.closeQuietly(stream);
            MediaUtils.closeQuietly(reader);
        }
		webview.loadData(license, "text/html", "UTF8");

		backgroundView = findViewById(R.id.main_bg);

		TextView compiled = findViewById(R.id.main_compiled);
        compiled.setTextColor(Color.parseColor("#00f0ff"));
        compiled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getPackageInfo throws when the named package is not installed, so the catch
                // opens the web address instead; a failure of the first startActivity also lands
                // there.
                try {
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.developer")));
                }
            }
        });
		// The credit text comes from a string resource parsed as HTML.
		compiled.setText(Html.fromHtml(getString(R.string.programmer_name)));

        final ImageView logo = findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a fresh set that turns the logo one full turn about its own
                // centre, slowing toward the end.
                AnimationSet spinLogo = new AnimationSet(true);

                RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                spin.setDuration(800); // 1 sec = 1000ms
                spin.setInterpolator(new DecelerateInterpolator());
                spinLogo.addAnimation(spin);
                logo.startAnimation(spinLogo);
            }
        });

        List<View> pages = Arrays.asList(about_main,webview);
        String[] titles = new String[]{getString(R.string.about), getString(R.string.license)};

        ViewPager pager = findViewById(R.id.pager);
        // With two pages and a limit of one, each page is always next to the current one, so the
        // pager keeps both attached and never destroys either while paging.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new AboutPagerAdapter(pages, titles));

		SlidingTabLayout mTabLayout;
		mTabLayout = findViewById(R.id.sliding_tabs);
        mTabLayout.tabViewLayoutId = R.layout.tab_indicator;
        mTabLayout.tabViewTextViewId = android.R.id.text1;
        mTabLayout.setViewPager(pager);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the theme colour resource when no primary colour has been saved.
		final int color = prefs.getInt(AboutActivity.this.getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
		ColorDrawable myColorDrawable = new ColorDrawable(Color.TRANSPARENT);		
		getSupportActionBar().setBackgroundDrawable(myColorDrawable );	
        getSupportActionBar().setElevation(0);
		// BR_TL runs from black at the bottom-right corner to the primary colour at the top-left.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BR_TL,
				new int[]{Color.BLACK, color});

		// The status bar gets the primary colour passed through darkenColor with a factor of 0.2.
		MediaUtils.applyStatusBarColor(this,MediaUtils.darkenColor(color, 0.2));
		backgroundView.setBackground(gradient);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Home finishes the activity and still hands the item on to the superclass.
		if (id == android.R.id.home) {
            AboutActivity.this.finish();	
			return super.onOptionsItemSelected(item);
		} 
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onResume() {
		super.onResume();
			
	}

    /**
     * Pager adapter over a list of prebuilt views and a parallel array of titles; the key object
     * it returns for each page is the view itself.
     */
    public class AboutPagerAdapter extends PagerAdapter {
        public List<View> pages;
        public String[] titles;

        public AboutPagerAdapter(List<View> pages, String[] titles){
            this.pages = pages;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return (pages == null) ? 0 : pages.size();
        }

        /**
         * Ignores a null observer instead of passing it on to the superclass.
         */
        @Override public void unregisterDataSetObserver (DataSetObserver observer){
            if (observer != null)
                super.unregisterDataSetObserver(observer);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page view from the pager's container.
            container.removeView((View)object);
            pages.remove(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            // The pages are laid out inside the pager (about.xml): added only when detached.
            if (view.getParent() == null) container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // An identity check is enough because instantiateItem returns the page view as its
            // key.
            return view == o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions get an empty title instead of an exception.
            if (position < 0 || position >= titles.length)
                return "";
            return titles[position];
        }
    }


}
