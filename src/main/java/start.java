import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that hands the display and game thread over to GameScreen.
 */
public class start extends MIDlet {
   private GameScreen game;

   public start() {
      this.game = new GameScreen();
      this.game.attach(this);
   }

   public void startApp() {
      // When the game did not initialize, attach is tried again, and the app exits if that sets
      // exitRequested.
      if(!this.game.initialized) {
         this.game.attach(this);
         if(this.game.exitRequested) {
            this.notifyDestroyed();
            return;
         }
      }

      Display display = Display.getDisplay(this);
      display.setCurrent(this.game);
      // The game thread is started only once, so resuming after a pause does not start a second
      // loop.
      if(this.game.gameThread == null) {
         this.game.gameThread = new Thread(this.game);
         this.game.gameThread.start();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.game.stopGame();
   }
}
