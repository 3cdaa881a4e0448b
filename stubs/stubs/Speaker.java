// Stand-in for the phone's loudspeaker on a machine without a sound device (Java Sound finds no
// line there, so MicroEmulator's WAV player cannot play): a Java Sound mixer, offered only when
// the setting stubs.speaker is true, whose clips play silently in real time. A clip takes the
// length of its sound, reports its position as it goes and sends START and STOP events, so a
// player ends its media as on a device.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The provider offers one mixer, the mixer hands out only PCM clips, and each clip times itself
 * from the system clock on a thread that waits out every pass, so position and START and STOP
 * events follow real time while no audio reaches any device.
 */
public final class Speaker extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Speaker", "stubs", "Loudspeaker stand-in", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return Boolean.getBoolean("stubs.speaker") ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO || !Boolean.getBoolean("stubs.speaker")) throw new IllegalArgumentException();
        return new SpeakerMixer();
    }

    /** Lines common to the mixer and its clips: open state, listeners and no controls. */
    abstract static class SpeakerLine implements Line {
        final Vector listeners = new Vector();
        boolean open;

        void send(LineEvent.Type type, long position) {
            LineEvent event = new LineEvent(this, type, position);
            for (int i = 0; i < listeners.size(); i++) {
                ((LineListener) listeners.elementAt(i)).update(event);
            }
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no control " + type);
        }

        public void addLineListener(LineListener listener) {
            listeners.addElement(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.removeElement(listener);
        }
    }

    static final class SpeakerMixer extends SpeakerLine implements Mixer {
        private static final Line.Info CLIP = new Line.Info(Clip.class);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIP};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {CLIP} : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        /** Clips of PCM sound. */
        public boolean isLineSupported(Line.Info info) {
            // Only a Line.Info class that SpeakerClip can stand for, such as Clip, DataLine or
            // Line, passes; a request for a SourceDataLine gets no line from this mixer.
            if (!info.getLineClass().isAssignableFrom(SpeakerClip.class)) return false;
            if (!(info instanceof DataLine.Info)) return true;
            AudioFormat[] formats = ((DataLine.Info) info).getFormats();
            for (int i = 0; i < formats.length; i++) {
                AudioFormat.Encoding encoding = formats[i].getEncoding();
                if (!AudioFormat.Encoding.PCM_SIGNED.equals(encoding) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) return false;
            }
            return true;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return new SpeakerClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty, unlike Mixer, which lists the source lines currently open on it; clips
         * from getLine are not tracked.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }
    }

    /** Plays its frames in real time without sound; loops play the whole clip again. */
    static final class SpeakerClip extends SpeakerLine implements Clip {
        private AudioFormat format;
        private byte[] data = new byte[0];
        private int frames;
        private int position;
        private int loopsLeft;
        private long startedAt;
        private int startedFrom;
        private Thread playing;

        public synchronized void open(AudioFormat format, byte[] data, int offset, int length) {
            if (open) throw new IllegalStateException("already open");
            this.format = format;
            this.data = new byte[length];
            System.arraycopy(data, offset, this.data, 0, length);
            // Unlike Clip, which throws IllegalArgumentException when length is not a whole number
            // of frames, any remainder is dropped: 10 bytes of 4-byte frames give 2 frames.
            frames = length / Math.max(1, format.getFrameSize());
            position = 0;
            open = true;
            send(LineEvent.Type.OPEN, 0);
        }

        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            open(stream.getFormat(), bytes, 0, bytes.length);
        }

        public void open() {
            open(format != null ? format : new AudioFormat(8000f, 16, 1, true, false), data, 0, data.length);
        }

        private float rate() {
            return format.getFrameRate() > 0 ? format.getFrameRate() : format.getSampleRate();
        }

        public void start() {
            synchronized (this) {
                if (!open || playing != null) return;
                if (position >= frames) position = 0;
                startedAt = System.currentTimeMillis();
                startedFrom = position;
                final Thread thread = new Thread() {
                    public void run() {
                        play(this);
                    }
                };
                playing = thread;
                thread.start();
            }
            send(LineEvent.Type.START, startedFrom);
        }

        /** Waits out each pass of the clip, then stops at its end; events go out unlocked. */
        void play(Thread thread) {
            synchronized (this) {
                while (true) {
                    if (playing != thread) return;
                    // Remaining time of this pass in milliseconds, from the wall clock: 16000
                    // frames at 8000 frames per second from frame 0, started 500 ms ago, leave
                    // 2000 - 500 = 1500 ms.
                    long left = (long) ((frames - startedFrom) * 1000 / rate()) - (System.currentTimeMillis() - startedAt);
                    if (left > 0) {
                        try {
                            wait(left);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else if (loopsLeft != 0) {
                        if (loopsLeft > 0) loopsLeft--;
                        startedAt = System.currentTimeMillis();
                        startedFrom = 0;
                    } else {
                        playing = null;
                        position = frames;
                        break;
                    }
                }
            }
            send(LineEvent.Type.STOP, frames);
        }

        public void loop(int count) {
            synchronized (this) {
                loopsLeft = count;
            }
            start();
        }

        public void stop() {
            synchronized (this) {
                if (playing == null) return;
                position = getFramePosition();
                playing = null;
                notifyAll();
            }
            send(LineEvent.Type.STOP, position);
        }

        public void close() {
            stop();
            synchronized (this) {
                if (!open) return;
                open = false;
            }
            send(LineEvent.Type.CLOSE, position);
        }

        public synchronized int getFramePosition() {
            if (playing == null) return position;
            int played = startedFrom + (int) ((System.currentTimeMillis() - startedAt) * rate() / 1000);
            return Math.min(played, frames);
        }

        public long getLongFramePosition() {
            return getFramePosition();
        }

        public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (getFramePosition() * 1000000L / rate());
        }

        public synchronized void setFramePosition(int frame) {
            position = Math.max(0, Math.min(frame, frames));
            if (playing != null) {
                startedAt = System.currentTimeMillis();
                startedFrom = position;
                notifyAll();
            }
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition(format == null ? 0 : (int) (microseconds * rate() / 1000000L));
        }

        public void setLoopPoints(int start, int end) {
            // Unlike Clip, which accepts loop points within the data, any call throws here, and
            // loops always replay from frame 0.
            throw new IllegalArgumentException("loops play the whole clip");
        }

        public int getFrameLength() {
            return frames;
        }

        public long getMicrosecondLength() {
            return format == null ? 0 : (long) (frames * 1000000L / rate());
        }

        public synchronized void drain() {
            while (playing != null) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void flush() {
        }

        public synchronized boolean isRunning() {
            return playing != null;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return data.length;
        }

        public int available() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(Clip.class, format);
        }
    }
}
