/*
 * Starts the application by creating and starting the player with the source URL, then shows the
 * canvas that controls it.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

public class iAppOgg extends IApplication {
   private VorbisPlayerPanel player = null;
   private PlayerCanvas canvas = null;

   public void start() {
      this.player = new VorbisPlayerPanel();
      this.player.start(this, this.getSourceURL());
      this.canvas = new PlayerCanvas(this, this.player);
      Display.setCurrent(this.canvas);
   }

   public final void setPlayerVisible(boolean visible) {
      // Logging is enabled only while the player panel itself is shown.
      this.player.logEnabled = visible;
      if (visible) {
         Display.setCurrent(this.player);
         this.player.appendLog("");
      } else {
         Display.setCurrent(this.canvas);
      }

   }
}
