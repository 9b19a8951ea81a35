/*
 * Runs a background thread that decodes a track stored as numbered Ogg chunk files into encoded
 * frames for the player. The constructor fills an eight-slot ring with the first four chunks and
 * starts the thread. run then decodes chunk after chunk and fetches missing ones through the
 * player's fetch method. decodeChunk collects samples and writes encoded frames into
 * player.frames. Both share counters on the player: startIndex and fileIndex for chunks,
 * decodedCount and playedCount for frames; release stops the thread from outside.
 */
import app.codec.FrameEncoder;
import app.codec.OggPage;
import app.codec.OggReader;

final class OggPreloader implements Runnable {
   private VorbisPlayerPanel player;
   /**
    * Ring of downloaded chunks indexed by chunk number & 7, so chunk 10 sits in slot 2; a null
    * slot is either not yet fetched or already decoded.
    */
   private byte[][] chunks = new byte[8][];
   private FrameEncoder encoder = new FrameEncoder();
   private Thread thread = null;
   private OggReader reader = null;
   /**
    * PCM buffers shared across chunks. They are flushed once offset passes 100000, and one decode
    * call adds at most 2048 samples, so the offset stays under 102048, within the 102400 capacity.
    */
   private short[] leftSamples = new short[102400];
   private short[] rightSamples = new short[102400];
   private boolean stopped = false;
   private int offset = 0;
   private long lastGranule = 0L;

   OggPreloader(VorbisPlayerPanel player, byte[] first, byte[] second, byte[] third, byte[] fourth, OggReader reader) {
      this.player = player;
      // With startIndex 10 the four chunks land in slots 2 to 5; the thread starts only after the
      // ring is filled.
      this.chunks[this.player.startIndex & 7] = first;
      this.chunks[this.player.startIndex + 1 & 7] = second;
      this.chunks[this.player.startIndex + 2 & 7] = third;
      this.chunks[this.player.startIndex + 3 & 7] = fourth;
      this.reader = reader;
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Holds player.decoding true while it runs and clears it on exit, even after an exception.
    */
   public final void run() {
      this.player.decoding = true;

      try {
         this.offset = 0;
         int status = this.decodeChunk(this.chunks[this.player.startIndex & 7]);
         this.chunks[this.player.startIndex & 7] = null;

         // Status 0 ends the track (no samples, or a chunk that does not advance) and -1 an
         // unreadable chunk; a failed fetch also ends the loop below.
         while (status > 0 && !this.player.stopped && !this.stopped) {
            ++this.player.startIndex;
            if (this.chunks[this.player.startIndex & 7] == null) {
               // up to three download attempts for the next chunk
               for (int attempt = 0; attempt < 3; ++attempt) {
                  // The file number wraps at fileCount, so with 50 files chunk 52 is fetched as
                  // 2.ogg; fileIndex then points past the newest fetched chunk.
                  this.chunks[this.player.startIndex & 7] = this.player.fetch(this.player.basePath + this.player.trackNames[this.player.trackIndex] + "/" + this.player.startIndex % this.player.fileCount + ".ogg", null);
                  if (this.chunks[this.player.startIndex & 7] != null) {
                     this.player.fileIndex = this.player.startIndex + 1;
                     break;
                  }
               }
            }

            if (this.chunks[this.player.startIndex & 7] == null) {
               break;
            }

            status = this.decodeChunk(this.chunks[this.player.startIndex & 7]);
            this.chunks[this.player.startIndex & 7] = null;
         }

         // Not reached after an exception, which skips straight to the cleanup below.
         this.player.finished = true;

         for (int i = 0; i < this.chunks.length; ++i) {
            this.chunks[i] = null;
         }
      } catch (Exception ignored) {
      }

      if (this.player != null) {
         this.player.appendLog(".EX.");
         this.player.decoding = false;
      }
   }

   /**
    * Returns the number of samples decoded from this chunk, 0 when the chunk does not advance, or
    * -1 when the reader cannot open it.
    */
   private int decodeChunk(byte[] chunk) throws Exception {
      int samples = 0;

      try {
         this.reader.reset();
         if (this.reader.open(chunk) < 0) {
            return -1;
         }

         OggPage page = this.reader.getInfo(-1);
         int rate = page.rate;
         int channels = page.channels;
         this.player.setFormat(rate, channels);
         this.player.logText = "";
         long granuleValue = this.reader.getLastPage(-1).granulePosition;
         // a chunk that does not move past the previous granule position ends the stream
         if (this.lastGranule >= granuleValue && granuleValue != 0L) {
            ++this.player.decodedCount;
            this.player.appendLog("x\n");
            this.reader.reset();
            this.lastGranule = 0L;
            return 0;
         }

         this.lastGranule = granuleValue;

         decodeLoop:
         while (true) {
            while (!this.player.stopped && !this.stopped) {
               int done;
               // A zero return marks the end of the chunk. The partial buffer is encoded into the
               // current frame slot without advancing decodedCount or clearing offset, so the next
               // chunk appends to the same buffer and rewrites that slot.
               if ((done = this.reader.decode(this.leftSamples, this.rightSamples, this.offset, 2048)) == 0) {
                  this.player.frames[this.player.decodedCount & 7] = this.encoder.encodeStream(this.leftSamples, this.rightSamples, this.offset, rate, channels);
                  this.offset += done;
                  break decodeLoop;
               }

               if (done >= 0) {
                  this.offset += done;
                  samples += done;
                  if (this.offset > 100000) {
                     Thread.sleep(0L);

                     // while the decoded queue is full, prefetch upcoming chunks or wait
                     while (this.player.decodedCount - this.player.playedCount > 6) {
                        int chunkOffset;
                        // Waiting while more than six frames are unplayed keeps the writer at most
                        // seven ahead in the eight-slot frames ring. The search finds the first
                        // empty chunk slot at or after fileIndex; 8 means every slot is full, so
                        // the thread sleeps 5000 ms instead of fetching.
                        for (chunkOffset = 0; chunkOffset < 8 && this.chunks[this.player.fileIndex + chunkOffset & 7] != null; ++chunkOffset) {
                        }

                        if (chunkOffset != 8) {
                           int slot = this.player.fileIndex + chunkOffset;
                           this.chunks[slot & 7] = this.player.fetch(this.player.basePath + this.player.trackNames[this.player.trackIndex] + "/" + slot % this.player.fileCount + ".ogg", null);
                           if (this.chunks[slot & 7] != null) {
                              this.player.fileIndex = slot + 1;
                           }
                           continue;
                        }

                        Thread.sleep(5000L);
                     }

                     this.player.appendLog(".");
                     this.player.frames[this.player.decodedCount & 7] = this.encoder.encodeStream(this.leftSamples, this.rightSamples, this.offset, rate, channels);
                     this.offset = 0;
                     // Only here does a full frame count as decoded, which lets playback and the
                     // wait above advance.
                     ++this.player.decodedCount;
                  }

                  Thread.sleep(0L);
               }
            }

            this.reader.reset();
            this.player.appendLog("-\n");
            return samples;
         }
      } catch (Exception e) {
         throw e;
      }

      this.reader.reset();
      this.player.appendLog("-\n");
      return samples;
   }

   /**
    * Stops the loops, restores player.decoding and drops every reference so the thread ends on its
    * next check or on interrupt.
    */
   public final void release() {
      this.stopped = true;
      if (this.player != null) {
         this.player.appendLog(".EX.");
         this.player.decoding = false;
         this.player = null;
      }

      this.reader = null;
      this.chunks = null;
      this.encoder = null;
      this.leftSamples = null;
      this.rightSamples = null;
      // Interrupting wakes a 5000 ms sleep with an InterruptedException, which run swallows;
      // player is already null then, so run skips its own cleanup.
      if (this.thread != null) {
         this.thread.interrupt();
      }

   }
}
