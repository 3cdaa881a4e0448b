package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Records audio through loader and saves or plays it as WAV. Holds at most one Player at a time.
 */
public abstract class SoundPlayer2 extends MenuComponent {

    public VideoCapture loader;

    public Player player = null;
    private String resourceName;
    private boolean dataLoaded;
    private byte[] audioData;


    public final boolean open(String name) {
        loader = new VideoCapture();
        resourceName = name;
        audioData = null;
        // Marks a recording as in progress, so readData collects it once and release stops it if
        // it was never read.
        dataLoaded = true;
        return loader.startAudioRecord();
    }

    public final boolean readData() {
        boolean result = false;
        try {
            if (dataLoaded) {
                audioData = loader.finishRecording();
                // Cleared before the length check, so a second call returns false. Recordings of
                // 100 bytes or fewer count as failures.
                dataLoaded = false;
                if (audioData.length > 100) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    public final boolean loadPlayer() {
        boolean result = false;
        try {
            result = MediaStore.saveBytes(resourceName, audioData);
        } catch (Exception e) {
            result = false;
        }
        // Dropped even when saving fails, so playData has to run before this.
        audioData = null;
        return result;
    }

    public final boolean playData(PlayerListener listener) {
        boolean result = false;
        // The previous player is closed first, so only one sound plays at a time.
        if (player != null) {
            player.close();
            player = null;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(audioData);
        try {
            player = MediaStore.createPlayer(stream, "audio/x-wav");
            if (listener != null) {
                player.addPlayerListener(listener);
            }
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(15);
            player.start();
            result = true;
        } catch (Exception e) {
            result = false;
            System.out.println(new StringBuffer().append("audioCapturePlayRawData ").append(e.getMessage()).toString());
        }
        return result;
    }

    public final boolean playResource(String resource, PlayerListener listener) {
        boolean result = false;
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            player = MediaStore.createPlayer(MediaStore.openStream(getClass(), resource), "audio/x-wav");
            if (listener != null) {
                player.addPlayerListener(listener);
            }
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(15);
            player.start();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        if (dataLoaded) {
            if (loader != null) {
                loader.stopAndRelease();
                loader = null;
            }
            dataLoaded = false;
        }
    }

}
