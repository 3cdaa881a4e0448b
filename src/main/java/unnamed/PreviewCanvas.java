package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unity.Bundlet;

/**
 * Constructing it makes it the current displayable; it paints nothing.
 */
public final class PreviewCanvas extends Canvas {
	public PreviewCanvas(Bundlet bundlet) {
		Bundlet.getDisplay(bundlet).setCurrent(this);
	}

	public final void hideNotify() {
	}

	public final void paint(Graphics g) {
	}

	public final void showNotify() {
	}
}
