/*
 * Tests MediaPlaybackService through the PlaybackServiceInterface binder it returns, with the fake
 * media player and media store from the host package. setUp reads the sample songs from the
 * installed media-store query and gives PlayerHost each path's play length, so the player knows
 * when a track ends. It also keeps each song's id by title. Each test starts the service with
 * start() or by binding. idle() then moves the main-looper clock forward, which drives track
 * completion and the sleep timer. The test instance is subscribed to the default EventBus, and
 * every String posted there lands in events.
 */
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
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.MediaStoreHost;
import host.PlayerHost;
import remote.playback.PlaybackServiceInterface;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    ServiceController<MediaPlaybackService> controller;
    MediaPlaybackService service;
    PlaybackServiceInterface binder;
    SharedPreferences prefs;
    final List<String> events = new ArrayList<>();
    /** The samples' ids: Morning Light (5 s), Blue Hour (4 s), Short Call, Iron Road, Last Stop. */
    long light, blue, call, road, stop;

    @Before
    public void setUp() {
        // The column order here fixes the indexes read below: 0 title, 1 _id, 2 _data (the path
        // PlayerHost is keyed by), 3 duration in milliseconds.
        Cursor c = MediaStoreHost.install().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "_id", "_data", "duration"}, null, null, null);
        Map<String, Long> ids = new HashMap<>();
        while (c.moveToNext()) {
            ids.put(c.getString(0), c.getLong(1));
            // the sleep timer runs for minutes: these two play 10 min
            boolean longer = c.getString(0).equals("Short Call") || c.getString(0).equals("Iron Road");
            // 600000 ms is the ten minutes; every other sample keeps the length from its duration
            // column.
            PlayerHost.addMedia(c.getString(2), longer ? 600000 : c.getInt(3));
        }
        c.close();
        // Unboxing a missing title throws NullPointerException here, so a renamed sample fails
        // every test in setUp.
        light = ids.get("Morning Light");
        blue = ids.get("Blue Hour");
        call = ids.get("Short Call");
        road = ids.get("Iron Road");
        stop = ids.get("Last Stop");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The default bus is process-wide, so tearDown must unregister, or earlier test instances
        // would keep collecting events.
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

    /**
     * create() runs only onCreate. The binder comes from calling onBind directly, not through
     * bindService. Each call builds a fresh service instance, which queueComesBackAfterARestart
     * relies on.
     */
    void start() {
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        service = controller.get();
        binder = PlaybackServiceInterface.PlaybackStub.asInterface(service.onBind(new Intent()));
    }

    /**
     * idleFor advances the paused main looper's clock and runs every message due by then. idle(0)
     * runs only what is already due, such as a broadcast or a service connection.
     */
    void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void queuePlaysMovesToNextPausesAndTakesSpeed() throws Exception {
        // An AIDL-style asInterface gives null for a null binder instead of throwing.
        assertNull(PlaybackServiceInterface.PlaybackStub.asInterface(null));
        controller = PlayerHost.startService();
        service = controller.get();
        final IBinder[] bound = new IBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        // The connection is delivered on the main looper, so bound[0] stays null until idle(0)
        // below. The one-slot array lets the anonymous class write the result.
        app.bindService(new Intent(app, MediaPlaybackService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder b) { bound[0] = b; }
            public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        idle(0);
        binder = PlaybackServiceInterface.PlaybackStub.asInterface(bound[0]);
        binder.openQueue(new long[]{light, blue, call}, 0);
        binder.play();
        assertTrue(binder.isPlaying());
        assertTrue(service.player.isPlaying());
        assertEquals(light, binder.getAudioId());
        assertEquals("Morning Light", binder.getTrackName());
        // duration() is in milliseconds and comes from the length registered for this path in
        // setUp.
        assertEquals(5076, binder.duration());

        binder.next();
        assertEquals(blue, binder.getAudioId());
        // Queue positions are zero-based, so the second item reads as 1.
        assertEquals(1, binder.getQueuePosition());
        assertTrue(service.player.isPlaying());

        binder.pause();
        assertFalse(binder.isPlaying());
        assertFalse(service.player.isPlaying());

        binder.setSpeed(1.5f);
        binder.setPitch(0.8f);
        assertEquals(1.5f, binder.getSpeed(), 0f);
        assertEquals(0.8f, binder.getPitch(), 0f);
    }

    @Test
    public void finishedTrackPlaysTheNextAndTheQueueEndStops() throws Exception {
        start();
        binder.openQueue(new long[]{light, blue}, 0);
        binder.play();
        // Six seconds passes the end of Morning Light (about 5 s), so completion opens Blue Hour
        // and keeps playing. The next six seconds pass Blue Hour's 4 s with nothing after it, so
        // playback stops while the current id stays on the last track.
        idle(6);
        assertEquals(blue, binder.getAudioId());
        assertTrue(service.player.isPlaying());
        idle(6);
        assertFalse(binder.isPlaying());
        assertEquals(blue, binder.getAudioId());
    }

    @Test
    public void queueTakesPlayNextAddRemoveAndMove() throws Exception {
        start();
        binder.openQueue(new long[]{light, blue, call}, 1);
        // The second argument acts as a mode, not an index. With Blue Hour current at position 1,
        // the expected array shows that 2 puts Iron Road right after it and 3 appends Last Stop at
        // the end.
        binder.enqueueAt(new long[]{road}, 2);
        binder.enqueueAt(new long[]{stop}, 3);
        assertArrayEquals(new long[]{light, blue, road, call, stop}, binder.getQueue());

        // Blue Hour moves from index 1 to 4, and the queue position follows the playing track to
        // 4.
        binder.moveQueueItem(1, 4);
        assertArrayEquals(new long[]{light, road, call, stop, blue}, binder.getQueue());
        assertEquals(4, binder.getQueuePosition());

        // The range is inclusive: indexes 0 and 1 go, and the count 2 is returned. The current
        // track moves back by two, from 4 to 2.
        assertEquals(2, binder.removeTracks(0, 1));
        assertArrayEquals(new long[]{call, stop, blue}, binder.getQueue());
        assertEquals(2, binder.getQueuePosition());
        assertEquals(blue, binder.getAudioId());

        // Removal by id also shifts the position when the removed item lies before the current
        // one, here from 2 to 1.
        binder.removeTracks(new long[]{stop});
        assertArrayEquals(new long[]{call, blue}, binder.getQueue());
        assertEquals(1, binder.getQueuePosition());

        // removing the current song opens the one that takes its place
        assertEquals(1, binder.removeTrack(blue));
        assertArrayEquals(new long[]{call}, binder.getQueue());
        assertEquals(call, binder.getAudioId());
    }

    @Test
    public void clearingTheWholeQueueStopsPlayback() throws Exception {
        start();
        binder.openQueue(new long[]{light, blue, call}, 1);
        binder.play();
        // Integer.MAX_VALUE as the last index covers the whole queue. The return value is the
        // number actually removed (3). An empty queue reports -1 as its audio id.
        assertEquals(3, binder.removeTracks(0, Integer.MAX_VALUE));
        assertEquals(0, binder.getQueue().length);
        assertFalse(binder.isPlaying());
        assertEquals(-1, binder.getAudioId());
    }

    @Test
    public void endedCastSessionPausesTheLocalPlayer() throws Exception {
        start();
        binder.openQueue(new long[]{light, blue}, 0);
        binder.play();
        // A null session and error code 0 are enough to exercise the listener's pause.
        new app.playback.callbacks.CastSessionListener(service).onSessionEnded(null, 0);
        assertFalse(binder.isPlaying());
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void castLoadResultStartsPlaybackOnlyOnSuccess() throws Exception {
        start();
        binder.openQueue(new long[]{call}, 0);
        // The loader has a no-argument constructor, so its service is set through the field before
        // use.
        MediaPlaybackService.CastMediaLoader loader = new MediaPlaybackService.CastMediaLoader();
        loader.service = service;
        // Status.isSuccess() holds only for codes of 0 or below, so 13 is a failed load. It must
        // leave castMediaLoaded false and playback stopped.
        new app.playback.callbacks.MediaLoadCallback(loader).onResult(castResult(13));
        assertFalse(service.castMediaLoaded);
        assertFalse(binder.isPlaying());
        new app.playback.callbacks.MediaLoadCallback(loader).onResult(castResult(0));
        assertTrue(service.castMediaLoaded);
        assertTrue(binder.isPlaying());
        assertTrue(events.contains("com.android.music.castupdateconnected"));
    }

    /**
     * Only getStatus matters to MediaLoadCallback here; the error and custom data are null.
     */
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
        binder.openQueue(new long[]{light, blue}, 0);
        binder.play();
        assertTrue(events.contains("com.android.music.queuechanged"));
        assertTrue(events.contains("com.android.music.metachanged_aby"));
        assertTrue(events.contains("com.android.music.playstatechanged_aby"));
        // Clearing first lets the pause check see exactly what pause posts, a single
        // playstatechanged event.
        events.clear();
        binder.pause();
        assertEquals(List.of("com.android.music.playstatechanged_aby"), events);
    }

    @Test
    public void sleepTimerStopsAfterItsMinutes() throws Exception {
        start();
        binder.openQueue(new long[]{call, road}, 0);
        binder.play();
        // The timer is set to 2 minutes by time, not by tracks. Both queued tracks run ten
        // minutes, so only the timer can stop playback. The checks at 119 s and 121 s bracket the
        // 120 s mark. When it fires, the timer also switches timeout_enabled back off.
        prefs.edit().putBoolean("timeout_enabled", true).putBoolean("timeout_based_track", false)
                .putInt("time_oute", 2).commit();
        idle(119);
        assertTrue(binder.isPlaying());
        idle(2);
        assertFalse(binder.isPlaying());
        assertFalse(service.player.isPlaying());
        assertFalse(prefs.getBoolean("timeout_enabled", true));
    }

    @Test
    public void sleepTimerStopsAfterItsTracks() throws Exception {
        // These prefs are written before start, unlike the timed case. A track-based limit of 1
        // stops playback when Morning Light ends, about 5 s in, instead of moving on to Blue Hour.
        prefs.edit().putBoolean("timeout_enabled", true).putBoolean("timeout_based_track", true)
                .putInt("time_oute", 1).commit();
        start();
        binder.openQueue(new long[]{light, blue}, 0);
        binder.play();
        idle(6);
        assertFalse(binder.isPlaying());
        assertEquals(light, binder.getAudioId());
    }

    @Test
    public void queueComesBackAfterARestart() throws Exception {
        start();
        binder.openQueue(new long[]{call, light, blue}, 2);
        // Destroying the first service and starting a second shows that the queue and position
        // persist across instances. Nothing is carried over in memory.
        controller.destroy();
        start();
        assertArrayEquals(new long[]{call, light, blue}, binder.getQueue());
        assertEquals(2, binder.getQueuePosition());
        assertEquals("Blue Hour", binder.getTrackName());
    }

    @Test
    public void storageEjectStopsAndMountReloads() throws Exception {
        start();
        binder.openQueue(new long[]{light, blue}, 0);
        binder.play();
        // The broadcast reaches the service's receiver only once the looper runs, hence idle(0)
        // after each send.
        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        idle(0);
        assertFalse(binder.isPlaying());
        assertFalse(service.storageMounted);

        events.clear();
        service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle(0);
        assertTrue(service.storageMounted);
        assertEquals(1, binder.getMountCount());
        assertArrayEquals(new long[]{light, blue}, binder.getQueue());
        assertTrue(events.contains("com.android.music.queuechanged"));
    }

    @Test
    public void equalizerPrefsComeBackOnTheSession() throws Exception {
        // Audio effects must be registered before start(), because the service reads the equalizer
        // prefs as it is created. preset_selected names another pref key, whose JSON gives the
        // band levels 300 and -200 for bands 0 and 1.
        PlayerHost.addAudioEffects();
        prefs.edit().putBoolean("eqkey", true).putString("preset_selected", "Mine")
                .putString("Mine", "{\"presetName\":\"Mine\",\"bandValues\":[300,-200,0,0,0]}")
                .commit();
        start();
        assertFalse(binder.isEqualizerMissing());
        assertTrue(binder.getBandCount() > 1);
        assertEquals(300, binder.getBandLevel(0));
        assertEquals(-200, binder.getBandLevel(1));
        assertTrue(service.effects.equalizer.getEnabled());

        binder.setBandLevel((short) 2, (short) 500);
        assertEquals(500, binder.getBandLevel(2));
        binder.setEffectsEnabled(false);
        assertFalse(service.effects.equalizer.getEnabled());
        // Once the effects are released, the binder reports the equalizer as missing.
        binder.releaseEffects();
        assertTrue(binder.isEqualizerMissing());
    }
}
