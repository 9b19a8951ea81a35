package app.codec;

/**
 * Holds four integer values, all starting at zero.
 */
public final class ScratchState {

    public int lastValue;
    public int prevValue;
    public int bitCount;
    public int flags;

    public ScratchState() {
        // No method changes these fields after construction.
        flags = 0;
        bitCount = 0;
        prevValue = 0;
        lastValue = 0;
    }
}
