package app.codec;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Reads one chunk of an Ogg Vorbis stream at a time, each led by the stream's header pages, and
 * decodes it through JOrbis. The link argument of getInfo and getLastPage is -1 for the current
 * stream, the only one a chunk holds.
 */
public final class OggReader {

    private SyncState sync;
    private StreamState stream;
    private Page page = new Page();
    private Packet packet = new Packet();
    private Info info;
    private Comment comment;
    private DspState dsp;
    private Block block;
    private OggPage result;
    private float[][][] pcm = new float[1][][];
    private int[] index = new int[2];

    public OggReader() {
        reset();
    }

    /** Drops what the last chunk left. */
    public final void reset() {
        // A new SyncState drops the bytes buffered from the last chunk.
        sync = new SyncState();
        stream = new StreamState();
        info = new Info();
        info.init();
        comment = new Comment();
        comment.init();
        dsp = new DspState();
        block = new Block(dsp);
        // A new result, so no granule position carries over from the last chunk.
        result = new OggPage();
    }

    /** Reads the chunk's three header packets; negative when it is missing or not Ogg Vorbis. */
    public final int open(byte[] chunk) {
        if (chunk == null) {
            return -1;
        }
        // A separate SyncState scans all pages without taking them from sync, which still needs
        // them for the headers and decoding.
        SyncState scan = new SyncState();
        feed(scan, chunk);
        // The granule position of the last page that has one; 0 for header pages only.
        for (int got; (got = scan.pageout(page)) != 0; ) {
            // A negative result marks skipped bytes. A granule position of -1 marks a page on
            // which no packet ends.
            if (got > 0 && page.granulepos() != -1L) {
                result.granulePosition = page.granulepos();
            }
        }
        feed(sync, chunk);

        int headers = 0;
        // Vorbis has three header packets: identification, comment and setup.
        while (headers < 3) {
            if (sync.pageout(page) != 1) {
                return -1;
            }
            if (headers == 0) {
                stream.init(page.serialno());
            }
            stream.pagein(page);
            // Stops at the third header, so an audio packet on the same page stays in the stream
            // for decode.
            while (headers < 3 && stream.packetout(packet) == 1) {
                if (info.synthesis_headerin(comment, packet) < 0) {
                    return -1;
                }
                headers++;
            }
        }
        dsp.synthesis_init(info);
        block.init(dsp);
        result.rate = info.rate;
        result.channels = info.channels;
        return 0;
    }

    public final OggPage getInfo(int link) {
        return result;
    }

    public final OggPage getLastPage(int link) {
        return result;
    }

    /**
     * Writes at most max samples per channel from offset, clipped to 16 bits, the right channel
     * only for stereo. Returns how many it wrote, 0 once the chunk is used up, and a negative
     * value for a hole in the pages.
     */
    public final int decode(short[] left, short[] right, int offset, int max) {
        while (true) {
            int count = dsp.synthesis_pcmout(pcm, index);
            if (count > 0) {
                // Samples beyond max stay buffered for the next call, since synthesis_read takes
                // only count.
                count = Math.min(count, max);
                // Only the first two channels are written; for mono, right is untouched.
                for (int ch = 0; ch < Math.min(info.channels, 2); ch++) {
                    short[] out = ch == 0 ? left : right;
                    float[] in = pcm[0][ch];
                    for (int i = 0; i < count; i++) {
                        // Floats may pass ±1: 1.2 scales to 39320, which clamps to 32767.
                        int value = (int) (in[index[ch] + i] * 32767f);
                        out[offset + i] = (short) Math.max(-32768, Math.min(32767, value));
                    }
                }
                dsp.synthesis_read(count);
                return count;
            }
            int got = stream.packetout(packet);
            if (got < 0) {
                // A hole only interrupts this call; the next call carries on with the following
                // packets.
                return -1;
            } else if (got > 0) {
                if (block.synthesis(packet) == 0) {
                    dsp.synthesis_blockin(block);
                }
            } else if (sync.pageout(page) == 1) {
                stream.pagein(page);
            } else {
                // Pages are fed once, in open, so running out of them ends the chunk.
                return 0;
            }
        }
    }

    private static void feed(SyncState target, byte[] chunk) {
        int at = target.buffer(chunk.length);
        // buffer() may replace data, so target.data is read only after it.
        System.arraycopy(chunk, 0, target.data, at, chunk.length);
        target.wrote(chunk.length);
    }
}
