/*
 * Declares one callback that draws a width-by-height rectangle, taken from srcX,srcY of an image,
 * at destX,destY.
 */
package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface RegionDrawer
{
    void drawRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY);
}
