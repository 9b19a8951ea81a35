/*
 * Draws the player screen and turns key events into player actions. processEvent handles volume,
 * seeking and the debug view at once. A start request is instead queued, with the timer cut to 1
 * ms, so the slower work, which may include an index download, runs in timerExpired. timerExpired
 * also stops the player when a stop flag is set while threads still run. It re-arms itself every
 * 500 ms outside steady playback and every 3000 ms during it. paint reads the player's fields
 * directly, so it shows whatever state the decoding and playback threads have set.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.util.Timer;
import com.nttdocomo.util.TimerListener;

final class PlayerCanvas extends Canvas implements TimerListener {
   private MediaImage background = null;
   private int width = this.getWidth();
   private int height = this.getHeight();
   private iAppOgg app = null;
   private VorbisPlayerPanel player = null;
   private Timer timer = new Timer();
   /**
    * Vertices of the play triangle drawn by fillPolygon in paint.
    */
   private int[] playIconX = new int[]{108, 108, 144};
   private int[] playIconY = new int[]{146, 182, 164};
   private Font font = Font.getFont(1896875008);
   private boolean showDebug = false;
   // queued commands: command in the top byte, value in the low 16 bits
   private int[] keyQueue = new int[16];
   /**
    * queueTail counts entries written; timerExpired empties the queue by setting queueHead to
    * queueTail.
    */
   private int queueHead = 0;
   private int queueTail = 0;

   PlayerCanvas(iAppOgg app, VorbisPlayerPanel player) {
      this.app = app;
      this.player = player;
      this.timer.setListener(this);
      this.timer.setTime(3000);
      this.timer.start();

      try {
         this.background = MediaManager.getImage("resource:///waka.gif");
         this.background.use();
      } catch (Exception ignored) {
      }

   }

   public final void paint(Graphics graphics) {
      // Everything drawn between lock and unlock(true) is shown together when unlocked.
      graphics.lock();
      if (this.background != null) {
         try {
            graphics.drawImage(this.background.getImage(), 0, 0);
         } catch (Exception ignored) {
         }
      } else {
         graphics.setColor(Graphics.getColorOfName(Graphics.BLACK));
         graphics.clearRect(0, 0, this.width, this.height);
      }

      graphics.setFont(this.font);
      // Shows the play triangle unless playback is steady; the pause bars appear only when
      // decoding, playing, not stopped and not seeking.
      if (!this.player.decoding || !this.player.playing || this.player.stopped || this.player.seekMode != 0) {
         graphics.setColor(Graphics.getColorOfName(3));
         graphics.fillPolygon(this.playIconX, this.playIconY, 3);
      } else {
         graphics.setColor(Graphics.getColorOfName(5));
         graphics.fillRect(113, 146, 6, 38);
         graphics.fillRect(126, 146, 6, 38);
      }

      graphics.setColor(Graphics.getColorOfName(5));
      // Maps volume 0..100 onto a rise of 0..75 pixels: 100 gives 302 >> 2 = 75, so the bar is
      // drawn at y 99, while 0 leaves it at y 174.
      int volumeLevel = 3 * this.player.volume + 2 >> 2;
      graphics.fillRect(216, 174 - volumeLevel, 19, 2);
      int markerX = 0;
      if (this.player.fileCount > 0) {
         // While seeking (seekMode nonzero) the marker follows the chosen seek position instead
         // of the playing chunk.
         if (this.player.seekMode == 0) {
            // Spreads chunk positions over 117 pixels starting at x 63; with 10 files and chunk 5,
            // (5*117+1)/10 = 58, so the marker sits at x 121.
            markerX = (this.player.startIndex % this.player.fileCount * 117 + 1) / this.player.fileCount;
         } else {
            markerX = (this.player.seekIndex % this.player.fileCount * 117 + 1) / this.player.fileCount;
         }

         markerX += 63;
         graphics.fillRect(markerX, 216, 2, 19);
      }

      graphics.setColor(Graphics.getColorOfName(3));
      graphics.drawString(this.player.logText, 0, 60);
      graphics.setColor(Graphics.getColorOfName(Graphics.WHITE));
      graphics.drawString("Title: " + this.player.trackName, 0, 80);
      if (this.player.fileCount > 0 && this.player.sampleCount > 0) {
         // Integer division gives whole minutes: fileCount 100, sampleCount 441000 and sampleRate
         // 44100 give 1000 / 60 = 16.
         int total = this.player.fileCount * this.player.sampleCount / this.player.sampleRate / 60;
         graphics.drawString("Total: " + total + " min.", 0, 90);
         if (this.player.seekMode == 0) {
            graphics.drawString("Pos  : " + this.player.startIndex % this.player.fileCount + " / " + this.player.fileCount, 0, 100);
         } else {
            graphics.drawString("Pos  : " + this.player.seekIndex % this.player.fileCount + " / " + this.player.fileCount, 0, 100);
         }
      }

      graphics.drawString("rate(ch): " + this.player.sampleRate + "(" + this.player.channels + ")", 0, 110);
      if (this.showDebug) {
         graphics.drawString("F r/p:" + this.player.fileIndex + "/" + this.player.startIndex, 0, 120);
         graphics.drawString("r/p  :" + this.player.decodedCount + "/" + this.player.playedCount, 0, 130);
         graphics.drawString("samp :" + this.player.sampleCount, 0, 140);
         graphics.drawString("Tenc :" + this.player.decoding, 0, 150);
         graphics.drawString("Tplay:" + this.player.playing, 0, 160);
         graphics.drawString("Pause:" + this.player.seekMode, 0, 170);
         graphics.drawString("Stop :" + this.player.stopped, 0, 180);
         graphics.drawString("Delay:" + this.player.frameDelay + "," + this.player.completeDelay, 0, 190);
      }

      graphics.unlock(true);
   }

   public final void timerExpired(Timer expired) {
      // A stop flag set while a thread still runs is handled by a full stop before anything
      // queued.
      if (this.player.stopped && (this.player.decoding || this.player.playing)) {
         this.player.stop();
         this.repaint();
      } else if (this.queueHead != this.queueTail) {
         // Only the newest queued command runs; moving queueHead to queueTail drops older entries,
         // so several quick presses lead to a single start.
         int queueLast = this.queueTail - 1;
         this.queueHead = this.queueTail;
         int command = this.keyQueue[queueLast % 16] >>> 24;
         // Only the low 16 bits of the queued value come back here.
         int value = this.keyQueue[queueLast % 16] & 0xffff;
         if (command == 64) {
            this.player.logText = "Now Loading...";
            // startIndex gets the value before the initIndex offset that may be added below.
            this.player.startIndex = value;
            this.repaint();
            this.player.stopped = false;
            if (this.player.needsIndex) {
               this.player.needsIndex = false;
               byte[] data = null;

               // retry until the index file could be downloaded
               while (data == null) {
                  String[] lines;
                  // The loop ends as soon as fetch returns data, even if parsePairs rejects it;
                  // the counts then keep their old values and value gets no initIndex offset.
                  if ((lines = VorbisPlayerPanel.parsePairs(data = this.player.fetch(this.player.basePath + this.player.trackNames[this.player.trackIndex] + "/index.txt", null))) != null) {
                     this.player.fileCount = VorbisPlayerPanel.lookupInt(lines, "FILES");
                     this.player.sampleCount = VorbisPlayerPanel.lookupInt(lines, "SAMPLES");
                     this.player.initIndex = VorbisPlayerPanel.lookupInt(lines, "INIT");
                     value += this.player.initIndex;
                  }
               }
            }

            this.player.playTrack(value);
         } else if (command == 32) {
            if (this.player.playbackThread != null) {
            }
         } else if (command == 16 && this.player.preloader != null) {
         }
      } else {
         this.repaint();
      }

      // Same steady-playback test as in paint: 500 ms polling outside it, 3000 ms during it.
      if (!this.player.decoding || !this.player.playing || this.player.stopped || this.player.seekMode != 0) {
         this.timer.stop();
         this.timer.setTime(500);
      } else {
         this.timer.stop();
         this.timer.setTime(3000);
      }

      this.timer.start();
   }

   public final void processEvent(int type, int param) {
      if (type == 0) {
         // Stops playback and sets needsIndex, so the next start request downloads index.txt again
         // before playing.
         if (param == 21) {
            this.player.stop();
            this.player.needsIndex = true;
            this.repaint();
         } else if (param == 22) {
            this.app.setPlayerVisible(true);
         } else if (param == 20) {
            // During steady playback this key only toggles seek mode: entering copies the playing
            // chunk into seekIndex, and leaving drops the choice by resetting it to initIndex.
            if (this.player.decoding && this.player.playing && !this.player.stopped) {
               if (this.player.seekMode > 0) {
                  this.player.seekMode = 0;
                  this.player.seekIndex = this.player.initIndex;
               } else {
                  this.player.seekMode = 1;
                  this.player.seekIndex = this.player.startIndex;
               }

               this.repaint();
               return;
            }

            // Command 64 goes in the top byte; the timer is reset to 1 ms so that it runs almost
            // at once.
            this.keyQueue[this.queueTail % 16] = 64 << 24 | this.player.seekIndex;
            ++this.queueTail;
            // Reset only after queueing, so the queued entry keeps the chosen position.
            this.player.seekIndex = this.player.initIndex;
            this.player.seekMode = 0;
            this.timer.stop();
            this.timer.setTime(1);
            this.timer.start();
         } else if (param == 16) {
            // The first press enters seek mode at the playing chunk; further presses stop playback
            // and step back.
            if (this.player.seekMode == 0) {
               this.player.seekMode = 1;
               this.player.seekIndex = this.player.startIndex;
            } else {
               this.player.stop();
               // Steps by a sixteenth of the file count, at least one chunk: 100 files give 6, 10
               // files give 1.
               int jumpStep = this.player.fileCount >> 4;
               if (jumpStep == 0) {
                  jumpStep = 1;
               }

               this.player.seekIndex -= jumpStep;
               if (this.player.seekIndex < 0) {
                  this.player.seekIndex = 0;
               }
            }

            this.repaint();
         } else if (param == 18) {
            if (this.player.seekMode == 0) {
               this.player.seekMode = 1;
               this.player.seekIndex = this.player.startIndex;
            } else {
               this.player.stop();
               int jumpStep = this.player.fileCount >> 4;
               if (jumpStep == 0) {
                  jumpStep = 1;
               }

               this.player.seekIndex += jumpStep;
               // Caps at fileCount - jumpStep, 94 for 100 files; with fileCount 0 the cap is -1
               // and the next check raises it to 0.
               if (this.player.seekIndex > this.player.fileCount - jumpStep) {
                  this.player.seekIndex = this.player.fileCount - jumpStep;
               }

               if (this.player.seekIndex < 0) {
                  this.player.seekIndex = 0;
               }
            }

            this.repaint();
         } else if (param == 17) {
            // Volume moves in steps of 10 within 0..100 and is also applied to both presenters of
            // a running playback thread; failures there are ignored.
            this.player.volume += 10;
            if (this.player.volume > 100) {
               this.player.volume = 100;
            }

            this.repaint();

            try {
               if (this.player.playbackThread != null) {
                  this.player.playbackThread.firstPresenter.setAttribute(4, this.player.volume);
                  this.player.playbackThread.secondPresenter.setAttribute(4, this.player.volume);
               }
            } catch (Exception ignored) {
            }
         } else if (param == 19) {
            this.player.volume -= 10;
            if (this.player.volume < 0) {
               this.player.volume = 0;
            }

            this.repaint();

            try {
               if (this.player.playbackThread != null) {
                  this.player.playbackThread.firstPresenter.setAttribute(4, this.player.volume);
                  this.player.playbackThread.secondPresenter.setAttribute(4, this.player.volume);
               }
            } catch (Exception ignored) {
            }
         } else if (param == 9) {
            // No repaint here, so the debug lines appear or vanish on the next paint.
            this.showDebug = !this.showDebug;
         } else {
            this.repaint();
         }
      }

   }
}
