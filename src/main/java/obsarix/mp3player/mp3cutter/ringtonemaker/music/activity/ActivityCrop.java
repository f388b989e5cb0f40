/*
 * Hosts a crop screen inside the ad-supported base activity. On creation it sets the title,
 * installs the toolbar as the action bar, themes the screen and loads ads. Ads load again on each
 * configuration change. The theme uses the colour stored under the key_primarycolor preference, or
 * the colortheme resource if none is stored. That colour drives a black-to-colour gradient
 * background and a status bar darkened by 0.2. Both the Up arrow and the save action close the
 * screen.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import app.util.MediaUtils;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AdActivity;

public class ActivityCrop
  extends AdActivity
{
  public ActivityCrop() {}
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Ads are requested again with the same flags as in onCreate whenever the configuration
    // changes while the activity stays alive.
    adHelper.loadAds(false, true, true);
  }
  
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    PreferenceManager.getDefaultSharedPreferences(this);
    setTitle(getString(R.string.crop));
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setElevation(0.0F);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    Uri uri = getIntent().getParcelableExtra("https://uri");
    // Theming errors are only logged, so a failure leaves the default look and onCreate still goes
    // on to load ads.
    try
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      int primaryColor = getResources().getColor(R.color.colortheme);
      primaryColor = preferences.getInt(getString(R.string.key_primarycolor), primaryColor);
      ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
      getSupportActionBar().setBackgroundDrawable(drawable);
      getSupportActionBar().setElevation(0.0F);
      GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BR_TL, new int[] { Color.BLACK, primaryColor });
      findViewById(R.id.root_container).setBackground(gradient);
      MediaUtils.applyStatusBarColor(this, MediaUtils.darkenColor(primaryColor, 0.2D));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    adHelper.loadAds(false, true, true);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.page_tagedit, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.action_save) {
      finish();
    }
    // Both handled items still fall through to super after finish has been requested, so the base
    // class sees every selection.
    return super.onOptionsItemSelected(item);
  }
}
