/*
 * Records audio with a VideoCapture into memory, and can write those bytes through MediaStore or
 * play them back as WAV; playResource plays a bundled WAV resource instead. A recording runs
 * startRecording, then stopRecording, then optionally playRecording, and finally saveRecording,
 * which drops the captured bytes. The recording flag links startRecording, stopRecording and
 * release, so a capture that was never stopped is shut down on release. Both play methods close
 * any current player before creating a new one at volume level 15.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Records audio through capture and saves or plays it as WAV. Holds at most one Player at a time.
 */
public abstract class SoundPlayer2 extends MenuComponent {

    public VideoCapture capture;

    public Player player = null;
    private String resourceName;
    private boolean recording;
    private byte[] audioData;


    public final boolean startRecording(String name) {
        capture = new VideoCapture();
        resourceName = name;
        // Clears bytes from an earlier recording, so playRecording and saveRecording see only the
        // new capture.
        audioData = null;
        // Marks a recording as in progress, so stopRecording collects it once and release stops it if
        // it was never read.
        recording = true;
        return capture.startAudioRecord();
    }

    public final boolean stopRecording() {
        boolean result = false;
        try {
            if (recording) {
                // If finishRecording throws, recording stays true, so release still stops the
                // capture.
                audioData = capture.finishRecording();
                recording = false;
                // Captures of 100 bytes or fewer are kept in audioData but reported as failure. A
                // second call returns false because recording is already cleared.
                if (audioData.length > 100) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    public final boolean saveRecording() {
        boolean result = false;
        try {
            result = MediaStore.saveBytes(resourceName, audioData);
        } catch (Exception e) {
            result = false;
        }
        // Dropped even when saving fails, so playRecording has to run before this.
        audioData = null;
        return result;
    }

    public final boolean playRecording(PlayerListener listener) {
        boolean result = false;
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
            // Any failure from here on, including a missing volume control, is caught, printed and
            // returned as false.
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
            // Loads the resource relative to this class. Unlike playRecording, failures return
            // false without printing.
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
        // After a normal stopRecording the flag is clear, so capture is left as it is and only an
        // unfinished recording is stopped and dropped.
        if (recording) {
            if (capture != null) {
                capture.stopAndRelease();
                capture = null;
            }
            recording = false;
        }
    }

}
