/*
 * Wraps a Mobile Media API player for three jobs: a camera preview on a canvas, a one-shot
 * snapshot, and audio recording into memory. showPreview creates and starts the player, and
 * takeSnapshot then grabs a frame and releases everything. startAudioRecord and finishRecording
 * form a second pair, with the recorded bytes collected in recordBuffer. stopAndRelease is the
 * shared teardown and clears the player, the controls and the buffer. Failures are caught, and
 * callers see them only as no preview, a null image, a false start or null bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture
{
    private Player player;
    private VideoControl videoControl;
    private RecordControl recordControl;
    private ByteArrayOutputStream recordBuffer;

    /**
     * A null format asks getSnapshot for the device's default encoding.
     */
    private static final String defaultSnapshotFormat = null;

    /**
     * Tried in order when showPreview is given a null URL.
     */
    private static final String[] captureUrls =
        {
            "capture://image",
            "capture://video"
        };

    public VideoCapture()
    {
        super();

        this.player = null;
        this.videoControl = null;
        this.recordControl = null;
        this.recordBuffer = null;
    }

    public final void showPreview(Canvas canvas, int posX, int posY, int preferredWidth, int preferredHeight, String captureUrl)
    {
        try
        {
            if (captureUrl == null)
            {
                // Probe device capabilities
                for (int i = 0; i < captureUrls.length; i++)
                {
                    try
                    {
                        // createPlayer throws when a locator is unsupported, and the catch lets
                        // the loop try the next URL.
                        this.player = Manager.createPlayer(captureUrls[i]);
                        if (this.player != null)
                        {
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else
            {
                this.player = Manager.createPlayer(captureUrl);
            }

            if (this.player != null)
            {
                // The player must be realized before getControl can return its controls.
                this.player.realize();

                this.videoControl = (VideoControl) ((Controllable) this.player).getControl("VideoControl");

                if (this.videoControl != null)
                {
                    // Size and location are set before the video is made visible and the player
                    // starts.
                    this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                    this.videoControl.setDisplaySize(preferredWidth, preferredHeight);
                    this.videoControl.setDisplayLocation(posX, posY);
                    this.videoControl.setVisible(true);
                    // The player starts only when a video control exists; otherwise it stays
                    // realized until stopAndRelease.
                    this.player.start();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void stopAndRelease()
    {
        try
        {
            if (this.videoControl != null)
            {
                try
                {
                    // These calls have their own try, so a failure here does not stop the player
                    // from being stopped.
                    this.videoControl.setDisplaySize(1, 1);
                    this.videoControl.setVisible(false);
                }
                catch (Exception e)
                {
                }
            }

            if (this.player != null)
            {
                this.player.stop();
                this.player.deallocate();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // These steps run even if stop or deallocate throws, so the buffer and player are
            // closed in every case.
            if (this.recordBuffer != null)
            {
                try
                {
                    this.recordBuffer.close();
                }
                catch (Exception e)
                {
                }

                this.recordBuffer = null;
            }

            if (this.player != null)
            {
                try
                {
                    this.player.close();
                }
                catch (Exception e)
                {
                }

                this.videoControl = null;
                this.recordControl = null;
                this.player = null;

                // Runs only when a player was released.
                System.gc();
            }
        }
    }

    public final Image takeSnapshot()
    {
        Image snapshot = null;
        byte[] imageData = null;

        try
        {
            // Any failure leaves imageData null and gives a null image, but the player is still
            // released below.
            imageData = this.videoControl.getSnapshot(defaultSnapshotFormat);
        }
        catch (Exception e)
        {
        }

        try
        {
            // Always waits one second, even when no data came back.
            Thread.sleep(1000L);
        }
        catch (Exception ex)
        {
        }

        try
        {
            if (imageData != null)
            {
                snapshot = Image.createImage(imageData, 0, imageData.length);
            }
        }
        catch (Exception ex)
        {
        }

        // Each snapshot ends the session, so another snapshot needs a new showPreview.
        stopAndRelease();

        return snapshot;
    }

    public final boolean startAudioRecord()
    {
        boolean recordStarted = true;

        try
        {
            this.player = Manager.createPlayer("capture://audio");

            this.player.realize();

            // If recording is unsupported, the control is null, the next use of it throws, and the
            // catch releases the player and reports false.
            this.recordControl = (RecordControl) ((Controllable) this.player).getControl("RecordControl");

            // create record buffer for the player's content type
            this.recordBuffer = MediaStore.createHeaderStream(this.player.getContentType());

            this.recordControl.setRecordStream(this.recordBuffer);
            this.recordControl.startRecord();

            this.player.start();
        }
        catch (Exception e)
        {
            stopAndRelease();
            recordStarted = false;
        }

        return recordStarted;
    }

    public final byte[] finishRecording()
    {
        byte[] recordedBytes = null;

        try
        {
            // commit finishes the recording into the buffer, and the bytes are copied out before
            // stopAndRelease closes and drops it. Without a successful start, recordControl is
            // null and the result is null.
            this.recordControl.commit();
            recordedBytes = this.recordBuffer.toByteArray();
        }
        catch (Exception e)
        {
        }
        finally
        {
            stopAndRelease();
        }

        return recordedBytes;
    }

    public static boolean isAudioCaptureSupported()
    {
        boolean supported = false;

        String propertyValue;

        // check Java ME capability property
        if ((propertyValue = System.getProperty("supports.audio.capture")) != null
            && propertyValue.length() > 0)
        {
            propertyValue = propertyValue.trim().toLowerCase();
            // After trimming and lowercasing, any value that does not start with "false" or "n"
            // counts as supported, for example "true" or "yes"; a missing or empty property means
            // unsupported.
            supported = (propertyValue.startsWith("false") || propertyValue.startsWith("n")) ? false : true;
        }

        return supported;
    }
}
