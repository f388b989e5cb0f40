package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.music.mediastore.MusicUtils;
import app.ui.details.TimerDialogFragment;
import app.ui.details.TrackListFragment;
import app.ui.playlists.PlaylistActivity;
import app.ui.tabs.LibraryTabsFragment;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_queue;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_search;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.EqualizerActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.sakalam.PrefsFragment;

/** The launcher: the library tabs, the details of one bucket, and the menu to the other screens. */
public class MainActivity extends AppCompatActivity implements ServiceConnection {

    private MusicUtils.ServiceToken serviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // the dark gradient of the app's other screens: black to the theme colour
        int color = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_primarycolor),
                getResources().getColor(R.color.colortheme));
        findViewById(R.id.root_container).setBackground(
                new GradientDrawable(GradientDrawable.Orientation.BR_TL, new int[]{Color.BLACK, color}));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new LibraryTabsFragment()).commit();
        }
        // plays and queue actions from the tabs go through the service
        serviceToken = MusicUtils.bindToService(this, this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        MusicUtils.unbindFromService(serviceToken);
        super.onDestroy();
    }

    /**
     * "reconnect_ser": MusicUtils.playSongs found no service bound, bind it again.
     * "tbordrchnge": the tab order dialog saved a new order, the library takes it at once (under
     * the settings screen that is still open over it).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        if ("reconnect_ser".equals(event)) {
            MusicUtils.unbindFromService(serviceToken);
            serviceToken = MusicUtils.bindToService(this, this);
        } else if ("tbordrchnge".equals(event)) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new LibraryTabsFragment()).commitNow();
            android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.container);
            if (settings != null && settings.getView() != null) settings.getView().bringToFront();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /** Shows the tracks of one artist, album, genre or year (TrackListFragment's types). */
    public void openDetails(String bucketName, int type) {
        TrackListFragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        args.putString("bucketname", bucketName);
        args.putInt("type", type);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            startActivity(new Intent(this, Activity_search.class));
        } else if (id == R.id.menu_queue) {
            startActivity(new Intent(this, Activity_queue.class));
        } else if (id == R.id.menu_playlists) {
            startActivity(new Intent(this, PlaylistActivity.class));
        } else if (id == R.id.menu_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if (id == R.id.menu_timer) {
            new TimerDialogFragment().show(getSupportFragmentManager(), "timer");
        } else if (id == R.id.menu_settings) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new PrefsFragment()).addToBackStack(null).commit();
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
