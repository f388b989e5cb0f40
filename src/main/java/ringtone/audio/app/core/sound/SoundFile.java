/*
 * Parses an MP3 or PCM WAV file into frames without decoding audio. create picks the reader by
 * file extension. readMp3 or readWav fills three parallel arrays (offset, length, gain) through
 * addFrame, and takes the sample rate, channels and samples per frame from the first audio frame
 * or from the fmt chunk. writeFile later seeks back into the same input file using the stored
 * offsets, so that file must stay unchanged between create and writeFile. Progress is bytes passed
 * over file size; a listener returning false ends reading early, keeping the frames found so far.
 */
package ringtone.audio.app.core.sound;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * An audio file split into frames, read without decoding: MPEG audio Layer III (.mp3) frame by
 * frame from the frame headers, and PCM WAV (.wav) in blocks of 1024 samples. Each frame keeps its
 * byte offset and length, so a range of frames can be copied out in the file's own format, and a
 * cheap loudness value for the waveform (global_gain of the side info for MP3, the peak sample for
 * WAV).
 */
public class SoundFile {

    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean reportProgress(double fractionComplete);
    }

    // kbps by bitrate index; MPEG-1 Layer III and MPEG-2/2.5 Layer III
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    /**
     * Index 0 (free format) and 15 are zero; readMp3 rejects both indexes before these tables are
     * used.
     */
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * MPEG-1 rates; MPEG-2 and 2.5 use these shifted right by 1 and 2, for example 44100 becomes
     * 22050 or 11025.
     */
    private static final int[] RATES_V1 = {44100, 48000, 32000, 0};
    private static final int WAV_SAMPLES_PER_FRAME = 1024;

    private File inputFile;
    private boolean wav;
    private int numFrames;
    /**
     * Starting capacity; addFrame doubles all three arrays together, so they always have the same
     * length.
     */
    private int[] frameOffsets = new int[256];
    private int[] frameLens = new int[256];
    private int[] frameGains = new int[256];
    private int sampleRate;
    private int channels;
    private int samplesPerFrame;
    /**
     * Sum of every counted MP3 frame's kbps, divided by numFrames for the average, so
     * variable-bitrate files give their mean rate.
     */
    private long bitrateSum;
    // WAV only: the "fmt " fields needed to write a header again
    private int wavBlockAlign, wavBitsPerSample;

    /**
     * Reads path. Returns null when the extension or the content is not MP3 or PCM WAV; throws when
     * the file cannot be read.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        SoundFile sf = new SoundFile();
        sf.inputFile = new File(path);
        // The extension alone chooses the reader. readMp3 has no failure result and simply finds
        // no frames in non-MP3 content.
        if (lower.endsWith(".mp3")) {
            sf.readMp3(listener);
        } else if (lower.endsWith(".wav")) {
            sf.wav = true;
            if (!sf.readWav(listener)) {
                return null;
            }
        } else {
            return null;
        }
        // A file with no usable frames gives null, as does an early stop before the first frame.
        return sf.numFrames > 0 ? sf : null;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAvgBitrateKbps() {
        if (numFrames == 0) {
            return 0;
        }
        if (wav) {
            // WAV has a fixed rate, for example 44100 Hz with 4-byte blocks gives 44100 * 4 * 8 /
            // 1000 = 1411 kbps.
            return sampleRate * wavBlockAlign * 8 / 1000;
        }
        return (int) (bitrateSum / numFrames);
    }

    /** Byte offset of frame in the file; frame == numFrames gives the end of the last frame. */
    public int getFrameOffset(int frame) {
        if (numFrames == 0) {
            return 0;
        }
        if (frame <= 0) {
            return frameOffsets[0];
        }
        if (frame >= numFrames) {
            // Asking for numFrames, or any later frame, returns the end of the last frame, so a
            // range's end offset can be taken the same way as its start.
            return frameOffsets[numFrames - 1] + frameLens[numFrames - 1];
        }
        return frameOffsets[frame];
    }

    /**
     * Writes frames [startFrame, startFrame + numFrames) to out, clamped to the frames there are,
     * as a file of the input's format.
     */
    public void writeFile(File out, int startFrame, int numFrames) throws IOException {
        // Clamping example with 40 frames: startFrame 10 and numFrames 50 give start 10 and end
        // 40. A negative count gives end == start and an empty data section.
        int start = Math.max(0, Math.min(startFrame, this.numFrames));
        int end = Math.max(start, Math.min(startFrame + Math.max(numFrames, 0), this.numFrames));
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long dataLen = 0;
        // The total is needed up front, because the WAV header written first carries the data
        // length.
        for (int i = start; i < end; i++) {
            dataLen += frameLens[i];
        }
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r");
             OutputStream os = new FileOutputStream(out)) {
            if (wav) {
                os.write(wavHeader(dataLen));
            }
            byte[] buf = new byte[8192];
            for (int i = start; i < end; i++) {
                // Frames are copied by their own offsets. For MP3 this skips the ID3 tag, the
                // Xing/Info frame and any bytes between frames.
                in.seek(frameOffsets[i]);
                int left = frameLens[i];
                while (left > 0) {
                    int n = in.read(buf, 0, Math.min(buf.length, left));
                    if (n < 0) {
                        throw new EOFException();
                    }
                    os.write(buf, 0, n);
                    left -= n;
                }
            }
        }
    }

    private void addFrame(long offset, int len, int gain) {
        // Grows only when full, doubling 256 to 512 and so on.
        if (numFrames == frameOffsets.length) {
            int size = numFrames * 2;
            frameOffsets = Arrays.copyOf(frameOffsets, size);
            frameLens = Arrays.copyOf(frameLens, size);
            frameGains = Arrays.copyOf(frameGains, size);
        }
        // The cast keeps only int-range offsets.
        frameOffsets[numFrames] = (int) offset;
        frameLens[numFrames] = len;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    private void readMp3(ProgressListener listener) throws IOException {
        long fileSize = inputFile.length();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile), 65536))) {
            byte[] buf = new byte[48];
            long pos = 0;
            // An ID3v2 tag first: "ID3", version, flags, then a 28-bit synchsafe size
            in.mark(10);
            // Reads 10 bytes and then rewinds with reset when they are not an ID3 tag, so frame
            // scanning starts at byte 0.
            if (readUpTo(in, buf, 10) == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
                // Four bytes of 7 bits each plus the 10-byte header, for example size bytes 00 00
                // 02 01 give (2 << 7 | 1) + 10 = 267.
                long size = 10 + ((buf[6] & 0x7f) << 21 | (buf[7] & 0x7f) << 14 | (buf[8] & 0x7f) << 7 | (buf[9] & 0x7f));
                if ((buf[5] & 0x10) != 0) {
                    size += 10; // footer
                }
                skipFully(in, size - 10);
                pos = size;
            } else {
                in.reset();
            }
            while (true) {
                in.mark(buf.length);
                // 48 bytes cover the header, CRC, the largest side info (6 + 32) and a 4-byte
                // Xing/Info tag; buf is only inspected, and the stream is rewound to the header
                // afterwards.
                int n = readUpTo(in, buf, buf.length);
                if (n < 4) {
                    break;
                }
                int h = (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[2] & 0xff) << 8 | (buf[3] & 0xff);
                int version = (h >> 19) & 3;    // 0 = MPEG-2.5, 2 = MPEG-2, 3 = MPEG-1
                int layer = (h >> 17) & 3;      // 1 = Layer III
                int bitrateIndex = (h >> 12) & 15;
                int rateIndex = (h >> 10) & 3;
                // Requires the 11 sync bits and rejects the reserved version, non-Layer III
                // frames, free-format and bad bitrates, and the reserved rate. A false match costs
                // one byte of rescanning.
                if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1 || bitrateIndex == 0
                        || bitrateIndex == 15 || rateIndex == 3) {
                    // Not a frame header: look for the next sync one byte on
                    in.reset();
                    skipFully(in, 1);
                    pos++;
                    continue;
                }
                boolean v1 = version == 3;
                int rate = RATES_V1[rateIndex] >> (v1 ? 0 : version == 2 ? 1 : 2);
                int kbps = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
                int padding = (h >> 9) & 1;
                // MPEG-1 Layer III 128 kbps at 44100 Hz: 144000 * 128 / 44100 = 417 bytes, 418
                // with padding. MPEG-2 uses 72000 because its frames hold 576 samples.
                int frameLen = (v1 ? 144000 : 72000) * kbps / rate + padding;
                boolean mono = ((h >> 6) & 3) == 3;
                int sideStart = (h & 0x10000) == 0 ? 6 : 4; // a CRC follows the header when the bit is 0
                int sideLen = v1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
                // Rewinding to the header and skipping the whole frame consumes exactly one frame,
                // even though only 48 bytes were inspected.
                in.reset();
                try {
                    skipFully(in, frameLen);
                } catch (EOFException e) {
                    break; // a cut-off last frame is left out
                }
                int tagAt = sideStart + sideLen;
                // Only a first frame carrying a Xing or Info tag at the start of its side info is
                // treated as a header frame. It is not counted, does not set the format and
                // reports no progress.
                boolean infoFrame = numFrames == 0 && n >= tagAt + 4
                        && (match(buf, tagAt, "Xing") || match(buf, tagAt, "Info"));
                if (!infoFrame) {
                    // global_gain of granule 0, the louder channel. It sits after main_data_begin,
                    // private_bits (and scfsi on MPEG-1), part2_3_length (12) and big_values (9).
                    int bit = sideStart * 8 + (v1 ? (mono ? 18 : 20) : (mono ? 9 : 10)) + 21;
                    // readBits is big-endian over buf; gain is 0..255.
                    int gain = readBits(buf, bit, 8);
                    if (!mono) {
                        gain = Math.max(gain, readBits(buf, bit + (v1 ? 59 : 63), 8));
                    }
                    // Format fields come from the first counted frame only; later frames with
                    // another rate or mode do not change them.
                    if (numFrames == 0) {
                        sampleRate = rate;
                        channels = mono ? 1 : 2;
                        samplesPerFrame = v1 ? 1152 : 576;
                    }
                    addFrame(pos, frameLen, gain);
                    bitrateSum += kbps;
                }
                // pos is advanced even for the skipped Info frame, so later offsets stay correct.
                pos += frameLen;
                if (!infoFrame && listener != null && !listener.reportProgress((double) pos / fileSize)) {
                    break;
                }
            }
        }
    }

    private boolean readWav(ProgressListener listener) throws IOException {
        long fileSize = inputFile.length();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile), 65536))) {
            byte[] buf = new byte[16];
            // Needs "RIFF", a 4-byte size that is ignored here, then "WAVE".
            if (readUpTo(in, buf, 12) < 12 || !match(buf, 0, "RIFF") || !match(buf, 8, "WAVE")) {
                return false;
            }
            long pos = 12;
            while (true) {
                if (readUpTo(in, buf, 8) < 8) {
                    return false;
                }
                // Chunk lengths are little-endian. Odd lengths are followed by one pad byte, which
                // is skipped in both branches below.
                long chunkLen = le(buf, 4, 4);
                pos += 8;
                if (match(buf, 0, "fmt ")) {
                    byte[] fmt = new byte[(int) chunkLen];
                    in.readFully(fmt);
                    if (le(fmt, 0, 2) != 1) {
                        return false; // only plain PCM
                    }
                    channels = (int) le(fmt, 2, 2);
                    sampleRate = (int) le(fmt, 4, 4);
                    wavBlockAlign = (int) le(fmt, 12, 2);
                    wavBitsPerSample = (int) le(fmt, 14, 2);
                    skipFully(in, chunkLen & 1);
                    pos += chunkLen + (chunkLen & 1);
                } else if (match(buf, 0, "data")) {
                    // Leaves buf holding the data chunk's header, whose length is read again after
                    // the loop. A file ending before a data chunk returns false.
                    break;
                } else {
                    skipFully(in, chunkLen + (chunkLen & 1));
                    pos += chunkLen + (chunkLen & 1);
                }
            }
            // A data chunk seen before any fmt chunk leaves these at zero, so the file is
            // rejected.
            if (sampleRate <= 0 || channels <= 0 || wavBlockAlign <= 0) {
                return false;
            }
            samplesPerFrame = WAV_SAMPLES_PER_FRAME;
            // The stated data length is capped at the bytes actually left in the file.
            long dataLeft = Math.min(le(buf, 4, 4), fileSize - pos);
            int bytesPerSample = wavBlockAlign / channels;
            byte[] frame = new byte[WAV_SAMPLES_PER_FRAME * wavBlockAlign];
            while (dataLeft >= wavBlockAlign) {
                // Length is rounded down to whole blocks, so a frame never ends mid-sample; only
                // the last frame can be shorter than 1024 blocks.
                int len = (int) Math.min(frame.length, dataLeft - dataLeft % wavBlockAlign);
                in.readFully(frame, 0, len);
                // Peak of the first channel, from the sample's top 8 bits (8-bit PCM is unsigned)
                int peak = 0;
                // The top byte of the first channel's little-endian sample is its last byte, for
                // example bytes 1, 5, 9 for 16-bit stereo. The peak ranges 0..128.
                for (int i = bytesPerSample - 1; i < len; i += wavBlockAlign) {
                    int v = bytesPerSample == 1 ? (frame[i] & 0xff) - 128 : frame[i];
                    peak = Math.max(peak, Math.abs(v));
                }
                addFrame(pos, len, peak);
                pos += len;
                dataLeft -= len;
                if (listener != null && !listener.reportProgress((double) pos / fileSize)) {
                    break;
                }
            }
            return true;
        }
    }

    private byte[] wavHeader(long dataLen) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        putLe(h, 4, 36 + dataLen, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putLe(h, 16, 16, 4);
        putLe(h, 20, 1, 2);
        putLe(h, 22, channels, 2);
        putLe(h, 24, sampleRate, 4);
        // Byte rate is sampleRate * blockAlign, which matches the rate used by getAvgBitrateKbps.
        putLe(h, 28, (long) sampleRate * wavBlockAlign, 4);
        putLe(h, 32, wavBlockAlign, 2);
        putLe(h, 34, wavBitsPerSample, 2);
        put(h, 36, "data");
        putLe(h, 40, dataLen, 4);
        return h;
    }

    private static int readBits(byte[] b, int bit, int count) {
        int v = 0;
        for (int i = 0; i < count; i++, bit++) {
            // Bits are read from the most significant bit of each byte; for example bit 10 is bit
            // 5 of byte 1, counting from the low end.
            v = (v << 1) | ((b[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return v;
    }

    private static boolean match(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            // The comparison uses each char as a byte value, so only ASCII tags can match.
            if (b[at + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long le(byte[] b, int at, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    private static void putLe(byte[] b, int at, long v, int len) {
        for (int i = 0; i < len; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Returns less than len only at end of stream; a short stream gives a count the callers
     * compare with what they need.
     */
    private static int readUpTo(InputStream in, byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                // skip may return 0 before the end, so one read() tells a stall from end of file.
                // Only a true end throws EOFException, which readMp3 uses to drop a truncated last
                // frame.
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }
}
