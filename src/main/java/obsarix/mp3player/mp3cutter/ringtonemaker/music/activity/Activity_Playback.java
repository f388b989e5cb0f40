/*
 * Shows the track the bound playback service is on and sends play, pause, next, previous and seek
 * requests to it over the binder. Binding starts at the end of onCreate. Once onServiceConnected
 * stores the interface, updateTrackInfo fills in the title, artist, art, button text and seek bar.
 * It runs again after each click and on each EventBus string from the service. While the screen is
 * resumed, a handler loop moves the seek bar every 500 ms, and two flags block repeat clicks and
 * seeks until runnables posted 250 ms later clear them. The menu opens a speed dialog and a theme
 * colour picker.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.audio.tasks.PlaybackFlagClearer;
import app.audio.tasks.PlaybackFlagResetter;
import app.audio.tasks.PromoConfigListener;
import app.audio.tasks.ThemeColorListener;
import app.cast.CastManager;
import app.rate.AppRater;
import app.ui.dialog.PlaybackSpeedDialog;
import colorpicker.ColorPickerDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import imageloader.AlbumArtLoader;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import remote.playback.PlaybackServiceInterface;

import java.util.Collections;

/** The now playing screen: the current song of the service, its controls and a seek bar. */
public class Activity_Playback extends AppCompatActivity implements ServiceConnection, View.OnClickListener {

    /** Set while a control's click is handled; cleared shortly after (PlaybackFlagClearer). */
    public boolean clickPending;
    /** Set while a seek is handled; cleared shortly after unless finishing (PlaybackFlagResetter). */
    public boolean actionPending;
    /**
     * The default prefs. They are read for the theme colour and handed to the album art loader.
     */
    public SharedPreferences preferences;
    /**
     * Null until onServiceConnected and again after a disconnect. Every use below checks for null
     * first.
     */
    public PlaybackServiceInterface playbackService;

    /**
     * Returned by bindToService and handed back in onDestroy to unbind.
     */
    private MusicUtils.ServiceToken serviceToken;
    /**
     * Created on the UI thread, so the progress loop and the flag clearers all run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private TextView titleView, artistView;
    private ImageView artView;
    private Button playButton;
    private SeekBar seekBar;
    private CastManager castManager;

    /** The theme colours offered by the colour picker. */
    private static final int[] THEME_COLORS = {Color.parseColor("#3F51B5"), Color.parseColor("#C51162"),
            Color.parseColor("#00897B"), Color.parseColor("#E65100"), Color.parseColor("#6A1B9A"),
            Color.parseColor("#1565C0"), Color.parseColor("#2E7D32"), Color.parseColor("#424242")};

    /**
     * Gives the cast manager's mini controller callback a reference to this activity through
     * outer.
     */
    public class CastCallback implements CastManager.MiniControllerCallback {
        public Activity_Playback outer = Activity_Playback.this;
    }

    public class RateCallback implements app.rate.RateDialogCallback {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_playback);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        titleView = findViewById(R.id.pb_title);
        artistView = findViewById(R.id.pb_artist);
        artView = findViewById(R.id.pb_art);
        playButton = findViewById(R.id.pb_play);
        seekBar = findViewById(R.id.pb_seek);
        playButton.setOnClickListener(this);
        findViewById(R.id.pb_next).setOnClickListener(this);
        findViewById(R.id.pb_prev).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek. setProgress from the refresh loop also fires this
                // listener, but with fromUser false, so it never turns into a seek.
                if (!fromUser || playbackService == null || actionPending) return;
                // Drops further drag updates until PlaybackFlagResetter runs 250 ms later, so a
                // long drag sends roughly one seek per quarter second.
                actionPending = true;
                try {
                    // progress uses the units of the max that updateTrackInfo set from duration(),
                    // so it can go to seek unchanged.
                    playbackService.seek(progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(new PlaybackFlagResetter(Activity_Playback.this), 250);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        castManager = CastManager.create(this);
        castManager.setCallback(new CastCallback());
        castManager.showMiniController();
        applyThemeColor();
        // nothing is served: the rate rule's minimum keeps the readers' default
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(Collections.<String, Object>singletonMap("min_rate", 1L));
        // The completion listener is tied to this activity, so its result is handled in the
        // context of this screen.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new PromoConfigListener(this, remoteConfig));
        AppRater rater = AppRater.getInstance(this);
        // Counts this launch before asking whether the rate dialog is due.
        rater.onAppLaunched();
        rater.showDialogIfMeetsConditions(this, new RateCallback());
        // Paired with unregister in onDestroy. onEvent receives posts on the main thread.
        EventBus.getDefault().register(this);
        // Binding is asynchronous, so the screen shows no track info until onServiceConnected
        // runs.
        serviceToken = MusicUtils.bindToService(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pb_menu, menu);
        // Adds the cast button to the menu just inflated.
        castManager.inflateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pb_speed) {
            new PlaybackSpeedDialog().show(getSupportFragmentManager(), "speed");
            return true;
        } else if (item.getItemId() == R.id.pb_theme) {
            // The picker offers THEME_COLORS. A later "thmclr" event makes onEvent read the stored
            // colour again.
            new ColorPickerDialog(this, R.string.theme_color, THEME_COLORS, new ThemeColorListener(this)).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyThemeColor() {
        // Falls back to the app's theme colour when no colour is saved under the key.
        int color = preferences.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
        // Without an action bar nothing is painted, and the call does not fail.
        if (getSupportActionBar() != null) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    /** While the screen is shown, the seek bar follows the service's position. */
    private final Runnable progressRefresh = new Runnable() {
        @Override
        public void run() {
            // Until binding completes, the loop just waits for the next tick.
            if (playbackService != null) {
                try {
                    seekBar.setProgress((int) playbackService.position());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Re-posts itself every 500 ms. onPause removes it, and onResume restarts it with an
            // immediate post.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(progressRefresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(progressRefresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops pending flag clearers and refresh ticks, so none of them runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        MusicUtils.unbindFromService(serviceToken);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Turns the raw binder into the service interface. The screen is then filled at once
        // instead of waiting for an event.
        playbackService = PlaybackServiceInterface.PlaybackStub.asInterface(service);
        updateTrackInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playbackService = null;
    }

    @Override
    public void onClick(View v) {
        // A click while clickPending is still set, within 250 ms of the last one, is ignored.
        if (playbackService == null || clickPending) return;
        clickPending = true;
        try {
            int id = v.getId();
            if (id == R.id.pb_play) {
                // One button toggles, and the service's state decides the action, not the button's
                // text.
                if (playbackService.isPlaying()) playbackService.pause();
                else playbackService.play();
            } else if (id == R.id.pb_next) {
                playbackService.next();
            } else if (id == R.id.pb_prev) {
                playbackService.prev();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The clear is posted even when the call threw, so the buttons never stay locked.
        handler.postDelayed(new PlaybackFlagClearer(this), 250);
        // Refreshes right away. The service's own change event triggers another refresh shortly
        // after.
        updateTrackInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // The service's META_CHANGED, QUEUE_CHANGED and PLAYSTATE_CHANGED strings all start with
        // this prefix, so any of them refreshes the screen.
        if (event.startsWith("com.android.music.")) updateTrackInfo();
        else if (event.equals("thmclr")) applyThemeColor();
    }

    private void updateTrackInfo() {
        if (playbackService == null) return;
        try {
            long audioId = playbackService.getAudioId();
            // The button text and seek bar come from the service before the MediaStore lookup, so
            // they update even when the track has no row.
            playButton.setText(playbackService.isPlaying() ? R.string.pb_pause : R.string.pb_play);
            // Duration and position are millisecond longs, narrowed to int for the SeekBar.
            seekBar.setMax((int) playbackService.duration());
            seekBar.setProgress((int) playbackService.position());
            // Title, artist and album id come from the MediaStore row for the service's audio id,
            // not from the service's name getters.
            Cursor c = getContentResolver().query(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                    new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID},
                    null, null, null);
            // A null cursor has nothing to close, so the method returns here.
            if (c == null) return;
            if (c.moveToFirst()) {
                titleView.setText(c.getString(0));
                artistView.setText(c.getString(1));
                // the art the tag editor saved for the album comes first
                AlbumArtLoader.getInstance().displayAlbumArt(preferences, c.getLong(2),
                        "content://media/external/audio/albumart/" + c.getLong(2), artView, ActivityHelper.albumArtOptions);
            }
            // Closed whether or not a row was found.
            c.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
