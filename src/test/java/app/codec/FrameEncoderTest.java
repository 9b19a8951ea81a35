/*
 * Checks the layout of the files encodeStream builds: 109 header bytes, half a byte per sample per
 * channel, and 37 trailer bytes, with the size, length, rate and channel fields filled in. It
 * covers a mono tone, a full-scale square wave, and a stereo pair, where the left channel's bytes
 * must come first.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class FrameEncoderTest {
    private final FrameEncoder encoder = new FrameEncoder();

    private static short[] tone(int count, double hertz) {
        short[] samples = new short[count];
        for (int i = 0; i < count; ++i) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * hertz * i / 8000));
        }
        return samples;
    }

    private static int int32(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    /** The fields encodeStream fills, for a file of the given channels and samples. */
    private static void assertFields(byte[] file, int rate, int channels, int samples) {
        // For 100096 mono samples this is 109 + 50048 + 37 = 50194 bytes.
        assertEquals(109 + channels * (samples / 2) + 37, file.length);
        assertEquals(file.length - 8, int32(file, 4));
        assertEquals(channels * (samples / 2) + 13, int32(file, 92));
        // The rate is stored in kHz: 8000 gives 8 and 44100 gives 44.
        assertEquals(rate / 1000, file[106]);
        assertEquals(channels, file[108]);
        // For 8000 samples at 8000 Hz this is 4000 * 400 / 8000 = 200, so the trailer holds 200 at
        // offset 33 and 0 at 36.
        int length = (samples / 2) * 400 / rate;
        assertEquals(length & 255, file[file.length - 37 + 33] & 255);
        assertEquals(length >> 8, file[file.length - 37 + 36]);
    }

    @Test
    public void encodesMonoIntoOneChannelOfNibbles() {
        byte[] file = encoder.encodeStream(tone(100096, 440), null, 100096, 8000, 1);
        assertFields(file, 8000, 1, 100096);
        byte[] samples = Arrays.copyOfRange(file, 109, file.length - 37);
        // All zeros would mean the tone never reached the nibbles.
        assertFalse(Arrays.equals(new byte[samples.length], samples));
    }

    @Test
    public void encodesFullScaleSwingsBeyondFifteenBits() {
        short[] square = new short[8000];
        for (int i = 0; i < square.length; ++i) {
            // The square swings between the two extremes every 8 samples, a step of 65535 that
            // does not fit in 15 bits.
            square[i] = (short) ((i & 8) == 0 ? 32767 : -32768);
        }
        assertFields(encoder.encodeStream(square, null, 8000, 8000, 1), 8000, 1, 8000);
    }

    @Test
    public void encodesStereoWithTheRightChannelAfterTheLeft() {
        short[] left = tone(44100, 440);
        byte[] file = encoder.encodeStream(left, tone(44100, 1000), 44100, 44100, 2);
        assertFields(file, 44100, 2, 44100);
        byte[] mono = encoder.encodeStream(left, null, 44100, 44100, 1);
        int half = 22050;
        // 44100 samples take 22050 bytes per channel, and the left channel's half matches the mono
        // encoding of the same tone.
        assertTrue(Arrays.equals(Arrays.copyOfRange(mono, 109, 109 + half), Arrays.copyOfRange(file, 109, 109 + half)));
        assertFalse(Arrays.equals(Arrays.copyOfRange(file, 109, 109 + half), Arrays.copyOfRange(file, 109 + half, 109 + 2 * half)));
    }
}
