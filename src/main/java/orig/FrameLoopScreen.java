/*
 * Runs a fixed-rate frame loop and watches key presses for typed codes. onKeyDown builds a code
 * that starts with '#' and sets pendingCode once the text matches a registered string. run()
 * handles that code at the start of the next frame, then latches keys, calls updateFrame under
 * frameLock, flushes and sleeps out the rest of getFrameDelay(). paint() takes the same lock,
 * draws the subclass content, then draws up to three overlay lines that the loop refreshes. When
 * running turns false, the loop ends and the midlet is told it is destroyed.
 */
package orig;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Frame loop that also reads typed '#' codes. Codes at index 0 and 1 toggle the overlay lines, and
 * later codes go to onCodeEntered.
 */
public abstract class FrameLoopScreen extends KeyHandler {
   private int frameCount;
   private long lastFrameTime;
   private char[][] infoLines;
   /**
    * Index into codes, set by onKeyDown and consumed by run(); -1 means nothing is pending.
    */
   private int pendingCode = -1;
   private int maxCodeLength;
   private StringBuffer typedBuffer;
   private Vector codes;
   public BitmapFont font;
   private final Object frameLock;

   public FrameLoopScreen() {
      this.codes = new Vector();
      this.frameLock = new Object();
      this.maxCodeLength = 0;
      this.infoLines = new char[3][];
      this.initKeys();
      this.addCode("#2005");
      this.addCode("#2006");
      this.running = true;
   }

   public abstract int getFrameDelay();

   public final void addCode(String code) {
      this.codes.addElement(code);
      this.maxCodeLength = Math.max(code.length(), this.maxCodeLength);
   }

   public abstract void onCodeEntered(String code);

   public final void onKeyDown(int key) {
      if(key == '#') {
         this.typedBuffer = new StringBuffer();
      }

      if(this.typedBuffer != null) {
         // Unless the key is '*' or '#', the buffer is dropped when it is already maxCodeLength
         // long or the key is not a digit 0 to 9. Pressing '#', '2', '0', '0', '5' matches index
         // 0.
         if((this.typedBuffer.length() >= this.maxCodeLength || key < 48 || key > 57) && key != '*' && key != '#') {
            this.typedBuffer = null;
         } else {
            this.typedBuffer.append((char)key);
            int index = this.codes.indexOf(this.typedBuffer.toString());
            if(index != -1) {
               this.typedBuffer = null;
               this.pendingCode = index;
            }
         }

      }
   }

   public final void paint(Graphics g) {
      // Painting and updateFrame share frameLock, so a frame is never drawn in the middle of an
      // update.
      synchronized(this.frameLock) {
         this.paintContent(g);
         if((this.infoLines[0] != null || this.infoLines[2] != null) && this.font != null) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int lineHeight = this.font.getHeight() + 1;
            int y = 0;

            for(int index = 0; index < 3; ++index) {
               char[] line = this.infoLines[index];
               if(line != null) {
                  int lineWidth = this.font.measureText(line, 0, line.length);
                  g.setColor(16777215);
                  g.fillRect(0, y, lineWidth, lineHeight);
                  g.setColor(0);
                  g.drawChars(line, 0, line.length, 0, y, Graphics.TOP | Graphics.LEFT);
               }

               y += lineHeight;
            }

         }
      }
   }

   public abstract void paintContent(Graphics g);

   public final void run() {
      this.initKeys();
      this.lastFrameTime = System.currentTimeMillis();
      long lastSecond = System.currentTimeMillis();
      int framesThisSecond = 0;
      System.currentTimeMillis();

      while(this.running) {
         if(this.pendingCode != -1) {
            if(this.pendingCode == 0) {
               this.infoLines[0] = this.infoLines[0] == null?"N/A".toCharArray():null;
            } else if(this.pendingCode == 1) {
               this.infoLines[1] = this.infoLines[2] = this.infoLines[2] == null?"N/A".toCharArray():null;
            } else {
               this.onCodeEntered((String)this.codes.elementAt(this.pendingCode));
            }

            this.pendingCode = -1;
         }

         this.latchKeys();
         synchronized(this.frameLock) {
            this.updateFrame(this.getFrameDelay());
         }

         this.flush();
         ++framesThisSecond;
         ++this.frameCount;
         this.pause();
         boolean firstWait = true;

         while(true) {
            long now = System.currentTimeMillis();
            long elapsed = now - this.lastFrameTime;
            int remaining = (int)(this.getFrameDelay() - elapsed);
            if(firstWait) {
               firstWait = false;
               // The first pass always sleeps at least 1 ms, even when the frame overran. With a
               // delay of 50 and 20 ms elapsed, the loop sleeps 30 ms and then exits on the next
               // pass.
               remaining = Math.max(1, remaining);
            }

            if(remaining <= 0) {
               // lastFrameTime moves to the moment the wait ends, so the next frame's delay is
               // counted from here.
               this.lastFrameTime = now;
               char[][] lines = this.infoLines;
               // Once a second, refresh the frame rate line
               if(now - lastSecond > 1000L) {
                  lastSecond = now;
                  if(lines[0] != null) {
                     lines[0] = Integer.toString(framesThisSecond).toCharArray();
                  }

                  framesThisSecond = 0;
               }

               // The memory lines are refreshed on every frame, while the frame rate line changes
               // only once a second.
               if(lines[2] != null) {
                  lines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                  lines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
               }

               break;
            }

            try {
               Thread.sleep(remaining);
            } catch (Exception e) {
            }
         }
      }

      // Reached only after running becomes false.
      if(App.getMidlet() != null) {
         App.getMidlet().notifyDestroyed();
      }

   }

   public abstract void updateFrame(int delay);
}
