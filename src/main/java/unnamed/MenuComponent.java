/*
 * Makes subclasses supply a bitmap font and draw the soft-key labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract public class MenuComponent extends MenuScreen {

    public abstract void drawSoftKeys(Graphics g, char[] left, char[] right);
    public abstract BitmapFont getFont();
    
}
