package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public abstract class VideoCaptureScreen extends MediaScreen {

	/** Background capture thread reference. */
	private static Thread captureThread = null;

	/** Capture state: 1=idle, 2=started, 3=capturing, 4=frame ready, 5=no frame. */
	public static int captureState = 1;
	public Image previewImage;
	public Image frameImage;
	public Image snapshot;
	private String videoUrl = "capture://video";
	private boolean usePreview = true;
	private boolean useDisplay = false;

	/** Start camera capture. */
	public final void startCapture() {
		// Set before anything else so pollers see the capture as started.
		captureState = 2;

		if (usePreview) {
			// The constructor makes the blank canvas current, moving the display off this screen
			// before the player opens.
			new PreviewCanvas(AppContext.getInstance());
		}

		if (useDisplay) {
			Display.getDisplay(AppContext.getInstance()).setCurrent(null);
		}

		System.gc();
		try {
			Thread.sleep(200L);
		} catch (Exception e) {
			// ignore
		}

		player = new CameraPlayer();
		// The player covers the full 176x208 screen.
		player.start(this, 0, 0, 176, 208, videoUrl);

		if (usePreview) {
			// Switches the display back to this screen once the player is running.
			Display.getDisplay(AppContext.getInstance()).setCurrent(this);
		}
	}

	/**
	 * Grabs a frame on a background thread.
	 */
	public final void startGrab() {
		// Reset before the thread starts, so a stale 4 or 5 is never read as this grab's result.
		captureState = 2;
		previewImage = null;
		frameImage = null;

		captureThread = new Thread() {
			private final VideoCaptureScreen owner;

			{
				owner = VideoCaptureScreen.this;
			}

			public final void run() {
				VideoCaptureScreen.runCapture(owner);
			}
		};
		captureThread.start();
	}

	/**
	 * Captures a single frame from the player.
	 * Called from the grab thread.
	 */
	private void captureFrame() {
		captureState = 3;
		previewImage = player.capture();
		if (previewImage != null) {
			// Image.createImage(Image) gives an immutable copy independent of the captured image.
			frameImage = Image.createImage(previewImage);
			captureState = 4;
		} else {
			captureState = 5;
		}
	}

	/** Stop and release camera player resources. */
	public final void stopCapture() {
		// Only the reference is cleared; a running grab thread is not interrupted.
		captureThread = null;

		if (player != null) {
			player.stop();
			player = null;
		}

		System.gc();
		try {
			Thread.sleep(250L);
		} catch (Exception e) {
			// ignore
		}
	}

	/** Static capture runner for the background thread. */
	public static void runCapture(VideoCaptureScreen screen) {
		screen.captureFrame();
	}
}
