package unnamed;

import com.nokia.mid.ui.FullCanvas;

/**
 * Canvas base adding a synchronous repaint.
 */
public abstract class RepaintCanvas extends FullCanvas {

	/** Repaint and flush – ensures the framebuffer updates. */
	public final void refreshScreen() {
		repaint();
		// Blocks until the queued paint has finished, so the frame is on screen when this returns.
		serviceRepaints();
	}
}
