package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class GameView extends CaptureScreen
	implements PlayerListener
{
	public static boolean active = true;
	public static boolean captureSupported = false;

	public static boolean captureDisabled = false;

	/**
	 * Only the presence of the property counts, not its value; captureDisabled overrides both
	 * checks.
	 */
	public static boolean supportsVideoCapture()
	{
		if (captureDisabled)
		{
			return false;
		}

		String property = 
			System.getProperty("supports.video.capture");
		if (!captureSupported && property == null)
		{
			return false;
		}

		return true;
	}

	public static boolean paused = false;

	public String[] imagePaths =
		{"/li.png", "/ni.png", "/pi.png"};
	public String[] maskPaths =
		{"/li_mask.png", "/ni_mask.png", "/pi_mask.png"};
	/**
	 * images, maskImages, imagePaths and maskPaths are index-parallel.
	 */
	public Image[] images = new Image[imagePaths.length];
	public Image[] maskImages = new Image[imagePaths.length];

	public FrameSet arrows;

	public int imageIndex;

	/*
	 * Brightness related variables
	 */

	/**
	 * The current brightness factor.
	 */
	public float brightness;

	/*
	 * Offset and size related variables
	 */

	public int offsetX;
	public int offsetY;

	public int imageWidth;
	public int imageHeight;

	public int canvasWidth;
	public int canvasHeight;
	private int lastWidth;
	private int lastHeight;

	public int soundIndex;

	public long playbackEnd;

	public final long[] durations =
	{
		5000, 5000, 5000, 5000, 5000
	};

	public String[] soundPaths =
		{"/bark.wav", "/whistle.wav", "/eat.wav", "/drink.wav",
		"/squeak.wav"};

	/**
	 * soundNameIds, soundPaths and durations are index-parallel, five entries each.
	 */
	public int[] soundNameIds = {'1', '2', '3', '4', '5'};

	public boolean[] soundLoaded = new boolean[soundPaths.length];

	/**
	 * Loads the game images (but not the sounds).
	 */
	public final void loadImages()
	{
		for (int i = 0; i < imagePaths.length; i++)
		{
			try
			{
				// Cleared first so that a failed load leaves null rather than the previous image.
				images[i] = null;
				images[i] =
					MediaStore.loadImage(imagePaths[i]);

				// Ends as the size of the last image that loaded, so all images are expected to
				// share one size.
				imageWidth = images[i].getWidth();
				imageHeight = images[i].getHeight();
			}
			catch (Exception ex)
			{
				images[i] = null;
			}
		}
	}

	/**
	 * Saves the current frame.
	 * @return true if the frame was saved, false otherwise
	 */
	public final boolean saveCurrentFrame()
	{
		boolean result = false;

		try
		{
			// Throws if the rectangle leaves lastImage; the catch then returns false.
			Image source = Image.createImage(lastImage,
				offsetX, offsetY, imageWidth, imageHeight,
				Sprite.TRANS_NONE);

			Image composited = MediaStore.compositeImage(source,
				maskImages[imageIndex], maskImages[imageIndex],
				0, 0, true);

			result = MediaStore.saveImage(imagePaths[imageIndex],
				composited, true);
		}
		catch (Exception e)
		{
			// ignore.
		}

		// Runs whether or not the save succeeded; its result is discarded.
		if (imageIndex == 1)
		{
			saveSkImage();
		}

		return result;
	}

	/**
	 * Saves the framed photo through /sk_mask.png as /sk.png.
	 * @return true if the frame was saved, false otherwise
	 */
	private boolean saveSkImage()
	{
		boolean success = false;

		try
		{
			Image mask = ResourceLoader.loadImage("/sk_mask.png");

			Image image = Image.createImage(lastImage,
				offsetX, offsetY, imageWidth, imageHeight,
				Sprite.TRANS_NONE);

			// Create a new image of the same size as the mask.
			Image target = Image.createImage(mask.getWidth(), 
				mask.getHeight());

			// Draw the image to the target.
			Graphics g = target.getGraphics();
			g.drawImage(image, 6, 13, 0);

			// Composite with the mask.
			target = MediaStore.compositeImage(target,
				mask, mask, 0, 0, true);

			// Save as /sk.png.
			success = MediaStore.saveImage("/sk.png", target, true);
		}
		catch (Exception ex)
		{
			// Ignore this for now.
		}

		return success;
	}

	/*
	 * Brightness methods
	 */

	/**
	 * Increases the brightness of the current image.
	 */
	public final void increaseBrightness()
	{
		// brightness is the factor given to scaleBrightness, with no bounds; at 0 or below
		// the image turns black.
		brightness += 0.05f;
		updateDisplay();
	}

	/**
	 * Decreases the brightness of the current image.
	 */
	public final void decreaseBrightness()
	{
		brightness -= 0.05f;
		updateDisplay();
	}

	/**
	 * Resets the brightness of the current image.
	 */
	public final void resetBrightness()
	{
		brightness = 1.0f;
		updateDisplay();
	}

	/**
	 * Clamps the offset to within the drawable area of the canvas.
	 */
	public final void clampOffset()
	{
		if (offsetX < 0)
		{
			offsetX = 0;
		}
		else if (offsetX + imageWidth >= canvasWidth)
		{
			// An image wider than the canvas gets a negative offset here.
			offsetX = canvasWidth - imageWidth;
		}

		if (offsetY < 0)
		{
			offsetY = 0;
		}
		else if (offsetY + imageHeight >= canvasHeight)
		{
			offsetY = canvasHeight - imageHeight;
		}
	}

	/**
	 * Centers the offset of the current image on the canvas.
	 */
	public final void centerOffset()
	{
		offsetX = (canvasWidth - imageWidth) / 2;
		offsetY = (canvasHeight - imageHeight) / 2;
	}

	/**
	 * Decreases the width of the snapshot.
	 */
	public final void shrinkWidth()
	{
		// Integer division: 1 for widths of 5 or more, 2 at 4, 3 at 3; a width of 2 divides by
		// zero.
		int diff = canvasWidth / (canvasWidth - 2);
		canvasWidth -= 2;

		// The offset moves only when clamping left a real size change.
		if (updateCanvasSize())
		{
			offsetX -= diff;
			clampOffset();
		}
	}

	/**
	 * Increases the width of the snapshot.
	 */
	public final void growWidth()
	{
		// 1 for widths of 3 or more; a width of 0 divides by zero.
		int diff = (canvasWidth + 2) / canvasWidth;
		canvasWidth += 2;

		if (updateCanvasSize())
		{
			offsetX += diff;
			clampOffset();
		}
	}

	/**
	 * Decreases the height of the snapshot.
	 */
	public final void shrinkHeight()
	{
		int diff = canvasHeight / (canvasHeight - 2);
		canvasHeight -= 2;

		if (updateCanvasSize())
		{
			offsetY -= diff;
			clampOffset();
		}
	}

	/**
	 * Increases the height of the snapshot
	 */
	public final void growHeight()
	{
		int diff = (canvasHeight + 2) / canvasHeight;
		canvasHeight += 2;

		if (updateCanvasSize())
		{
			offsetY += diff;
			clampOffset();
		}
	}

	/**
	 * Resets the canvas size to the snapshot's size.
	 */
	public final void resetCanvasSize()
	{
		// lastWidth and lastHeight are set first, so updateCanvasSize rebuilds snapshotCopy only
		// if clamping alters the size.
		lastWidth = canvasWidth = snapshot.getWidth();
		lastHeight = canvasHeight = snapshot.getHeight();

		updateCanvasSize();
	}

	public final boolean canvasSizeChanged(int newWidth, int newHeight)
	{
		if (lastWidth != newWidth || lastHeight != newHeight)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clamps the canvas size and recreates the resized snapshot copy
	 * if the size changed.
	 * @return true if the canvas size was updated, false if no
	 * size update was possible
	 */
	public final boolean updateCanvasSize()
	{
		// The minimum is checked first, so an image wider than 240 keeps the canvas at the image
		// width.
		if (canvasWidth < imageWidth)
		{
			canvasWidth = imageWidth;
		}
		else if (canvasWidth > 240)
		{
			canvasWidth = 240;
		}

		if (canvasHeight < imageHeight)
		{
			canvasHeight = imageHeight;
		}
		else if (canvasHeight > 320)
		{
			canvasHeight = 320;
		}

		if (canvasSizeChanged(canvasWidth, canvasHeight))
		{
			// The old copy is dropped and collected before the new one is allocated, so two full
			// buffers are not held at once.
			snapshotCopy = null;
			System.gc();
			snapshotCopy = MediaStore.resizeImage(snapshot,
				canvasWidth, canvasHeight);

			lastWidth = canvasWidth;
			lastHeight = canvasHeight;

			return true;
		}

		return false;
	}

	/**
	 * Updates the displayed image from the snapshot copy. Must be
	 * called each time the brightness variable is changed.
	 */
	public final void updateDisplay()
	{
		lastImage = null;
		System.gc();
		// snapshotCopy must already be built by updateCanvasSize.
		lastImage = MediaStore.scaleBrightness(snapshotCopy, brightness);
	}

	public final long getDuration(int i)
	{
		// i must be in 0..4.
		return durations[i];
	}

	/**
	 * Resets gameplay by deleting the record store and reloading
	 * the images.
	 */
	public final void clearData()
	{
		// The store is deleted first, so the reload takes images from the JAR.
		MediaStore.deleteStore();

		// Reload all images
		loadImages();

		// Also remove sound references.
		for (int i = 0; i < soundLoaded.length; i++)
		{
			soundLoaded[i] = false;
		}
	}

	/**
	 * Loads the specified sound and saves it in the record store.
	 * @param index the sound index
	 */
	public final void loadSound(int index)
	{
		// Load sound data.
		byte[] data =
			ResourceLoader.loadBytes(soundPaths[index]);

		// Store in the record store.
		MediaStore.saveBytes(soundPaths[index], data);
	}

	/**
	 * The literals equal the PlayerListener event constants.
	 */
	public void playerUpdate(Player player, String event,
			Object eventData)
	{
		if (event.compareTo("deviceUnavailable") == 0 ||
			event.compareTo("error") == 0)
		{
			changeScene(33);
		}

		if (event.compareTo("endOfMedia") == 0)
		{
			if (sceneId == 34)
			{
				changeScene(33);
			}
			if (sceneId == 35)
			{
				changeScene(41);
			}
		}
	}
}
