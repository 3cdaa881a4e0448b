package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interface for a class that can draw
 * a region of graphics to a given
 * destination graphics object.
 */
public interface RegionDrawer
{
	/**
	 * Draws a region of the source image to the
	 * destination graphics object.
	 */
	public void drawRegion(Graphics g, Image sourceImage,
		int srcX, int srcY,
		int width, int height,
		int destX, int destY);
}
