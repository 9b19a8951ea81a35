package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** The sample track's two chunks: 104000 samples of a mono 8 kHz sine, cut at a page boundary. */
public class OggReaderTest {
    private final OggReader reader = new OggReader();
    private final short[] left = new short[102400];
    private final short[] right = new short[102400];

    private static byte[] chunk(int number) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources/sine/" + number + ".ogg"));
    }

    /** Decodes what is left of the chunk; the count of samples, or -1 past a hole. */
    private int decodeAll(boolean holeFirst) {
        int total = 0;
        int done = reader.decode(left, right, 0, 2048);
        // Only a chunk after the first starts with a hole, and the hole shows in the first call.
        assertEquals(holeFirst, done < 0);
        while (done != 0) {
            assertTrue(done <= 2048);
            // The -1 of a hole adds nothing.
            total += Math.max(done, 0);
            done = reader.decode(left, right, 0, 2048);
        }
        return total;
    }

    @Test
    public void readsEachChunkAfterItsHeaders() throws Exception {
        reader.reset();
        assertEquals(0, reader.open(chunk(0)));
        assertEquals(8000, reader.getInfo(-1).rate);
        assertEquals(1, reader.getInfo(-1).channels);
        long first = reader.getLastPage(-1).granulePosition;
        assertTrue(first > 0 && first < 104000);
        // Chunk 0 decodes to exactly its last granule position.
        assertEquals(first, decodeAll(false));

        // The same reader, as the preloader uses it, on the next chunk: a hole after the headers.
        reader.reset();
        assertEquals(0, reader.open(chunk(1)));
        assertEquals(104000, reader.getLastPage(-1).granulePosition);
        // Less the first block after the hole, which has nothing to overlap with.
        int rest = decodeAll(true);
        assertTrue(rest > 104000 - first - 2048 && rest <= 104000 - first);
    }

    @Test
    public void decodesWithinTheGivenOffsetAndMaximum() throws Exception {
        reader.open(chunk(0));
        int done;
        while ((done = reader.decode(left, right, 100, 7)) == 0) {
        }
        assertEquals(7, done);
        // Slots 99 and 107 stay 0: the 7 samples land at 100 to 106.
        assertEquals(0, left[99]);
        assertEquals(0, left[107]);
        // The 440 Hz tone at half scale: its peaks come near 16384 and stay within it.
        int peak = 0;
        // At least 400 samples, about 22 periods of 440 Hz at 8 kHz.
        for (int i = 0; i < 400; i += done) {
            done = reader.decode(left, right, 0, 20);
            assertTrue(done > 0 && done <= 20);
            for (int j = 0; j < done; ++j) {
                peak = Math.max(peak, Math.abs(left[j]));
            }
        }
        assertTrue("peak " + peak, peak > 12000 && peak < 20000);
    }

    @Test
    public void refusesAMissingOrForeignChunk() {
        assertTrue(reader.open(null) < 0);
        // Reset after a failed open, so each case starts clean.
        reader.reset();
        // Zeros contain no page.
        assertTrue(reader.open(new byte[4000]) < 0);
        reader.reset();
        assertTrue(reader.open("OggS is not enough".getBytes()) < 0);
    }
}
