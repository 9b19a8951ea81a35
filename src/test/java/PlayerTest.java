/*
 * Drives the whole player through Launcher: launch starts iAppOgg with the test resources as
 * source and two track names, then reads its private player field by reflection, and each test
 * presses keys and checks the panel's shared fields. playToEnd is the wait most tests rely on; it
 * ends only once the preloader and the playback thread have both reset their flags. The last test
 * calls parsePairs and lookupInt directly, with no launch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs, through iAppOgg on the runtime stand-in: keys go to PlayerCanvas and its timer. */
public class PlayerTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private static VorbisPlayerPanel launch() throws Exception {
      // The directory's file URI ends in a slash, so basePath + "sine/" + "0.ogg" names
      // src/test/resources/sine/0.ogg.
      String source = new File("src/test/resources").toURI().toString();
      // The test expects these two names as the track list, with sine chosen first.
      iAppOgg app = (iAppOgg) Launcher.launch("iAppOgg", source, "sine", "other");
      Field field = iAppOgg.class.getDeclaredField("player");
      field.setAccessible(true);
      return (VorbisPlayerPanel) field.get(app);
   }

   private static void press(String... keys) {
      for (String key : keys) {
         Launcher.press(key);
      }
   }

   /** Presses SELECT and waits until the preloader and the playback thread have both ended. */
   private static void playToEnd(VorbisPlayerPanel player) throws Exception {
      // Cleared first, or a finished flag left by an earlier run would end the wait at once.
      player.finished = false;
      press("SELECT");
      long end = System.currentTimeMillis() + 30000;
      // decoding false means the preloader has ended; playing false means the playback thread has
      // left its loop.
      BooleanSupplier done = () -> player.finished && !player.decoding && !player.playing;
      while (!done.getAsBoolean()) {
         assertTrue("playback did not end", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   @Test
   public void playsTheTrackToItsEnd() throws Exception {
      VorbisPlayerPanel player = launch();
      assertEquals("sine", player.trackName);
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // The presenter prints one "play N bytes" line per play(), which the checks below count and
      // measure.
      System.setOut(new PrintStream(printed, true));
      try {
         playToEnd(player);
      } finally {
         System.setOut(out);
      }
      assertFalse(player.needsIndex);
      assertEquals(2, player.fileCount);
      assertEquals(52000, player.sampleCount);
      assertEquals(8000, player.sampleRate);
      assertEquals(1, player.channels);
      // One full frame of a little over 100000 samples, then the partial one, both counted.
      assertEquals(2, player.decodedCount);
      assertEquals(2, player.playedCount);
      Matcher sizes = Pattern.compile("play (\\d+) bytes").matcher(printed.toString());
      assertTrue(sizes.find());
      int full = Integer.parseInt(sizes.group(1));
      // 109 header bytes, half a byte a sample for one channel, 37 trailer bytes.
      assertTrue("full frame of " + full, full > 146 + 50000 && full <= 146 + 51024);
      assertTrue(sizes.find());
      assertTrue(Integer.parseInt(sizes.group(1)) < full);
      // Exactly two plays: the full frame and then the smaller, partial one.
      assertFalse(sizes.find());
   }

   @Test
   public void seekStepsStayWithinTheTrackAndPlayFromTheChosenChunk() throws Exception {
      VorbisPlayerPanel player = launch();
      playToEnd(player);
      // The first RIGHT only enters seek mode, at the chunk playback started from.
      press("RIGHT");
      assertEquals(1, player.seekMode);
      assertEquals(player.startIndex, player.seekIndex);
      // The second RIGHT stops playback and steps one chunk forward.
      press("RIGHT");
      assertTrue(player.stopped);
      assertEquals(1, player.seekIndex);
      // Two steps back from 1 stop at 0, not -1.
      press("LEFT", "LEFT");
      assertEquals(0, player.seekIndex);
      // Two steps forward stop at 1, the last of the two chunks.
      press("RIGHT", "RIGHT");
      assertEquals(1, player.seekIndex);
      // SELECT now plays from seekIndex and leaves seek mode.
      playToEnd(player);
      assertEquals(0, player.seekMode);
      // From the last chunk on, only its samples play: one partial frame.
      assertEquals(1, player.decodedCount);
      assertEquals(1, player.playedCount);
   }

   @Test
   public void selectWhilePlayingTogglesSeekMode() throws Exception {
      VorbisPlayerPanel player = launch();
      // Setting the flags by hand makes SELECT see a running player without starting any thread.
      player.decoding = true;
      player.playing = true;
      player.startIndex = 1;
      press("SELECT");
      assertEquals(1, player.seekMode);
      assertEquals(1, player.seekIndex);
      press("SELECT");
      assertEquals(0, player.seekMode);
      assertEquals(player.initIndex, player.seekIndex);
   }

   @Test
   public void volumeStaysWithinBounds() throws Exception {
      VorbisPlayerPanel player = launch();
      // Six steps of 10 from 50 would reach 110; the volume stops at 100.
      press("UP", "UP", "UP", "UP", "UP", "UP");
      assertEquals(100, player.volume);
      // Eleven steps down from 100 would reach -10; the volume stops at 0.
      for (int i = 0; i < 11; ++i) {
         press("DOWN");
      }
      assertEquals(0, player.volume);
   }

   @Test
   public void stopThenSelectReadsTheIndexAgain() throws Exception {
      VorbisPlayerPanel player = launch();
      playToEnd(player);
      press("SOFT1");
      assertTrue(player.stopped);
      assertTrue(player.needsIndex);
      // Cleared so that 52000 afterwards proves index.txt was read again.
      player.sampleCount = 0;
      playToEnd(player);
      assertFalse(player.needsIndex);
      assertEquals(52000, player.sampleCount);
      assertEquals(2, player.playedCount);
   }

   @Test
   public void panelChoosesTheTrackAndGoesBack() throws Exception {
      VorbisPlayerPanel player = launch();
      // Cleared first so the check after choosing a track shows that componentAction set it.
      player.needsIndex = false;
      press("SOFT2");
      assertTrue(player.logEnabled);
      // DOWN moves to the second entry, and SELECT hands componentAction param 1.
      press("DOWN", "SELECT");
      assertEquals(1, player.trackIndex);
      assertEquals("other", player.trackName);
      assertTrue(player.needsIndex);
      // The keys went to the panel, so the volume is unchanged.
      assertEquals(50, player.volume);
      press("SOFT2");
      assertFalse(player.logEnabled);
      // Back on the canvas, UP raises the volume by one step of 10.
      press("UP");
      assertEquals(60, player.volume);
   }

   @Test
   public void key9TurnsTheDebugLinesOnAndOff() throws Exception {
      launch();
      byte[] plain = shot("0");
      byte[] debug = shot("9", "0");
      assertFalse(java.util.Arrays.equals(plain, debug));
      // A second 9 turns the debug lines off, and the screen matches the plain one byte for byte.
      assertArrayEquals(plain, shot("9", "0"));
   }

   private byte[] shot(String... keys) throws Exception {
      // The keys are pressed first, so the image shows their effect; the folder rule deletes the
      // file after the test.
      press(keys);
      File file = folder.newFile();
      Launcher.shot(file);
      return Files.readAllBytes(file.toPath());
   }

   @Test
   public void indexLinesAreReadByKey() {
      // The \r before the first \n is trimmed away by parsePairs, and RATE has no line, so
      // lookupInt returns 0.
      String[] lines = VorbisPlayerPanel.parsePairs("FILES=12\r\nSAMPLES=44100\nINIT=3".getBytes());
      assertEquals(12, VorbisPlayerPanel.lookupInt(lines, "FILES"));
      assertEquals(44100, VorbisPlayerPanel.lookupInt(lines, "SAMPLES"));
      assertEquals(3, VorbisPlayerPanel.lookupInt(lines, "INIT"));
      assertEquals(0, VorbisPlayerPanel.lookupInt(lines, "RATE"));
      assertNull(VorbisPlayerPanel.parsePairs(null));
   }
}
