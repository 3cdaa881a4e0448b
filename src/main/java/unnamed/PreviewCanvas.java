/*
 * An empty canvas that makes itself the current display when built; startCapture shows it before
 * starting the camera player.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import javax.microedition.midlet.MIDlet;

public final class PreviewCanvas extends Canvas {
	public PreviewCanvas(MIDlet midlet) {
		// Creating an instance is enough to show it, since startCapture keeps no reference.
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void hideNotify() {
	}

	public final void paint(Graphics g) {
	}

	public final void showNotify() {
	}
}
