/*
 * Installs a fake MediaStore and a player that knows every track at 60 s, starts the
 * MediaPlaybackService, and reads ids and titles in id order so index 1 is the second song. Tests
 * queue music through the service's binder, openQueue then play, then build Activity_Playback and
 * idle the main looper so the screen binds and refreshes. They cover the transport buttons, the
 * seek bar's updates, cover art, the speed dialog, the rate dialog's rules and outcomes, and the
 * theme colour picker. AppRater.instance is cleared so each screen start gets a rater that reads
 * its preferences afresh.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.music.mediastore.MusicUtils;
import app.rate.AppRater;
import app.rate.RatingBarHolder;
import app.ui.dialog.PlaybackSpeedDialog;
import host.MediaStoreHost;
import host.PlayerHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;
import remote.playback.PlaybackServiceInterface;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlaybackTest {
    Application app;
    MediaPlaybackService service;
    long[] ids;
    String[] titles;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaStoreHost.install();
        // Sorted by _ID so ids and titles line up by index with the positions passed to openQueue.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                null, null, MediaStore.Audio.Media._ID);
        ids = new long[c.getCount()];
        titles = new String[c.getCount()];
        while (c.moveToNext()) {
            ids[c.getPosition()] = c.getLong(0);
            titles[c.getPosition()] = c.getString(1);
            // Every track's path is registered with the player at 60000 ms, so any of them can
            // play.
            PlayerHost.addMedia(c.getString(2), 60000);
        }
        c.close();
        service = PlayerHost.startService().get();
        // Clearing the shared rater keeps one test's launch count or dialog from carrying into the
        // next.
        AppRater.instance = null;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, so delayed work runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service plays the second song; the now playing screen opens. */
    Activity_Playback playAndOpen() throws Exception {
        PlaybackServiceInterface binder = PlaybackServiceInterface.PlaybackStub.asInterface(service.onBind(new Intent()));
        // Position 1 is the second id; the queue must be open before play.
        binder.openQueue(ids, 1);
        binder.play();
        Activity_Playback screen = Robolectric.buildActivity(Activity_Playback.class).setup().get();
        idle(10);
        return screen;
    }

    /** Opens the screen on its tenth launch, eleven days after the install. */
    Activity_Playback openWithRateDue() throws Exception {
        AppRater.instance = null;
        // With 9 stored launches the open makes the tenth; 11L * 24 * 3600 * 1000 is 950,400,000
        // ms, eleven days back from now.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putInt("android_rate_launch_times", 9).putBoolean("android_rate_is_agree_show_dialog", true)
                .putLong("android_rate_install_date", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).commit();
        return playAndOpen();
    }

    static String text(Activity_Playback a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playingASongShowsItAndTheControlsDriveTheService() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
        // The next screen is only recorded as a started intent, so the test builds
        // Activity_Playback from that intent by hand.
        MusicUtils.playSongsAndOpen(main, ids, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Playback.class.getName(), open.getComponent().getClassName());
        Activity_Playback screen = Robolectric.buildActivity(Activity_Playback.class, open).setup().get();
        idle(10);
        assertEquals(titles[1], text(screen, R.id.pb_title));
        assertTrue(screen.playbackService.isPlaying());
        // While playing, the play button shows the pause label.
        assertEquals(app.getString(R.string.pb_pause), text(screen, R.id.pb_play));

        screen.findViewById(R.id.pb_next).performClick();
        // 300 ms lets the track change reach the screen.
        idle(300);
        assertEquals(titles[2], text(screen, R.id.pb_title));
        screen.findViewById(R.id.pb_prev).performClick();
        // a second click inside the pending window is dropped
        screen.findViewById(R.id.pb_prev).performClick();
        idle(300);
        // Only one prev counts, so the title goes back from titles[2] to titles[1] and no further.
        assertEquals(titles[1], text(screen, R.id.pb_title));
        screen.findViewById(R.id.pb_play).performClick();
        idle(300);
        // Reads the service's field directly rather than through the binder.
        assertFalse(service.isPlaying);
        assertEquals(app.getString(R.string.pb_play), text(screen, R.id.pb_play));
    }

    @Test
    public void theSeekBarFollowsTheSongWhileTheScreenIsShown() throws Exception {
        // The controller is kept so the screen can be paused later in the test.
        ActivityController<Activity_Playback> controller = Robolectric.buildActivity(Activity_Playback.class);
        PlaybackServiceInterface binder = PlaybackServiceInterface.PlaybackStub.asInterface(service.onBind(new Intent()));
        binder.openQueue(ids, 1);
        binder.play();
        SeekBar bar = controller.setup().get().findViewById(R.id.pb_seek);
        idle(2000);
        // After 2000 ms of clock the bar shows at least 1500 and sits within 500 of the service's
        // position, so its progress is in milliseconds.
        assertTrue(bar.getProgress() >= 1500);
        assertEquals(binder.position(), bar.getProgress(), 500);
        controller.pause();
        int paused = bar.getProgress();
        idle(2000);
        // Once the screen is paused the bar no longer updates, even though the song keeps playing.
        assertEquals(paused, bar.getProgress());
    }

    @Test
    public void aSongWithoutArtClearsThePreviousCover() throws Exception {
        // a new process: the image loader an earlier test's application set up goes with it
        ImageLoader.getInstance().destroy();
        ((MyApplication) app).onCreate();
        // The two tracks are found by title: one with cover art and one without.
        int withArt = java.util.Arrays.asList(titles).indexOf("Morning Light");
        int without = java.util.Arrays.asList(titles).indexOf("Iron Road");
        PlaybackServiceInterface binder = PlaybackServiceInterface.PlaybackStub.asInterface(service.onBind(new Intent()));
        binder.openQueue(ids, withArt);
        binder.play();
        Activity_Playback screen = Robolectric.buildActivity(Activity_Playback.class).setup().get();
        ImageView art = screen.findViewById(R.id.pb_art);
        // Art loads off the main thread, so this polls up to 250 rounds of 20 ms real sleep plus
        // 10 ms of looper time, about 5 s at most.
        for (int i = 0; i < 250 && art.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertNotNull(art.getDrawable());
        binder.openQueue(ids, without);
        binder.play();
        // A fixed 25 rounds give the second track's change time to clear the view.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertEquals(titles[without], text(screen, R.id.pb_title));
        assertNull(art.getDrawable());
    }

    @Test
    public void speedDialogSetsTheServicesSpeedAndPitch() throws Exception {
        Activity_Playback screen = playAndOpen();
        // clickMenuItem returns false when the menu has no such item, so the assert also proves
        // the item exists.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.pb_speed));
        idle(10);
        PlaybackSpeedDialog dialog = (PlaybackSpeedDialog) screen.getSupportFragmentManager().findFragmentByTag("speed");
        // Progress 100 stands for speed 1.0, as the reset at the end shows.
        assertEquals(100, dialog.speedSeek.getProgress());
        // both bars dragged to their right ends
        dialog.speedListener.onProgressChanged(dialog.speedSeek, dialog.speedSeek.getMax(), true);
        dialog.pitchListener.onProgressChanged(dialog.pitchSeek, dialog.pitchSeek.getMax(), true);
        // Each bar's right end means 3.0 for both speed and pitch.
        assertEquals(3f, screen.playbackService.getSpeed(), 1e-4);
        assertEquals(3f, screen.playbackService.getPitch(), 1e-4);
        assertEquals("3.00x", dialog.speedValue.getText().toString());
        // Tapping the value text resets speed to 1.0 and the bar back to 100.
        dialog.speedValue.performClick();
        assertEquals(1f, screen.playbackService.getSpeed(), 1e-4);
        assertEquals(100, dialog.speedSeek.getProgress());
    }

    @Test
    public void rateDialogShowsOnlyWhenItsRulesAllowAndNeverStopsIt() throws Exception {
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        playAndOpen();
        assertNull(ShadowDialog.getLatestDialog());
        // A normal open counts one launch but shows no dialog.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        openWithRateDue();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The negative button stops future showings by writing false to the agree flag.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(rate.getBoolean("android_rate_is_agree_show_dialog", true));

        AppRater.instance = null;
        ShadowDialog.reset();
        playAndOpen();
        // Launches and days still meet the rules, yet with the flag off no dialog shows.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRatingUnderTheMinimumSendsFeedbackAndAnotherOpensTheStore() throws Exception {
        Activity_Playback screen = openWithRateDue();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Setting 5 first makes the move to 0 a real change for the bar, so the rating is seen as
        // below the minimum.
        RatingBarHolder.ratingBar.setRating(5);
        RatingBarHolder.ratingBar.setRating(0);
        // A rating below the minimum shows the label.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_label).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        // Feedback goes out as a mailto intent whose data carries the app version.
        assertEquals("mailto", mail.getData().getScheme());
        // the manifest's version
        assertTrue(mail.getDataString(), mail.getDataString().contains("App Version  : 1.0"));

        screen = openWithRateDue();
        // A rating of 4 meets the minimum, so the positive button opens the store page for the
        // app's package name.
        RatingBarHolder.ratingBar.setRating(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChosenThemeColourIsSaved() throws Exception {
        Activity_Playback screen = playAndOpen();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.pb_theme));
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridLayout grid = find(dialog.getWindow().getDecorView(), GridLayout.class);
        View swatch = grid.getChildAt(1);
        // The swatch's own background colour is what must be saved.
        int picked = ((ColorDrawable) swatch.getBackground()).getColor();
        swatch.performClick();
        idle(10);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(picked, prefs.getInt(app.getString(R.string.key_primarycolor), 0));
        int dark = prefs.getInt(app.getString(R.string.key_secondarycolor), 0);
        // The secondary colour's red is the primary's red times 0.8, truncated: a red of 200 gives
        // 160.
        assertEquals((int) (Color.red(picked) * 0.8), Color.red(dark));
        // Picking a swatch also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search of the view tree for the first view of the given type, or null if none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
