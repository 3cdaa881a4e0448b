/*
 * Abstract screen that a concrete game extends, supplying its menu font, per-frame update and
 * paint, model loading, initialisation, soft-key drawing and state load/save over data streams.
 * The final methods route lifecycle events: activate forwards to onShow, deactivate refreshes the
 * game clock, and openPauseMenu pushes mode 7 through the inherited pushMode.
 */
package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends MenuScreen {

   private int phase;

   public final void activate() {
      onShow();
   }

   /**
    * Sets phase to 1 before calling DogGame.updateClock; activate leaves phase unchanged.
    */
   public final void deactivate() {
      phase = 1;
      DogGame.updateClock(true);
   }

   public final void openPauseMenu() {
      pushMode(7);
   }

   public abstract BitmapFont getMenuFont();

   public abstract void onShow();

   public abstract void updateGame();

   public abstract boolean loadModel();

   public abstract void paintGame(Graphics g);

   public abstract void initGame();

   public abstract void drawSoftKeys(Graphics g, char[] s, char[] text);

   public abstract void load(DataInputStream in)
           throws IOException;

   public abstract void save(DataOutputStream out)
           throws IOException;
}
