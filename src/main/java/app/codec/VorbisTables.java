package app.codec;

/**
 * Tables for FrameEncoder: bit lengths, and the fixed parts of the ADPCM sound file.
 */
public final class VorbisTables {

    /** The number of bits of i, 0 for 0: 1 -> 1, 40 -> 6, 255 -> 8. */
    public static final int[] bitLengths = new int[256];

    /**
     * The 109 bytes before the samples; encodeStream fills the file size less 8 at 4, the data
     * length at 92, the rate in kHz at 106 and the channel count at 108.
     */
    public static final byte[] headerTemplate = new byte[109];

    /** The 37 bytes after the samples; encodeStream fills the length at 33 and 36. */
    public static final byte[] trailerTemplate = new byte[37];

    static {
        for (int i = 1; i < 256; i++) {
            // Ascending order matters: i >> 1 is below i, so its entry is already set.
            bitLengths[i] = bitLengths[i >> 1] + 1;
        }
    }

    private VorbisTables() {
    }
}
