/*
 * Sets up the Robolectric host for tests of the playback service. It creates the service and
 * registers its binder so that binding from app code connects. It gives the shadow MediaPlayer the
 * durations of given files. It also registers three audio effect descriptors so that effect
 * queries find them. The methods are static and independent, and tests call them before the code
 * that needs this host state.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.media.audiofx.AudioEffect;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup for the playback service under Robolectric: the media player's durations and the
 * audio effects a phone reports.
 */
public class PlayerHost {

    /**
     * Creates the playback service and hands its binder to bindService, which Robolectric does not
     * do by itself (MusicUtils.bindToService then connects as on a phone).
     */
    public static ServiceController<MediaPlaybackService> startService() {
        // create() runs onCreate, so onBind below is called on a service that has finished its
        // setup.
        ServiceController<MediaPlaybackService> controller =
                Robolectric.buildService(MediaPlaybackService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // The binder is registered under the service's ComponentName, so a later bindService for
        // that component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), controller.get().onBind(null));
        return controller;
    }

    /** Gives Robolectric's MediaPlayer the file's duration, so it can prepare and play it. */
    public static void addMedia(String path, int durationMs) {
        // The second MediaInfo argument is the preparation delay, and 0 ms lets prepare complete
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** An equalizer, a bass boost and a virtualizer, as AudioEffect.queryEffects() lists them. */
    public static void addAudioEffects() {
        addEffect(AudioEffect.EFFECT_TYPE_EQUALIZER, "Equalizer");
        addEffect(AudioEffect.EFFECT_TYPE_BASS_BOOST, "Bass Boost");
        addEffect(AudioEffect.EFFECT_TYPE_VIRTUALIZER, "Virtualizer");
    }

    static void addEffect(java.util.UUID type, String name) {
        // Each descriptor gets a fresh random uuid, so two calls for the same type register two
        // distinct effects.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                java.util.UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, name, "host"));
    }
}
