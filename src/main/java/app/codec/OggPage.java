package app.codec;

/**
 * What OggReader reports of a chunk: the stream's rate and channel count, and the granule
 * position of its last page that has one.
 */
public final class OggPage {

    public int rate;
    public int channels;
    /**
     * The Vorbis sample position at that page's end, counted from stream start.
     */
    public long granulePosition;
}
