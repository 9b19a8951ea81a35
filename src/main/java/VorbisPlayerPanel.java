import app.codec.OggReader;
import com.nttdocomo.ui.Component;
import com.nttdocomo.ui.ComponentListener;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.ListBox;
import com.nttdocomo.ui.Panel;
import com.nttdocomo.ui.SoftKeyListener;
import com.nttdocomo.ui.TextBox;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;

/**
 * Holds the player's state for the canvas, the preloader and the playback thread, starts and
 * stops them, and is the panel with the list of tracks and the log.
 */
final class VorbisPlayerPanel extends Panel implements ComponentListener, SoftKeyListener {
   String basePath = null;
   String[] trackNames = null;
   int trackIndex = 0;
   String trackName = null;
   String logText = "";
   boolean logEnabled = false;
   int fileCount = 0;
   int sampleCount = 0;
   int initIndex = 0;
   int sampleRate = 0;
   int channels = 0;
   int volume = 50;
   int startIndex = 0;
   int fileIndex = 0;
   int seekIndex = 0;
   int seekMode = 0;
   volatile int decodedCount = 0;
   volatile int playedCount = 0;
   /**
    * Ring of encoded frames, indexed by frame number & 7.
    */
   byte[][] frames = new byte[8][];
   volatile boolean decoding = false;
   volatile boolean playing = false;
   volatile boolean stopped = false;
   volatile boolean finished = false;
   boolean needsIndex = true;
   int frameDelay = 0;
   int completeDelay = 0;
   OggPreloader preloader = null;
   PlaybackThread playbackThread = null;
   private iAppOgg app = null;
   private TextBox logBox = new TextBox("", 20, 10, TextBox.DISPLAY_ANY);

   /**
    * The source URL is the base path of the tracks, and the application's parameters are their
    * names; the first one is chosen.
    */
   final void start(iAppOgg app, String sourceURL) {
      this.app = app;
      this.basePath = sourceURL;
      this.trackNames = app.getArgs();
      // app.getArgs() must give at least one track name.
      this.trackName = this.trackNames[0];
      ListBox list = new ListBox(ListBox.SINGLE_SELECT);
      for (int i = 0; i < this.trackNames.length; ++i) {
         list.append(this.trackNames[i]);
      }

      this.add(list);
      this.add(this.logBox);
      this.setSoftLabel(Frame.SOFT_KEY_2, "Player");
      this.setComponentListener(this);
      this.setSoftKeyListener(this);
   }

   /**
    * Choosing a track stops playback; the next SELECT reads the track's index.txt.
    */
   public final void componentAction(Component source, int type, int param) {
      this.stop();
      // param is the list position, and the list holds trackNames in order.
      this.trackIndex = param;
      this.trackName = this.trackNames[param];
      this.needsIndex = true;
   }

   public final void softKeyPressed(int softKey) {
      this.app.setPlayerVisible(false);
   }

   public final void softKeyReleased(int softKey) {
   }

   /**
    * The text box shows the log only while logging is enabled; appendLog("") brings it up to date.
    */
   final void appendLog(String text) {
      // The text is kept even while logging is off, so enabling it later shows everything.
      this.logText = this.logText + text;
      if (this.logEnabled) {
         this.logBox.setText(this.logText);
      }

   }

   /**
    * The whole body, or null when it cannot be read; the second argument is unused, every caller
    * passes null.
    */
   final byte[] fetch(String url, Object unused) {
      try {
         InputStream in = Connector.openInputStream(url);

         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            // Ends at end of stream (-1), or on a read of 0.
            for (int count; (count = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, count);
            }

            return out.toByteArray();
         } finally {
            in.close();
         }
      } catch (Exception e) {
         // Any failure, including a failed close, gives null.
         return null;
      }
   }

   /**
    * The lines of a KEY=VALUE file such as index.txt, or null for no data.
    */
   static String[] parsePairs(byte[] data) {
      if (data == null) {
         return null;
      }

      String text = new String(data);
      // The line count is the newline count plus one: "A=1\nB=2" gives 2, and a trailing newline
      // adds an empty last line.
      int count = 1;
      for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
         ++count;
      }

      String[] lines = new String[count];
      int start = 0;
      for (int i = 0; i < count; ++i) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         // trim drops the \r of CRLF lines.
         lines[i] = text.substring(start, end).trim();
         start = end + 1;
      }

      return lines;
   }

   /**
    * The value of the line KEY=VALUE, or 0 when there is none.
    */
   static int lookupInt(String[] lines, String key) {
      for (int i = 0; i < lines.length; ++i) {
         // The first matching line wins. Matching on key + "=" keeps FILE from matching FILES=12.
         if (lines[i].startsWith(key + "=")) {
            // A value that is not a number throws NumberFormatException.
            return Integer.parseInt(lines[i].substring(key.length() + 1).trim());
         }
      }

      return 0;
   }

   /**
    * rate must not be 0, or the division throws ArithmeticException. At 8000 Hz the delays are 125
    * and 12 ms.
    */
   final void setFormat(int rate, int channels) {
      this.sampleRate = rate;
      this.channels = channels;
      // A frame of about 100000 samples plays for 100000000 / rate ms; the playback thread waits
      // a hundredth of that between looks for a decoded frame and a thousandth between looks for
      // the presenter's complete.
      this.frameDelay = 1000000 / rate;
      this.completeDelay = 100000 / rate;
   }

   /**
    * Plays from chunk index: fetches it and the next three, then starts the preloader and the
    * playback thread.
    */
   final void playTrack(int index) {
      // Ends the threads of the last run first, so none touches the counts or the ring reset
      // below.
      this.release();
      this.startIndex = index;
      this.decodedCount = 0;
      this.playedCount = 0;
      this.finished = false;
      this.frames = new byte[8][];
      byte[][] first = new byte[4][];
      for (int i = 0; i < 4; ++i) {
         // Chunk numbers wrap, so fileCount must not be 0. From index 1 of 2 chunks: 1.ogg, 0.ogg,
         // 1.ogg, 0.ogg. A failed fetch leaves null.
         first[i] = this.fetch(this.basePath + this.trackNames[this.trackIndex] + "/" + (index + i) % this.fileCount + ".ogg", null);
      }

      // The next chunk number, not yet wrapped by fileCount.
      this.fileIndex = index + 4;
      this.preloader = new OggPreloader(this, first[0], first[1], first[2], first[3], new OggReader());
      this.playbackThread = new PlaybackThread(this);
   }

   final void stop() {
      // release() leaves stopped as it is; only this path sets it.
      this.stopped = true;
      this.release();
   }

   /**
    * Ends the preloader and the playback thread, if they run; each sets its flag back to false.
    */
   private void release() {
      if (this.preloader != null) {
         this.preloader.release();
         this.preloader = null;
      }

      if (this.playbackThread != null) {
         this.playbackThread.release();
         this.playbackThread = null;
      }

   }
}
