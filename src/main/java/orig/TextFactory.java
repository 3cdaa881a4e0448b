package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The link between GameScreen and DogGame. It draws image regions for the glyph and sprite atlases.
 */
public abstract class TextFactory extends GameScreen
{
    /**
     * When false, saving drops the first item of each of the seven grid categories.
     */
    public static boolean keepGrid;

    public final void drawRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
}
