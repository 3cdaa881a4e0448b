/*
 * Shows a camera preview on this screen and takes a single snapshot, reporting progress through
 * the shared static state: 1 before any start, 2 after a start or reset, 3 during a grab, 4 when a
 * snapshot and its copy exist, 5 when the grab returned nothing. startCapture must run before
 * resetCapture, because the grab reads the VideoCapture it creates, and stopCapture releases that
 * capture.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public abstract class CaptureScreen extends SoundPlayer2
{
    public static int state;
    private String deviceUrl;
    private boolean showPreview;
    private boolean hideDisplay;

    public Image snapshot;
    public Image snapshotCopy;
    public Image lastImage;

    static
    {
        state = 1;
    }

    public CaptureScreen()
    {
        this.deviceUrl = "capture://video";
        this.showPreview = true;
        this.hideDisplay = false;
    }

    public final void startCapture()
    {
        CaptureScreen.state = 2;

        if (this.showPreview)
        {
            new GameCanvas2(AppHolder.getApp());
        }

        if (this.hideDisplay)
        {
            Display.getDisplay(AppHolder.getApp()).setCurrent(null);
        }

        // Frees memory and waits 200 ms after any display change and before the camera player is
        // created.
        System.gc();

        try
        {
            Thread.sleep(200L);
        }
        catch (Exception e)
        {
            // ignore
        }

        this.capture = new VideoCapture();
        // The preview is drawn on this canvas, 70 pixels down, at 240 by 320.
        this.capture.showPreview(this, 0, 70, 240, 320, this.deviceUrl);

        if (this.showPreview)
        {
            Display.getDisplay(AppHolder.getApp()).setCurrent(this);
        }
    }

    public final void resetCapture()
    {
        CaptureScreen.state = 2;
        this.snapshot = null;
        this.snapshotCopy = null;
        grabSnapshot();
    }

    private void grabSnapshot()
    {
        CaptureScreen.state = 3;
        // takeSnapshot also stops and releases the player, so the preview ends after every grab,
        // whether or not an image came back.
        this.snapshot = this.capture.takeSnapshot();

        if (this.snapshot != null)
        {
            // snapshotCopy is a separate immutable Image built from snapshot.
            this.snapshotCopy = Image.createImage(this.snapshot);
            CaptureScreen.state = 4;
        }
        else
        {
            CaptureScreen.state = 5;
        }
    }

    public final void stopCapture()
    {
        if (this.capture != null)
        {
            // Setting capture to null makes repeat calls do nothing.
            this.capture.stopAndRelease();
            this.capture = null;
        }
    }
}
