package app.codec;

import app.media.PacketEntry;

/**
 * Holds two sample buffers, a count, a set of entries and a time value.
 */
public final class PacketState {

    /**
     * The two slots start out empty and have to be filled before use.
     */
    public short[][] buffers;
    public int count;
    public PacketEntry[] entries;
    public long timestamp;

    public PacketState() {
        buffers = new short[2][];
        buffers[1] = null;
        buffers[0] = null;
        count = 0;
        entries = null;
        timestamp = 0L;
    }
}
