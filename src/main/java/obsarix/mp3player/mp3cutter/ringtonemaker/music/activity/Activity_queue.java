/*
 * Shows the playback queue once the music service is bound. onCreate binds through MusicUtils and
 * themes the screen, and onServiceConnected then places a new QueueFragment in container_body. The
 * token kept from binding is released in onDestroy, and losing the connection closes the screen.
 * Ads load on creation and again on each configuration change.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.music.mediastore.MusicUtils;
import app.ui.details.QueueFragment;

import app.util.MediaUtils;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AdActivity;

public class Activity_queue
  extends AdActivity
  implements ServiceConnection
{
  /**
   * Token returned by bindToService; when it is null, onDestroy skips unbinding.
   */
  public MusicUtils.ServiceToken serviceToken;
  
  public Activity_queue() {}
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    adHelper.loadAds(false, true, true);
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    PreferenceManager.getDefaultSharedPreferences(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.page_musicqueue);
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setElevation(0.0F);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    // The queue fragment is added only after the service connects, so the body stays empty until
    // then.
    this.serviceToken = MusicUtils.bindToService(this, this);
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
      // Theming uses the stored primary colour or the colortheme fallback, and errors here are
      // only logged so ads still load.
      MediaUtils.applyStatusBarColor(this, MediaUtils.darkenColor(primaryColor, 0.2D));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    adHelper.loadAds(false, true, true);
  }
  
  public void onDestroy()
  {
    if (serviceToken != null) {
      MusicUtils.unbindFromService(serviceToken);
    }
    super.onDestroy();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    // Up still passes to super after finish is requested.
    return super.onOptionsItemSelected(item);
  }
  
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    try
    {
      // replace swaps out whatever fills container_body, so a repeated connection installs a fresh
      // QueueFragment instead of stacking a second one.
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      QueueFragment queueFragment = new QueueFragment();
      transaction.replace(R.id.container_body, queueFragment);
      transaction.commit();
      return;
    }
    catch (Exception exception)
    {
      // commit throws if the activity state is already saved; this is only logged, and the body
      // keeps its previous content.
      exception.printStackTrace();
    }
  }
  
  public void onServiceDisconnected(ComponentName name)
  {
    // A lost service connection ends the screen rather than leaving the queue shown without its
    // service.
    finish();
  }
}
