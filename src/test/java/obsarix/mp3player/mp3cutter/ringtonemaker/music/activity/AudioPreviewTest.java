/*
 * Opens Audio_preview on a MediaStore track Uri for id 2, with a fake store and a started playback
 * service, checks that the preview finds the id and plays, then presses play in player. The fake
 * player must know the track twice: by its content Uri for the preview's own player and by its
 * file path for the service. After the press the service's queue holds only id 2, the preview has
 * released its player and is finishing, and MainActivity has been started.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.music.mediastore.MusicUtils;
import host.MediaStoreHost;
import host.PlayerHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

/** The preview of a MediaStore track: "play in player" hands it to the app's playback service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {

    @Test
    public void playInPlayerQueuesTheTrackAndOpensTheMainScreen() throws Exception {
        MediaStoreHost.install();
        PlayerHost.startService();
        // Id 2 is the fake store's row for 02_blue_hour.mp3, whose path is registered below.
        Uri track = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2);
        PlayerHost.addMedia(track.toString(), 4000);
        // the service plays the track by its path
        PlayerHost.addMedia(new File(Environment.getExternalStorageDirectory(), "Music/02_blue_hour.mp3").getPath(), 4000);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(track, "audio/*");
        Audio_preview preview = Robolectric.buildActivity(Audio_preview.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview resolves the track id from the Uri it was given.
        assertEquals(2, preview.trackId);
        assertTrue(preview.player.isPlaying());

        preview.findViewById(R.id.btn_play_full).performClick();
        // The queue is checked right after the click with no idling, so the hand-off happens
        // within the click itself.
        assertArrayEquals(new long[]{2}, MusicUtils.musicService.getQueue());
        // the preview's own player is gone, the full player has the track
        assertNull(preview.player);
        assertTrue(preview.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }
}
