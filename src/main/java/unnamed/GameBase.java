package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the callbacks that the chain calls and no class above implements.
 */
public abstract class GameBase extends GameScreen {

    /** The header image above the menus of cursors -2, -4 and -5: the banner, when one is set. */
    public final Image getHeaderImage() {
        return banner;
    }

    /** The arguments arrive as source x, y, width, height, then destination x, y. */
    public final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
}
