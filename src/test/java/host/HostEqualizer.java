/*
 * Answers the equalizer's parameter reads. getDefaultParameter reads the parameter id and optional
 * index from the request and writes the value into a native-order buffer, flipped so it reads from
 * the start. Ids it does not handle go to ShadowEqualizer.
 */
package host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Host setup (test side): the equalizer a phone reports. Robolectric's own equalizer has 5 bands
 * but no level range, centre frequencies, band levels or presets; this one answers them like a
 * common 5-band phone equalizer with three built-in presets. Levels and presets set by the app are
 * kept by Robolectric and read back as set. Use with @Config(shadows = HostEqualizer.class) and
 * PlayerHost.addAudioEffects().
 */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
    public static final short MIN_LEVEL = -1500;
    public static final short MAX_LEVEL = 1500;
    /** Centre frequencies of the 5 bands, milliHertz. */
    public static final int[] CENTER_FREQ = {60000, 230000, 910000, 3600000, 14000000};
    public static final String[] PRESETS = {"Normal", "Classical", "Dance"};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        // duplicate() reads the request without moving the caller's position or changing its
        // order; native order is also how the values are written back.
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        int id = p.getInt(0);
        // The second int is the band or preset index, present only when the request holds at least
        // 8 bytes, else 0.
        int index = p.limit() >= 8 ? p.getInt(4) : 0;
        switch (id) {
            case Equalizer.PARAM_LEVEL_RANGE:
                // The range is two shorts in 4 bytes, MIN_LEVEL then MAX_LEVEL.
                return filled(value(4).putShort(MIN_LEVEL).putShort(MAX_LEVEL));
            case Equalizer.PARAM_BAND_LEVEL:
                return filled(value(2).putShort((short) 0));
            case Equalizer.PARAM_CENTER_FREQ:
                // The index picks the band, e.g. index 2 gives 910000; any index above 4 throws
                // ArrayIndexOutOfBoundsException.
                return filled(value(4).putInt(CENTER_FREQ[index]));
            case Equalizer.PARAM_CURRENT_PRESET:
                // Preset 0, Normal, is reported as current.
                return filled(value(2).putShort((short) 0));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return filled(value(2).putShort((short) PRESETS.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                byte[] name = PRESETS[index].getBytes(StandardCharsets.ISO_8859_1);
                // NUL-terminated, as Equalizer reads the name from a reused buffer
                return filled(value(name.length + 1).put(name).put((byte) 0));
            default:
                return super.getDefaultParameter(param);
        }
    }

    private static ByteBuffer value(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    /** The filled buffer, read from its start. */
    private static Optional<ByteBuffer> filled(ByteBuffer b) {
        // flip sets the limit to the bytes written and the position back to 0.
        b.flip();
        return Optional.of(b);
    }
}
