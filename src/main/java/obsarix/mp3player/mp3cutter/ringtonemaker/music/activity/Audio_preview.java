/*
 * Previews one audio URI from the launching intent with a private MediaPlayer. It offers four
 * track actions that stay disabled until the URI is matched to a MediaStore row. onCreate wires
 * the buttons, binds the app's playback service and starts an asynchronous query through
 * PreviewQueryHandler. The helper classes read and write the public fields from there.
 * startPlayback always releases the previous player before building a new one, and onDestroy
 * releases the player and unbinds.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.tasks.AccessAudioClickListener;
import app.audio.tasks.PreviewActionClickListener;
import app.audio.tasks.PreviewQueryHandler;
import app.audio.tasks.PreviewTrackClickListener;
import app.audio.tasks.SetRingtoneClickListener;
import app.music.mediastore.MusicUtils;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import remote.playback.PlaybackServiceInterface;

/**
 * Plays one audio URI (ACTION_VIEW) with its own player and offers the track's actions once the
 * track is found in the MediaStore (PreviewQueryHandler sets trackId and enables them).
 */
public class Audio_preview extends AppCompatActivity {

    // Read by PreviewQueryHandler; nothing sets it.
    public static int state;

    /**
     * Stays -1 until the query finds the track's MediaStore id.
     */
    public long trackId = -1;
    public SharedPreferences preferences;
    public ImageView albumArtView;
    public TextView titleView;
    public PlaybackServiceInterface playerService;
    /**
     * Null when nothing plays. Each startPlayback call creates a fresh instance.
     */
    public MediaPlayer player;
    public Uri dataUri;
    public MusicUtils.ServiceToken serviceToken;
    /**
     * Kept in one array so that enableActions can switch all four together. Listeners are attached
     * by index.
     */
    public View[] actionViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataUri = getIntent().getData();
        // Launched without data there is nothing to preview, so the screen closes before any
        // layout is set.
        if (dataUri == null) {
            finish();
            return;
        }
        setContentView(R.layout.page_audio_preview);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        albumArtView = findViewById(R.id.img_album);
        titleView = findViewById(R.id.txt_title);
        actionViews = new View[]{findViewById(R.id.btn_delete), findViewById(R.id.btn_share),
                findViewById(R.id.btn_ringtone), findViewById(R.id.btn_play_full)};
        actionViews[0].setOnClickListener(new AccessAudioClickListener(this));
        actionViews[1].setOnClickListener(new PreviewTrackClickListener(this));
        actionViews[2].setOnClickListener(new PreviewActionClickListener(this));
        actionViews[3].setOnClickListener(new SetRingtoneClickListener(this));
        // Disabled until the query result arrives.
        enableActions(false);
        startPlayerService();

        // The actions need the track's MediaStore id. A file or another provider's URI (the
        // trimmed list's FileProvider) has none: the track is looked up by its path or file name.
        Uri queryUri = dataUri;
        String selection = null;
        String[] args = null;
        if ("file".equals(dataUri.getScheme())) {
            queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Audio.Media.DATA + "=?";
            args = new String[]{dataUri.getPath()};
            titleView.setText(dataUri.getLastPathSegment());
        } else if (!MediaStore.AUTHORITY.equals(dataUri.getAuthority())) {
            String name = displayName();
            // Without a display name, the foreign URI itself is queried as it is.
            if (name != null) {
                queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
                args = new String[]{name};
                titleView.setText(name);
            }
        }
        // The query runs through startQuery, so the title set above can show before the handler
        // fills in the rest.
        new PreviewQueryHandler(this, getContentResolver()).startQuery(0, null, queryUri, null, selection, args, null);
    }

    public String displayName() {
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = getContentResolver().query(dataUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void enableActions(boolean enabled) {
        for (View view : actionViews) {
            view.setEnabled(enabled);
        }
    }

    // Binds the app's playback service, which "play in player" hands the track to.
    public void startPlayerService() {
        serviceToken = MusicUtils.bindToService(this, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Takes the interface from MusicUtils.musicService rather than converting the
                // binder argument.
                playerService = MusicUtils.musicService;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerService = null;
            }
        });
    }

    public void startPlayback() {
        // Releases any earlier player first, so repeated presses never leave two players sounding.
        stopPlayback();
        try {
            player = new MediaPlayer();
            player.setDataSource(this, dataUri);
            // prepareAsync returns at once, and start runs in the prepared callback.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        if (player != null) {
            // Nulling the field after release lets stopPlayback be called any number of times.
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the preview before unbinding from the service.
        stopPlayback();
        MusicUtils.unbindFromService(serviceToken);
        super.onDestroy();
    }
}
