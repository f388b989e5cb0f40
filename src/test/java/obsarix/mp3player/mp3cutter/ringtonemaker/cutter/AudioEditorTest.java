/*
 * Exercises AudioEditor on copies of the test resource /cutter/tone.mp3. It covers loading and the
 * info line, moving the markers, playing up to the end marker, and saving cuts into the static
 * ringtoneDir. It also covers opening a shared file, refusing bad input, releasing the player and
 * reporting a save that cannot write. The shadow player is told the file lasts 1548 ms, and
 * storage is granted before each editor starts. Background work is awaited with idleUntil, which
 * also advances the main looper.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import ringtone.audio.app.core.sound.SoundFile;

@RunWith(RobolectricTestRunner.class)
public class AudioEditorTest {

    // The editor loads and saves on background threads that post back to the main looper
    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Each round sleeps 20 ms of real time for the background thread, then runs 250 ms of
        // main-looper time for its posts. After at most 200 rounds (about 4 s) the condition is
        // asserted, so a timeout fails here.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensAnMp3PlaysTheSelectionAndSavesItTwiceWithoutOverwriting() throws Exception {
        // the output folder is a static of the editor: empty it of earlier runs' cuts
        File[] earlier = AudioEditor.ringtoneDir.listFiles();
        // Files left from earlier runs would break the file-count condition of the saves below.
        if (earlier != null) for (File f : earlier) f.delete();
        File mp3 = new File(Environment.getExternalStorageDirectory(), "Music/tone.mp3");
        mp3.getParentFile().mkdirs();
        Files.copy(new File(AudioEditorTest.class.getResource("/cutter/tone.mp3").toURI()).toPath(), mp3.toPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1548, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                obsarix.mp3player.mp3cutter.ringtonemaker.activity.PermissionActivity.STORAGE_PERMISSIONS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioEditor.class)
                .putExtra("url", mp3.getAbsolutePath()).putExtra("title", "Tone").putExtra("artist", "Me");
        AudioEditor ed = Robolectric.buildActivity(AudioEditor.class, intent).setup().get();
        // maxSample above 0 means the sound file has been decoded, and a non-null mediaPlayer
        // means the player has been created too.
        idleUntil(() -> ed.maxSample > 0 && ed.mediaPlayer != null);
        assertTrue(ed.infoTxt.getText().toString().startsWith("32000 Hz, 48 kbps, 00:01.548"));
        assertEquals(ed.maxSample, ed.endSample);
        // a time under 100 ms past the second keeps its milliseconds' zeros
        int p = 0;
        while (ed.waveform.pixelsToMs(p) < 1000 || ed.waveform.pixelsToMs(p) % 1000 >= 100) p++;
        assertEquals(String.format("00:01.%03d", ed.waveform.pixelsToMs(p) - 1000), ed.formatTime(p));

        // Start +0.5 s, end -0.3 s; the labels follow
        for (int i = 0; i < 5; i++) {
            ed.findViewById(R.id.btn_rpt_left_max).performClick();
        }
        for (int i = 0; i < 3; i++) {
            ed.findViewById(R.id.btn_rpt_rght_min).performClick();
        }
        assertEquals(ed.formatTime(ed.startSample), ed.startTimeText.getText().toString());
        assertEquals(ed.formatTime(ed.endSample), ed.endTimeText.getText().toString());

        // Playback stops at the end marker, driven by the waveform's draw callback
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        ed.findViewById(R.id.play_imgbtn).performClick();
        assertTrue(ed.isPlaying);
        for (int i = 0; i < 30 && ed.isPlaying; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ed.waveform.draw(canvas);
        }
        assertFalse(ed.isPlaying);
        // Stopping before 1500 ms shows that playback ended at the moved end marker, not at the
        // end of the file.
        assertTrue(ed.mediaPlayer.getCurrentPosition() < 1500);

        // Converts each marker from pixels to seconds to frames before subtracting, giving the
        // frame count every saved cut must have.
        int frames = ed.waveform.secondsToFrames(ed.waveform.pixelsToSeconds(ed.endSample))
                - ed.waveform.secondsToFrames(ed.waveform.pixelsToSeconds(ed.startSample));
        for (int saves = 1; saves <= 2; saves++) {
            ed.findViewById(R.id.save_imgbtn).performClick();
            TextView title = ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
            assertTrue(title.isShown());
            assertEquals(ed.getString(R.string.cut_save_title), title.getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.cut_save).performClick();
            // The loop counter is copied into a final local for the lambda. Each wait needs
            // exactly n files, so the second save must add a file instead of overwriting the
            // first.
            final int n = saves;
            idleUntil(() -> AudioEditor.ringtoneDir.list() != null && AudioEditor.ringtoneDir.list().length == n);
        }
        // The first cut is named after the title; with two files present, the second must have
        // some other name.
        assertTrue(new File(AudioEditor.ringtoneDir, "Tone.mp3").exists());
        for (File cut : AudioEditor.ringtoneDir.listFiles()) {
            assertEquals(frames, SoundFile.create(cut.getPath(), f -> true).getNumFrames());
        }
    }

    /**
     * Copies the tone to Download/shared.mp3, registers its 1548 ms duration and grants storage,
     * then returns the copy.
     */
    private static File sample() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                obsarix.mp3player.mp3cutter.ringtonemaker.activity.PermissionActivity.STORAGE_PERMISSIONS);
        File mp3 = new File(Environment.getExternalStorageDirectory(), "Download/shared.mp3");
        mp3.getParentFile().mkdirs();
        Files.copy(new File(AudioEditorTest.class.getResource("/cutter/tone.mp3").toURI()).toPath(), mp3.toPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1548, 0));
        return mp3;
    }

    @Test
    public void opensAFileSharedIntoTheApp() throws Exception {
        File mp3 = sample();
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(mp3));
        AudioEditor ed = Robolectric.buildActivity(AudioEditor.class, send).setup().get();
        idleUntil(() -> ed.maxSample > 0);
        // The shared intent carries only a stream uri, and the title comes from the file name
        // without its extension.
        assertEquals("shared", ed.title);
    }

    @Test
    public void refusesAnUnsupportedFile() throws Exception {
        // sample() supplies the storage grant and the folder; the file placed beside the tone
        // holds plain text.
        File text = new File(sample().getParentFile(), "notes.txt");
        Files.write(text.toPath(), "not audio".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioEditor.class).putExtra("url", text.getAbsolutePath());
        AudioEditor ed = Robolectric.buildActivity(AudioEditor.class, intent).setup().get();
        assertEquals(ed.getString(R.string.filenotsupport), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static AudioEditor share(android.net.Uri address) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, address);
        return Robolectric.buildActivity(AudioEditor.class, send).setup().get();
    }

    @Test
    public void aSharedAddressWithNoPathSaysFileNotFound() throws Exception {
        sample();
        // A content uri from another app gives the editor no file path, so it reports
        // filenotfound.
        AudioEditor ed = share(android.net.Uri.parse("content://some.other.app/audio/7"));
        assertEquals(ed.getString(R.string.filenotfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheEditorReleasesItsPlayer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioEditor.class)
                .putExtra("url", sample().getAbsolutePath()).putExtra("title", "shared");
        ActivityController<AudioEditor> screen = Robolectric.buildActivity(AudioEditor.class, intent).setup();
        AudioEditor ed = screen.get();
        idleUntil(() -> ed.mediaPlayer != null);
        MediaPlayer player = ed.mediaPlayer;
        // Pause, stop and destroy run in lifecycle order; afterwards the player must be in the END
        // state, which follows release.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndOpensNoList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioEditor.class)
                .putExtra("url", sample().getAbsolutePath()).putExtra("title", "shared");
        AudioEditor ed = Robolectric.buildActivity(AudioEditor.class, intent).setup().get();
        idleUntil(() -> ed.maxSample > 0);
        // a plain file where the output folder should be: the folder can't be made
        File[] earlier = AudioEditor.ringtoneDir.listFiles();
        if (earlier != null) for (File f : earlier) f.delete();
        // The emptied folder is deleted and a plain file is created in its place, so making the
        // folder fails; the assert confirms the file took its place.
        AudioEditor.ringtoneDir.delete();
        assertTrue(AudioEditor.ringtoneDir.createNewFile());
        try {
            ed.findViewById(R.id.save_imgbtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.cut_save).performClick();
            // The save runs in the background, so the test waits for the failed toast. No started
            // activity means the cut list was not opened.
            idleUntil(() -> ed.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(ed).getNextStartedActivity());
        } finally {
            // Removes the plain file, so later saves can make the folder again.
            AudioEditor.ringtoneDir.delete();
        }
    }
}
