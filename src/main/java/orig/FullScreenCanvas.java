/*
 * Makes a full-screen game canvas that keeps key events; flush repaints and waits until the paint
 * finishes.
 */
package orig;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullScreenCanvas extends GameCanvas
{
    public FullScreenCanvas() {
        super(false);
        this.setFullScreenMode(true);
    }

    public final void flush() {
        this.repaint();
        this.serviceRepaints();
    }
}
