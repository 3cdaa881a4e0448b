// Stand-in for MicroEmulator's javax.microedition.media.Manager, put before microemu-midp on the
// class path (the stubs jar comes first): it answers the capture locators of the phone's camera and
// microphone, which MicroEmulator's Manager does not know, with a stubs.CapturePlayer, and hands
// stream playback on to MicroEmulator's own players as its Manager does, each in a
// stubs.StreamPlayer that adds the volume control and duration they lack; data they cannot open is
// refused with a MediaException, as a phone's Manager refuses it.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

import stubs.CapturePlayer;
import stubs.StreamPlayer;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator) || "capture://image".equals(locator)
                || "capture://audio".equals(locator)) {
            return new CapturePlayer(locator);
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        byte[] data = bytes.toByteArray();
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            if (!player.open(new ByteArrayInputStream(data), type)) throw new MediaException("cannot play " + type);
            MIDletBridge.addMediaPlayer(player);
            return new StreamPlayer(player, data, type);
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            if (!player.open(new ByteArrayInputStream(data), type)) throw new MediaException("cannot play " + type);
            MIDletBridge.addMediaPlayer(player);
            return new StreamPlayer(player, data, type);
        }
        return null;
    }
}
