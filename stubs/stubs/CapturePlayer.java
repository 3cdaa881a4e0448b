// Stand-in for the phone's camera and microphone (JSR-135 capture players). For capture://video and
// capture://image the VideoControl's snapshot is the bytes of the image file named by the setting
// stubs.camera.image; for capture://audio the RecordControl records the bytes of the WAV file named
// by stubs.microphone.wav. The defaults are the sample files in stubs/.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * One object serves as the player and as its own VideoControl or RecordControl, chosen by whether
 * the locator ends in audio; nothing is captured live, and the snapshot and the recording both
 * come from files through readFile.
 */
public final class CapturePlayer implements Player, VideoControl, RecordControl {

    private final boolean audio;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private OutputStream recordStream;
    private boolean recording;

    public CapturePlayer(String locator) {
        audio = locator.endsWith("audio");
    }

    static byte[] readFile(String setting, String sample) throws IOException {
        InputStream in = new FileInputStream(System.getProperty(setting, sample));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void notify(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public void realize() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException();
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            notify(PlayerListener.STARTED, new Long(0));
        }
    }

    public void stop() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException();
        if (state == STARTED) {
            state = PREFETCHED;
            notify(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate() {
        if (state == CLOSED) throw new IllegalStateException();
        if (state == PREFETCHED || state == STARTED) state = REALIZED;
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            recording = false;
            notify(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return audio ? "audio/x-wav" : "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Unlike JSR-135, which throws IllegalStateException here for an unrealized or closed player,
     * this returns the controls in any state.
     */
    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException();
        if (type.endsWith(audio ? "RecordControl" : "VideoControl")) return this;
        return null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return readFile("stubs.camera.image", "stubs/camera.png");
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        recording = true;
    }

    public void commit() throws IOException {
        if (recording) {
            // The whole file is written, however long recording lasted, where a real RecordControl
            // writes only what it captured.
            recordStream.write(readFile("stubs.microphone.wav", "stubs/microphone.wav"));
            recording = false;
        }
    }
}
