/*
 * Loads a bundled MP3 into a SoundFile, gives it to an EditorGraph built on the plain Application
 * with a null second argument, and walks every zoom level from the closest to the widest. At each
 * level it checks the level counter, that 100 ms is at least one pixel, that a selection placed at
 * the closest zoom still maps to 0.5 s and 1.0 s within one pixel, and that the last pixel reaches
 * the last frame.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ringtone.audio.app.core.sound.SoundFile;

// The waveform needs nothing of the app, so the plain Application is enough
@RunWith(RobolectricTestRunner.class)
public class EditorGraphTest {

    @Test
    public void zoomKeepsTheSelectionsTimeAndEveryLevelHasA100MsStep() throws Exception {
        File mp3 = new File(EditorGraphTest.class.getResource("/cutter/tone.mp3").toURI());
        // The progress callback returns true for every fraction, so the load is never cancelled.
        SoundFile sf = SoundFile.create(mp3.getPath(), fraction -> true);
        EditorGraph graph = new EditorGraph(RuntimeEnvironment.getApplication(), null);
        graph.setSoundFile(sf);
        // Zooming in down to level 0 gives a fixed start, so the loop below can walk the levels
        // upward with zoomOut alone.
        while (graph.zoomLevel > 0) {
            graph.zoomIn();
        }
        // The markers are set in pixels of level 0, so zoomOut must rescale them or the time
        // checks fail from level 1 on.
        graph.selectionStart = graph.secondsToPixels(0.5);
        graph.selectionEnd = graph.secondsToPixels(1.0);
        for (int level = 0; level < graph.zoomLevelCount; level++) {
            assertEquals(level, graph.zoomLevel);
            // AudioEditor's +/- buttons move by msToPixels(100): 0 would freeze them at this level
            assertTrue(graph.msToPixels(100) >= 1);
            // Within one pixel of this level
            double pixel = graph.pixelsToSeconds(1);
            // The tolerance is one pixel's worth of seconds at the current level, so it widens as
            // the view zooms out.
            assertEquals(0.5, graph.pixelsToSeconds(graph.selectionStart), pixel);
            assertEquals(1.0, graph.pixelsToSeconds(graph.selectionEnd), pixel);
            // The end marker at the last pixel must take in the last frame (writeFile clamps)
            assertTrue(graph.secondsToFrames(graph.pixelsToSeconds(graph.getMaxPos())) >= sf.getNumFrames());
            graph.zoomOut();
        }
    }
}
