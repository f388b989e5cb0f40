/*
 * Drives the "open with" path for an audio file from start to end: an ACTION_VIEW intent opens
 * Audio_prev_flt, which checks the overlay setting and storage permissions, then starts fltser
 * with the file's uri and album id as extras and finishes. Each test builds the service from that
 * captured start intent, runs its start command by hand, and then idles the main looper so the
 * player's posted work completes. Every test relies on the song uri, its media and the storage
 * grant set up in setUp before it calls open().
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.List;

import host.MediaStoreHost;
import host.PlayerHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.PermissionActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.fltser;

/** "Open with": Audio_prev_flt asks for the overlay and storage, then fltser plays the file. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPreviewTest {

    /**
     * File uri of the sample song on external storage, set before each test; open() uses it, and
     * tests compare its string form and path with the service's extras.
     */
    Uri song;

    @Before
    public void setUp() {
        // Installed before anything queries it, because the activity looks up the album id in the
        // media store when it opens.
        MediaStoreHost.install();
        song = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Music/01_morning_light.mp3"));
        // Registers the song's uri with 5000 ms of media so the player can prepare it; the tests
        // expect that length shown as 0:05.
        PlayerHost.addMedia(song.toString(), 5000);
        // Storage is granted by default so open() goes straight to the overlay check; the storage
        // test denies it again to reach the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionActivity.STORAGE_PERMISSIONS);
    }

    Activity open() {
        return open(song);
    }

    Activity open(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
        return Robolectric.buildActivity(Audio_prev_flt.class, view).setup().get();
    }

    /** The service as the activity started it, with its start command run. */
    fltser startPlayer() {
        // The overlay must be allowed before open(); otherwise the activity asks for it in
        // settings and starts no service.
        ShadowSettings.setCanDrawOverlays(true);
        Intent start = shadowOf(open()).getNextStartedService();
        // The service is built from the exact intent the activity started, so its extras reach
        // onStartCommand, with flags 0 and start id 1.
        fltser service = Robolectric.buildService(fltser.class, start).create().startCommand(0, 1).get();
        // Preparation and playback are posted to the main looper, so nothing plays until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void openWithPlaysTheFileInTheFloatingPlayer() {
        // "open with" lists the app once: the floating preview
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW).setDataAndType(song, "audio/*"), 0);
        // Exactly one handler means no other activity claims audio views.
        assertEquals(1, handlers.size());
        assertEquals(Audio_prev_flt.class.getName(), handlers.get(0).activityInfo.name);
        ShadowSettings.setCanDrawOverlays(true);
        Activity screen = open();
        Intent start = shadowOf(screen).getNextStartedService();
        assertEquals(fltser.class.getName(), start.getComponent().getClassName());
        // The uri travels in the "uri" extra as its string form, unchanged from the intent data.
        assertEquals(song.toString(), start.getStringExtra("uri"));
        // the album id found for the file's path (its art in the player)
        try (Cursor c = screen.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"album_id"}, "_data=?", new String[]{song.getPath()}, null)) {
            c.moveToFirst();
            // The id extra is the album id as a decimal string, matched against the store's own
            // value for that _data path.
            assertEquals(String.valueOf(c.getLong(0)), start.getStringExtra("id"));
        }
        // The activity only hands the file to the service and closes itself, leaving the floating
        // player on screen.
        assertTrue(screen.isFinishing());

        fltser service = Robolectric.buildService(fltser.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.player.isPlaying());
        // 5000 ms formats as minutes and zero-padded seconds, so it shows as 0:05.
        assertEquals("0:05", service.totalTimeView.getText().toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aSecondSongWhileTheFirstPreparesIsPlayed() {
        ShadowSettings.setCanDrawOverlays(true);
        Uri second = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Music/02_blue_hour.mp3"));
        PlayerHost.addMedia(second.toString(), 7000);
        Intent start = shadowOf(open()).getNextStartedService();
        // create() is called without startCommand, so the shadow's state checks can be switched on
        // before the first start command runs.
        fltser service = Robolectric.buildService(fltser.class, start).create().get();
        // the player refuses calls in the wrong state, as a phone's does
        shadowOf(service.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.onStartCommand(start, 0, 1);
        // the user opens another file before the first one is prepared
        service.onStartCommand(new Intent(start).putExtra("uri", second.toString()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(service.player.isPlaying());
        // 0:07 comes from the second song's 7000 ms, which shows the player ended on the second
        // file and not the first.
        assertEquals("0:07", service.totalTimeView.getText().toString());
    }

    @Test
    public void releasingTheBarJustAfterASeekSeeksWhereItWasReleased() {
        fltser service = startPlayer();
        // One second lets preparation finish and playback move before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Paused so that the position changes only through seeks and not through playback.
        service.player.pause();
        service.onStartTrackingTouch(service.progressBar);
        service.onProgressChanged(service.progressBar, 200, true);
        // a quick drag: moved on and released 50 ms after that seek
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        service.onProgressChanged(service.progressBar, 800, true);
        service.onStopTrackingTouch(service.progressBar);
        shadowOf(Looper.getMainLooper()).idle();
        // The final position follows the release point, not the earlier 200: bar value 800 on the
        // 5000 ms song is expected at 4000 ms, four fifths of its length.
        assertEquals(4000, service.player.getCurrentPosition());
    }

    @Test
    public void playButtonTogglesThePlayer() {
        fltser service = startPlayer();
        // startPlayer leaves the player playing, so the first click pauses it and the second
        // resumes it.
        service.playButton.performClick();
        assertFalse(service.player.isPlaying());
        service.playButton.performClick();
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void droppedOnTheTrashItCloses() {
        fltser service = startPlayer();
        int[] trash = new int[2];
        // Screen coordinates of the trash view's top-left corner; the touch events below use raw
        // positions built from them.
        service.trashView.getLocationOnScreen(trash);
        // dragged from above the trash to 100 px below its top edge, inside its width
        float x = trash[0] + service.trashView.getWidth() / 2f, y = trash[1] + 100;
        View popup = service.popupView;
        // The drag starts at the trash's top edge, and the move brings the trash into view, which
        // is checked before the release.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, trash[1], 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        assertEquals(View.VISIBLE, service.trashView.getVisibility());
        // Lifting while over the trash makes the service stop itself.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationStopEndsTheService() throws Exception {
        fltser service = startPlayer();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is read back as the intent it would send, then fed to
        // the service as a new start command with id 2.
        Intent stop = shadowOf(n.contentIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Besides stopping, the service opens the app's main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storageAskedThenGrantedStartsThePlayer() {
        ShadowSettings.setCanDrawOverlays(true);
        // Denied here so that open() must request storage instead of starting the service.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionActivity.STORAGE_PERMISSIONS);
        Activity screen = open();
        assertNull(shadowOf(screen).getNextStartedService());
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertEquals(PermissionActivity.STORAGE_REQUEST, ask.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        // A new int array holds only zeros, which is PERMISSION_GRANTED for every permission; the
        // grant above makes later permission checks agree with it.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        assertEquals(fltser.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mediaStoreUriGivesTheAlbumIdForTheArt() {
        ShadowSettings.setCanDrawOverlays(true);
        // A content uri with id 1 instead of a file path, so the album_id has to be read from that
        // row directly.
        Uri track = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        Activity screen = open(track);
        try (Cursor c = screen.getContentResolver().query(track, new String[]{"album_id"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(String.valueOf(c.getLong(0)), shadowOf(screen).getNextStartedService().getStringExtra("id"));
        }
    }

    @Test
    public void overlayRefusedClosesWithoutPlayer() {
        // With the overlay denied, the activity sends the user to its settings screen and waits
        // for the result.
        ShadowSettings.setCanDrawOverlays(false);
        Activity screen = open();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // Coming back with RESULT_CANCELED makes the activity finish without starting the player.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedService());
    }
}
