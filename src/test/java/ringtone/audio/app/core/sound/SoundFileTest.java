/*
 * Checks SoundFile.create and writeFile on small audio files from /cutter/ on the test classpath.
 * For MP3 the frame count, offsets and gains are checked against the file's bytes, and for WAV the
 * size of a cut. It also checks that unknown files give null. Most tests pass a progress listener
 * that returns true so the whole file is read. The last one returns false to stop the read.
 */
package ringtone.audio.app.core.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// SoundFile needs nothing of the app, so the plain Application is enough
@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // tone.mp3: lame, 1.5 s mono, MPEG-1 Layer III 32 kHz 48 kbps CBR (216-byte frames), an ID3v2
    // tag in front and a LAME "Info" frame as its first frame
    private static File resource(String name) throws Exception {
        // toURI into a File works only while the resources sit on disk as files, not inside a jar.
        return new File(SoundFileTest.class.getResource("/cutter/" + name).toURI());
    }

    @Test
    public void mp3FramesMatchTheFileAndACutReadsBackAsTheSelection() throws Exception {
        File mp3 = resource("tone.mp3");
        SoundFile sf = SoundFile.create(mp3.getPath(), fraction -> true);
        assertEquals(32000, sf.getSampleRate());
        assertEquals(1152, sf.getSamplesPerFrame());
        assertEquals(48, sf.getAvgBitrateKbps());
        // Every byte after the tag is a 216-byte frame; the Info frame is not audio
        byte[] all = Files.readAllBytes(mp3.toPath());
        // Offset 0 is the first audio frame. The 216-byte Info frame sits just before it, so
        // subtracting 216 gives the end of the ID3 tag.
        int tagEnd = sf.getFrameOffset(0) - 216;
        assertEquals(0, (all.length - tagEnd) % 216);
        // One frame is subtracted because the Info frame is not counted as audio.
        assertEquals((all.length - tagEnd) / 216 - 1, sf.getNumFrames());
        // For example, 1.5 s at 32 kHz is 48000 samples, which is 41.7 frames of 1152. At least 42
        // frames are needed, and 42 gives 1.512 s.
        double seconds = (double) sf.getNumFrames() * sf.getSamplesPerFrame() / sf.getSampleRate();
        assertTrue("duration " + seconds, seconds >= 1.5 && seconds < 1.6);

        File out = new File(tmp.getRoot(), "sub/cut.mp3");
        // Writes 20 frames starting at frame 10 into a folder that does not exist yet. The last
        // assertion shows the output is exactly those frames' bytes, with no tag and no Info
        // frame.
        sf.writeFile(out, 10, 20);
        SoundFile cut = SoundFile.create(out.getPath(), fraction -> true);
        assertEquals(20, cut.getNumFrames());
        assertArrayEquals(Arrays.copyOfRange(sf.getFrameGains(), 10, 30), Arrays.copyOf(cut.getFrameGains(), 20));
        assertArrayEquals(Arrays.copyOfRange(all, sf.getFrameOffset(10), sf.getFrameOffset(30)), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void wavCutKeepsItsFormat() throws Exception {
        // tone.wav: 0.5 s, 8 kHz mono 16-bit PCM = 4000 samples = 4 frames of 1024 (the last short)
        SoundFile sf = SoundFile.create(resource("tone.wav").getPath(), fraction -> true);
        assertEquals(4, sf.getNumFrames());
        File out = new File(tmp.getRoot(), "cut.wav");
        // Five frames are asked for from frame 2, but only frames 2 and 3 exist. The expected size
        // is a 44-byte header plus samples 2048 to 3999 at 2 bytes each: 44 + 1952 × 2 = 3948.
        sf.writeFile(out, 2, 5);
        SoundFile cut = SoundFile.create(out.getPath(), fraction -> true);
        assertEquals(8000, cut.getSampleRate());
        assertEquals(2, cut.getNumFrames());
        assertEquals(44 + (4000 - 2048) * 2, out.length());
    }

    @Test
    public void unsupportedFilesGiveNull() throws Exception {
        File ogg = tmp.newFile("a.ogg");
        Files.write(ogg.toPath(), new byte[]{'O', 'g', 'g', 'S', 0, 0, 0, 0});
        // An Ogg signature gives null. So does text behind an .mp3 name, because it has no frame
        // sync.
        assertNull(SoundFile.create(ogg.getPath(), fraction -> true));
        File text = tmp.newFile("notes.mp3");
        Files.write(text.toPath(), "not audio at all, no frame sync in here".getBytes("UTF-8"));
        assertNull(SoundFile.create(text.getPath(), fraction -> true));
    }

    @Test
    public void listenerStopsTheRead() throws Exception {
        // onDestroy cancels loading by making reportProgress return false
        SoundFile sf = SoundFile.create(resource("tone.mp3").getPath(), fraction -> false);
        // Returning false stops the read after the first frame.
        assertEquals(1, sf.getNumFrames());
    }
}
