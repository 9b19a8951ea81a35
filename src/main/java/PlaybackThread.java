import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;

/**
 * Runs in its own thread; plays the frames in player.frames through two audio presenters in turn,
 * each starting when the last reports complete, and holds player.playing true while it runs.
 */
final class PlaybackThread implements Runnable, MediaListener {
   /**
    * Frames alternate between the two presenters by playedCount parity, so one can be readied
    * while the other sounds.
    */
   AudioPresenter firstPresenter = AudioPresenter.getAudioPresenter();
   AudioPresenter secondPresenter = AudioPresenter.getAudioPresenter();
   private VorbisPlayerPanel player;
   private Thread thread = null;
   private volatile boolean stopped = false;
   /**
    * True from a presenter's play() until it reports complete.
    */
   private volatile boolean sounding = false;

   PlaybackThread(VorbisPlayerPanel player) {
      this.player = player;
      this.firstPresenter.setMediaListener(this);
      this.secondPresenter.setMediaListener(this);
      this.firstPresenter.setAttribute(4, player.volume);
      this.secondPresenter.setAttribute(4, player.volume);
      // Set before the thread starts, so playing is already true when the constructor returns.
      this.player.playing = true;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void run() {
      try {
         while (!this.stopped) {
            // finished is read before the counts, so every frame counted before it is played.
            boolean finished = this.player.finished;
            if (this.player.playedCount < this.player.decodedCount) {
               // Frame n lives in ring slot n & 7: frame 9 is in slot 1.
               this.play(this.player.playedCount & 7);
               ++this.player.playedCount;
            } else if (finished) {
               // The last, partial frame, which the preloader leaves uncounted when it has one.
               if (this.player.frames[this.player.decodedCount & 7] != null) {
                  this.play(this.player.decodedCount & 7);
               }

               // Waits for the last sound's complete, so playing turns false only after it has
               // sounded.
               while (this.sounding) {
                  Thread.sleep(this.player.completeDelay);
               }
               break;
            } else {
               Thread.sleep(this.player.frameDelay);
            }
         }
      } catch (Exception ignored) {
      }

      // release() may have dropped the player; it has then already set playing to false.
      if (this.player != null) {
         this.player.playing = false;
      }

   }

   /**
    * Readies the frame on the presenter whose turn it is, clears its slot, and plays it once the
    * other presenter is complete.
    */
   private void play(int slot) throws InterruptedException {
      // In the loop, playedCount is the frame's number. For the last partial frame it equals
      // decodedCount, so the presenters still alternate.
      AudioPresenter presenter = (this.player.playedCount & 1) == 0 ? this.firstPresenter : this.secondPresenter;
      MediaSound sound = MediaManager.getSound(this.player.frames[slot]);
      // A played slot is null, so the finished branch plays no slot twice.
      this.player.frames[slot] = null;
      sound.use();
      presenter.setSound(sound);
      while (this.sounding) {
         Thread.sleep(this.player.completeDelay);
      }

      // Set before play(). A complete reported inside play() then clears it rather than being
      // overwritten, which would leave the wait above spinning.
      this.sounding = true;
      presenter.play();
   }

   public final void mediaAction(MediaPresenter source, int type, int param) {
      if (type == AudioPresenter.AUDIO_COMPLETE) {
         this.sounding = false;
      }

   }

   /**
    * Stops the loop and both presenters, restores player.playing and drops the player.
    */
   final void release() {
      this.stopped = true;
      this.firstPresenter.stop();
      this.secondPresenter.stop();
      if (this.player != null) {
         this.player.playing = false;
         this.player = null;
      }

      // Wakes the thread from its sleeps, so it ends without waiting out a delay.
      this.thread.interrupt();
   }
}
