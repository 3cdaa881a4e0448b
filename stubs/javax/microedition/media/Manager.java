// Stand-in for MicroEmulator's javax.microedition.media.Manager, put before microemu-midp on the
// class path (the stubs jar comes first): it answers the capture locators of the phone's camera and
// microphone, which MicroEmulator's Manager does not know, with a stubs.CapturePlayer, and hands
// stream playback on to MicroEmulator's own players as its Manager does.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

import stubs.CapturePlayer;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator) || "capture://image".equals(locator)
                || "capture://audio".equals(locator)) {
            return new CapturePlayer(locator);
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }
}
