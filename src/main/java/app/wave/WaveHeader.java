/*
 * Parses a WAVE format chunk from a raw byte array into public fields. The fields are filled only
 * when the bytes start with "fmt" and the format code at offset 8 is 1 (PCM); otherwise isValid
 * stays false and the numbers stay 0.
 */
package app.wave;

public class WaveHeader {

    public boolean isValid = false;
    public int channels;
    public int sampleRate;
    public int byteRate;
    public int bitsPerSample;

    public WaveHeader(byte[] header) {
        if (new String(header, 0, 3).equals("fmt")
                && header[8] == 1)
        {
            channels = header[8 + 2];

            // Little-endian 32-bit read of bytes 12 to 15: the bytes 44 AC 00 00 give 0xAC*256 +
            // 0x44 = 44100.
            sampleRate = (header[8 + 7] & 0xff) * 16777216 +
                    (header[8 + 6] & 0xff) * 65536 +
                    (header[8 + 5] & 0xff) * 256 +
                    (header[8 + 4] & 0xff);

            byteRate = (header[8 + 11] & 0xff) * 16777216 +
                    (header[8 + 10] & 0xff) * 65536 +
                    (header[8 + 9] & 0xff) * 256 +
                    (header[8 + 8] & 0xff);

            bitsPerSample = header[8 + 14] & 0xff;

            isValid = true;
        }
    }

    @Override
    public String toString() {
        return "RIFF-WAVE Header:\n" + "Is valid?: " + isValid;
    }
}
