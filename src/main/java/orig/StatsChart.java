package orig;

import javax.microedition.lcdui.Graphics;

/**
 * Between GameScene2 and GameMenu: the help computer's chart of the dog's five needs over time.
 */
public abstract class StatsChart extends GameScene2 {
   // one colour per history row, as GameScene3.drawDebug colours the five levels
   private static final int[] needColors = new int[]{16711680, 255, 16776960, 65280, 16711935};

   /**
    * Plots the 40 samples of each need, 0 percent at the bottom of the box and 100 at the top,
    * the oldest sample on the left.
    */
   public final void drawGraph(Graphics g, int x, int y, int w, int h) {
      int[] history = GameBase.dog.levelHistory;
      g.setColor(16777215);
      g.fillRect(x, y, w, h);
      g.setColor(0);
      g.drawRect(x, y, w - 1, h - 1);

      for(int row = 0; row < 5; ++row) {
         g.setColor(needColors[row]);

         for(int i = 1; i < 40; ++i) {
            int y0 = y + h - 1 - history[row * 40 + i - 1] * (h - 1) / 100;
            int y1 = y + h - 1 - history[row * 40 + i] * (h - 1) / 100;
            g.drawLine(x + (i - 1) * (w - 1) / 39, y0, x + i * (w - 1) / 39, y1);
         }
      }
   }

   /**
    * A colour square per need, each followed by its latest percent, left to right.
    */
   public final void drawStatLabels(Graphics g, int x, int y) {
      int[] history = GameBase.dog.levelHistory;
      int size = DogGame.fonts[0].height;

      for(int row = 0; row < 5; ++row) {
         g.setColor(needColors[row]);
         g.fillRect(x, y, size, size);
         char[] text = Integer.toString(history[row * 40 + 39]).toCharArray();
         DogGame.drawText(g, text, 0, x + size + 2, y);
         x += size * 2 + 2 + DogGame.measureText(text, 0);
      }
   }
}
