// Stand-in for what the phone's stream players have and MicroEmulator's WAV and MIDI players lack:
// those answer every getControl with null and every getDuration with 0, where a MIDP 2.0 phone's
// players have a VolumeControl and know the length of their media. This player hands everything
// else to MicroEmulator's player; it reports the duration measured from the sound's data, and its
// VolumeControl keeps the level and mute state it is given (MicroEmulator plays at its own volume).
package stubs;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class StreamPlayer implements Player, VolumeControl {

    private final Player player;
    private final long duration;
    private int level = 100;
    private boolean muted;

    public StreamPlayer(Player player, byte[] data, String type) {
        this.player = player;
        this.duration = duration(data, type);
    }

    /** The length of a WAV or MIDI sound in microseconds, TIME_UNKNOWN when it cannot be read. */
    static long duration(byte[] data, String type) {
        try {
            if ("audio/midi".equals(type)) {
                return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            }
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            return (long) (stream.getFrameLength() * 1000000L / stream.getFormat().getFrameRate());
        } catch (Exception e) {
            return TIME_UNKNOWN;
        }
    }

    public Control getControl(String type) {
        if (type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl")) return this;
        return player.getControl(type);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void realize() throws MediaException {
        player.realize();
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void deallocate() {
        player.deallocate();
    }

    public void close() {
        player.close();
    }

    public long setMediaTime(long now) throws MediaException {
        return player.setMediaTime(now);
    }

    public long getMediaTime() {
        return player.getMediaTime();
    }

    public int getState() {
        return player.getState();
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return player.getContentType();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void addPlayerListener(PlayerListener listener) {
        player.addPlayerListener(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        player.removePlayerListener(listener);
    }
}
