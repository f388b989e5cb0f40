/*
 * Uses the HostEqualizer shadow and PlayerHost's audio effects so the service builds its effects
 * on a fake session, stores eqkey as true so they start on, and plays Morning Light through the
 * binder before each test. open builds EqualizerActivity and idles 300 ms, past the screen's 200
 * ms restore; tests then drive it by taps and synthetic touches and read results back from
 * service.effects, the binder, the AudioManager and the default SharedPreferences. They cover band
 * display and dragging, built-in and user presets, preset names that clash with setting keys, the
 * four knobs, and the on/off switch.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import host.HostEqualizer;
import host.MediaStoreHost;
import host.PlayerHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;
import remote.playback.PlaybackServiceInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEqualizer.class)
public class EqualizerActivityTest {
    MediaPlaybackService service;
    PlaybackServiceInterface binder;
    SharedPreferences prefs;
    ActivityController<EqualizerActivity> controller;

    /** A song plays with the equalizer switched on (as a former visit of the screen left it). */
    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before the service starts, so its effects come up enabled.
        prefs.edit().putBoolean("eqkey", true).apply();
        // Fake audio effects must exist before the service starts, or it has nothing to build its
        // effects from.
        PlayerHost.addAudioEffects();
        Cursor c = MediaStoreHost.install().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "duration"}, "title=?", new String[]{"Morning Light"}, null);
        c.moveToFirst();
        // The player knows the file at its stored duration.
        PlayerHost.addMedia(c.getString(1), c.getInt(2));
        service = PlayerHost.startService().get();
        // onBind is given null in place of an Intent.
        binder = PlaybackServiceInterface.PlaybackStub.asInterface(service.onBind(null));
        binder.openQueue(new long[]{c.getLong(0)}, 0);
        c.close();
        binder.play();
    }

    /** Opens the screen; it binds, and 200 ms later restores its switch. */
    EqualizerActivity open() {
        controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        // 300 ms covers the screen's 200 ms delayed restore of its switch.
        idle(300);
        return controller.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap, which moves a bar or knob to that
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    Equalizer equalizer() {
        // Reads the equalizer straight from the service; effects is null once switched off.
        return service.effects.equalizer;
    }

    /** The preset list's title row with the given index (rows carry their index as id). */
    static TextView presetRow(int index) {
        return ShadowDialog.getLatestDialog().findViewById(index);
    }

    @Test
    public void showsTheBandsOfTheSessionsEqualizer() {
        // Set before the screen opens; the bar then shows 750 as progress 75, a tenth of the
        // level.
        equalizer().setBandLevel((short) 2, (short) 750);
        EqualizerActivity activity = open();

        assertTrue(activity.serviceToggle.isChecked());
        // One bar and label per band of the fake equalizer, five in all.
        assertEquals(5, activity.seekBarLayout.getChildCount());
        LinearLayout band2 = (LinearLayout) activity.seekBarLayout.getChildAt(2);
        assertEquals(75, ((SeekBar) band2.getChildAt(0)).getProgress());
        // Band labels are centre frequencies, with thousands shown as K.
        assertEquals("910", ((TextView) band2.getChildAt(1)).getText().toString());
        LinearLayout band4 = (LinearLayout) activity.seekBarLayout.getChildAt(4);
        assertEquals("14 K", ((TextView) band4.getChildAt(1)).getText().toString());
    }

    @Test
    public void movingABandChangesItsLevel() {
        EqualizerActivity activity = open();
        View bar = ((ViewGroup) activity.seekBarLayout.getChildAt(1)).getChildAt(0);

        // a quarter down from the top is progress 75, a quarter of the range above 0
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 4f);

        assertEquals(750, equalizer().getBandLevel((short) 1));
        // The chart's points run one ahead of the bands: band 1 appears at points[2].
        assertEquals(75f, activity.chartView.points[2], 0f);
    }

    @Test
    public void choosingABuiltInPresetAppliesIt() {
        EqualizerActivity activity = open();
        // Normal is shown before any preset is chosen.
        assertEquals("Normal", activity.presetText.getText().toString());

        activity.presetText.performClick();
        // idle(0) runs what is already due, which shows the preset list.
        idle(0);
        assertEquals("Classical", presetRow(1).getText().toString());
        // the rows read on the dark dialog
        TypedValue background = new TypedValue();
        ShadowDialog.getLatestDialog().getContext().getTheme()
                .resolveAttribute(androidx.appcompat.R.attr.colorBackgroundFloating, background, true);
        // Luminance runs from 0 to 1, so a gap above 0.5 means strong contrast between text and
        // background.
        assertTrue(Math.abs(Color.luminance(presetRow(1).getCurrentTextColor()) - Color.luminance(background.data)) > 0.5f);
        presetRow(1).performClick();

        // Row 1 applies the equalizer's preset 1, and its name is saved as preset_selected.
        assertEquals(1, equalizer().getCurrentPreset());
        assertEquals("Classical", prefs.getString("preset_selected", null));
    }

    @Test
    public void savedPresetComesBackOnReopenAndCanBeDeleted() throws Exception {
        EqualizerActivity activity = open();
        // Set through the binder, so the preset saved next captures 750 for band 1.
        binder.setBandLevel((short) 1, (short) 750);
        activity.addPresetButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Mine");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Mine", prefs.getString("preset_selected", null));
        // The screen is torn down and band 1 reset to 0, so 750 after reopening can only come from
        // the saved preset.
        controller.pause().stop().destroy();
        binder.setBandLevel((short) 1, (short) 0);

        activity = open();
        assertEquals("Mine", activity.presetText.getText().toString());
        assertEquals(750, equalizer().getBandLevel((short) 1));

        activity.presetText.performClick();
        idle(0);
        // user presets follow the three built-in ones; the delete icon sits beside the title
        TextView mine = presetRow(3);
        assertEquals("Mine", mine.getText().toString());
        ((ViewGroup) mine.getParent()).getChildAt(1).performClick();

        // Deleting the only user preset removes the preset_names key and leaves the text null in
        // preset_selected.
        assertNull(prefs.getString("preset_names", null));
        assertEquals("null", prefs.getString("preset_selected", null));
        assertFalse(activity.presetNames.contains("Mine"));

        // the deleted preset's name is free again
        activity.addPresetButton.performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.playlist_name)).setText("Mine");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Exactly one Mine is listed, so the delete left no stale entry behind.
        assertEquals("[Mine]", activity.loadPresetNames("preset_names").toString());
    }

    @Test
    public void aPresetNamedLikeASettingLeavesTheSettingAlone() {
        EqualizerActivity activity = open();
        // The second name equals the key under which the name list itself is stored.
        for (String name : new String[]{"Mine", "preset_names"}) {
            activity.addPresetButton.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        // The list still reads [Mine] and Mine stays selected, so the clashing name neither joined
        // the list nor overwrote the key.
        assertEquals("[Mine]", activity.loadPresetNames("preset_names").toString());
        assertEquals("Mine", prefs.getString("preset_selected", null));
    }

    @Test
    public void knobsSetBassVirtualizerBalanceAndVolume() throws Exception {
        EqualizerActivity activity = open();
        View bass = activity.bassKnob;
        View virtualizer = activity.virtualizerKnob;

        // right of the centre is 80 % of the sweep, left of it 20 %
        touch(bass, bass.getWidth(), bass.getHeight() / 2f);
        touch(virtualizer, 0, virtualizer.getHeight() / 2f);
        touch(activity.balanceKnob, activity.balanceKnob.getWidth(), activity.balanceKnob.getHeight() / 2f);
        // Top centre of the volume knob is half the sweep.
        touch(activity.volumeKnob, activity.volumeKnob.getWidth() / 2f, 0);

        assertEquals(800, service.effects.bassBoost.getRoundedStrength());
        assertEquals(200, service.effects.virtualizer.getRoundedStrength());
        // Balance turned fully right leaves the right channel at 1.0 and lowers the left to 0.4.
        assertArrayEquals(new float[]{0.4f, 1.0f}, binder.getChannelVolumes(), 0.001f);
        AudioManager audio = activity.audioManager;
        // Integer division: with a maximum of 15 the expected volume is 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.pause();
        // Bass strength 800 is stored as 80, written when the screen pauses.
        assertEquals(80, prefs.getInt("bass_pref", 0));
    }

    @Test
    public void switchingOffTurnsTheEffectsOff() {
        EqualizerActivity activity = open();
        assertTrue(equalizer().getEnabled());
        assertTrue(service.effects.bassBoost.getEnabled());

        activity.serviceToggle.performClick();

        // Switching off drops the service's effects and releases every audio effect.
        assertNull(service.effects);
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty());
        assertFalse(prefs.getBoolean("eqkey", true));
        // A mask covers the controls while the effects are off.
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
    }
}
