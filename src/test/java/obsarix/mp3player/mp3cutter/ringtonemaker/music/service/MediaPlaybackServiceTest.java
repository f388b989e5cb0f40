package obsarix.mp3player.mp3cutter.ringtonemaker.music.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Status;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.PlayerHost;
import remote.playback.PlaybackServiceInterface;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    ServiceController<MediaPlaybackService> controller;
    MediaPlaybackService service;
    PlaybackServiceInterface binder;
    SharedPreferences prefs;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        PlayerHost.SongProvider songs = PlayerHost.registerSongs();
        PlayerHost.addSong(songs, 1, "one", 60000);
        PlayerHost.addSong(songs, 2, "two", 60000);
        PlayerHost.addSong(songs, 3, "three", 600000);
        PlayerHost.addSong(songs, 4, "four", 600000);
        PlayerHost.addSong(songs, 5, "five", 600000);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    void start() {
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        service = controller.get();
        binder = PlaybackServiceInterface.PlaybackStub.asInterface(service.onBind(new Intent()));
    }

    void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void queuePlaysMovesToNextPausesAndTakesSpeed() throws Exception {
        assertNull(PlaybackServiceInterface.PlaybackStub.asInterface(null));
        controller = PlayerHost.startService();
        service = controller.get();
        final IBinder[] bound = new IBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, MediaPlaybackService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder b) { bound[0] = b; }
            public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        idle(0);
        binder = PlaybackServiceInterface.PlaybackStub.asInterface(bound[0]);
        binder.openQueue(new long[]{1, 2, 3}, 0);
        binder.play();
        assertTrue(binder.isLooping());
        assertTrue(service.player.isPlaying());
        assertEquals(1, binder.getDuration());
        assertEquals("one", binder.getTrackName());
        assertEquals(60000, binder.duration());

        binder.next();
        assertEquals(2, binder.getAudioId());
        assertEquals(1, binder.getSongCount());
        assertTrue(service.player.isPlaying());

        binder.pause();
        assertFalse(binder.isLooping());
        assertFalse(service.player.isPlaying());

        binder.setVolume(1.5f);
        binder.setSpeed(0.8f);
        assertEquals(1.5f, binder.getVolume(), 0f);
        assertEquals(0.8f, binder.getSpeed(), 0f);
    }

    @Test
    public void finishedTrackPlaysTheNextAndTheQueueEndStops() throws Exception {
        start();
        binder.openQueue(new long[]{1, 2}, 0);
        binder.play();
        idle(61);
        assertEquals(2, binder.getAudioId());
        assertTrue(service.player.isPlaying());
        idle(61);
        assertFalse(binder.isLooping());
        assertEquals(2, binder.getAudioId());
    }

    @Test
    public void queueTakesPlayNextAddRemoveAndMove() throws Exception {
        start();
        binder.openQueue(new long[]{1, 2, 3}, 1);
        binder.enqueueAt(new long[]{4}, 2);
        binder.enqueueAt(new long[]{5}, 3);
        assertArrayEquals(new long[]{1, 2, 4, 3, 5}, binder.getQueue());

        binder.moveQueueItem(1, 4);
        assertArrayEquals(new long[]{1, 4, 3, 5, 2}, binder.getQueue());
        assertEquals(4, binder.getSongCount());

        assertEquals(2, binder.removeTracks(0, 1));
        assertArrayEquals(new long[]{3, 5, 2}, binder.getQueue());
        assertEquals(2, binder.getSongCount());
        assertEquals(2, binder.getAudioId());

        binder.enqueueTracks(new long[]{5});
        assertArrayEquals(new long[]{3, 2}, binder.getQueue());
        assertEquals(1, binder.getSongCount());

        // removing the current song opens the one that takes its place
        assertEquals(1, binder.removeTrack(2));
        assertArrayEquals(new long[]{3}, binder.getQueue());
        assertEquals(3, binder.getAudioId());
    }

    @Test
    public void clearingTheWholeQueueStopsPlayback() throws Exception {
        start();
        binder.openQueue(new long[]{1, 2, 3}, 1);
        binder.play();
        assertEquals(3, binder.removeTracks(0, Integer.MAX_VALUE));
        assertEquals(0, binder.getQueue().length);
        assertFalse(binder.isLooping());
        assertEquals(-1, binder.getAudioId());
    }

    @Test
    public void endedCastSessionPausesTheLocalPlayer() throws Exception {
        start();
        binder.openQueue(new long[]{1, 2}, 0);
        binder.play();
        new app.playback.callbacks.CastSessionListener(service).onSessionEnded(null, 0);
        assertFalse(binder.isLooping());
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void castLoadResultStartsPlaybackOnlyOnSuccess() throws Exception {
        start();
        binder.openQueue(new long[]{3}, 0);
        MediaPlaybackService.CastMediaLoader loader = new MediaPlaybackService.CastMediaLoader();
        loader.service = service;
        new app.playback.callbacks.MediaLoadCallback(loader).onResult(castResult(13));
        assertFalse(service.castMediaLoaded);
        assertFalse(binder.isLooping());
        new app.playback.callbacks.MediaLoadCallback(loader).onResult(castResult(0));
        assertTrue(service.castMediaLoaded);
        assertTrue(binder.isLooping());
        assertTrue(events.contains("com.android.music.castupdateconnected"));
    }

    static RemoteMediaClient.MediaChannelResult castResult(final int code) {
        return new RemoteMediaClient.MediaChannelResult() {
            public Status getStatus() { return new Status(code); }
            public MediaError getMediaError() { return null; }
            public JSONObject getCustomData() { return null; }
        };
    }

    @Test
    public void changesArriveAsEvents() throws Exception {
        start();
        binder.openQueue(new long[]{1, 2}, 0);
        binder.play();
        assertTrue(events.contains("com.android.music.queuechanged"));
        assertTrue(events.contains("com.android.music.metachanged_aby"));
        assertTrue(events.contains("com.android.music.playstatechanged_aby"));
        events.clear();
        binder.pause();
        assertEquals(List.of("com.android.music.playstatechanged_aby"), events);
    }

    @Test
    public void sleepTimerStopsAfterItsMinutes() throws Exception {
        start();
        binder.openQueue(new long[]{3, 4}, 0);
        binder.play();
        prefs.edit().putBoolean("timeout_enabled", true).putBoolean("timeout_based_track", false)
                .putInt("time_oute", 2).commit();
        idle(119);
        assertTrue(binder.isLooping());
        idle(2);
        assertFalse(binder.isLooping());
        assertFalse(service.player.isPlaying());
        assertFalse(prefs.getBoolean("timeout_enabled", true));
    }

    @Test
    public void sleepTimerStopsAfterItsTracks() throws Exception {
        prefs.edit().putBoolean("timeout_enabled", true).putBoolean("timeout_based_track", true)
                .putInt("time_oute", 1).commit();
        start();
        binder.openQueue(new long[]{1, 2}, 0);
        binder.play();
        idle(61);
        assertFalse(binder.isLooping());
        assertEquals(1, binder.getAudioId());
    }

    @Test
    public void queueComesBackAfterARestart() throws Exception {
        start();
        binder.openQueue(new long[]{3, 1, 2}, 2);
        controller.destroy();
        start();
        assertArrayEquals(new long[]{3, 1, 2}, binder.getQueue());
        assertEquals(2, binder.getSongCount());
        assertEquals("two", binder.getTrackName());
    }

    @Test
    public void storageEjectStopsAndMountReloads() throws Exception {
        start();
        binder.openQueue(new long[]{1, 2}, 0);
        binder.play();
        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        idle(0);
        assertFalse(binder.isLooping());
        assertFalse(service.storageMounted);

        events.clear();
        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle(0);
        assertTrue(service.storageMounted);
        assertEquals(1, binder.getErrorCode());
        assertArrayEquals(new long[]{1, 2}, binder.getQueue());
        assertTrue(events.contains("com.android.music.queuechanged"));
    }

    @Test
    public void equalizerPrefsComeBackOnTheSession() throws Exception {
        PlayerHost.addAudioEffects();
        prefs.edit().putBoolean("eqkey", true).putString("preset_selected", "Mine")
                .putString("Mine", "{\"presetName\":\"Mine\",\"bandValues\":[300,-200,0,0,0]}")
                .commit();
        start();
        assertFalse(binder.isPlaying());
        assertTrue(binder.getIndex() > 1);
        assertEquals(300, binder.getAdjacentIndex(0));
        assertEquals(-200, binder.getAdjacentIndex(1));
        assertTrue(service.effects.equalizer.getEnabled());

        binder.setLoopRange((short) 2, (short) 500);
        assertEquals(500, binder.getAdjacentIndex(2));
        binder.setAutoplay(false);
        assertFalse(service.effects.equalizer.getEnabled());
        binder.toggleMute();
        assertTrue(binder.isPlaying());
    }
}
