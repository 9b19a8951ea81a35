package app.codec;

/**
 * Holds a set of byte pages with their sizes, a buffer and a time value.
 */
public final class BufferPool {

    public byte[][] pages;
    public int[] sizes;
    public int pageCount;
    public byte[] buffer;
    public long timestamp;

    public BufferPool() {
        reset();
    }

    /** Reset all fields to their initial state. */
    public final void reset() {
        pages = null;
        sizes = null;
        pageCount = 0;
        buffer = null;
        timestamp = 0L;
    }

    /** Drop all page and buffer references and reset the fields. */
    public final void release() {
        for (int i = 0; i < pageCount; i++) {
            if (pages[i] != null) {
                pages[i] = null;
            }
        }
        if (pages != null) {
            pages = null;
        }
        if (sizes != null) {
            sizes = null;
        }
        if (buffer != null) {
            buffer = null;
        }
        // Sets every field back to the same state that construction gives.
        reset();
    }
}
