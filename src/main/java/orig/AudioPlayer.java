/*
 * Plays one in-memory sound at a time through a single MMAPI Player, chosen by slot index and
 * guarded by priority. allocate must run first to size the slot arrays. setSound or loadSound then
 * fill slots, play starts one, and stop, stopPlaying or setEnabled(false) halt it. play, stop,
 * stopPlaying and allocate synchronize on one lock, so the player, the current slot and the
 * priority change together.
 */
package orig;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioPlayer extends Device
{
    private Object lock;
    private String[] contentTypes;
    private byte[][] sounds;
    private int[] volumes;
    private int[] loopCounts;
    private int priority;
    private int currentSound;
    private Player player;
    public boolean enabled;

    public AudioPlayer() {
        super();
        this.lock = new Object();
    }

    /**
     * Every slot starts with a loop count of 1 and volume 45. Calling this again drops all stored
     * sounds but leaves any open player as it is.
     */
    public final void allocate(final int count) {
        synchronized (this.lock) {
            this.sounds = new byte[count][];
            this.contentTypes = new String[count];
            this.loopCounts = new int[count];
            for (int i = 0; i < count; ++i) {
                this.loopCounts[i] = 1;
            }
            this.volumes = new int[this.sounds.length];
            for (int j = 0; j < this.volumes.length; ++j) {
                this.volumes[j] = 45;
            }
            this.currentSound = -1;
            this.priority = -1;
        }
    }

    public final boolean hasSound(final int index) {
        return this.sounds[index] != null;
    }

    /**
     * Stores a copy, so later changes to the caller's array don't reach the slot. A null array or
     * a negative index leaves the slot unchanged and returns false.
     */
    public final boolean setSound(final byte[] data, final String contentType, final int index) {
        if (!isValidIndex(index) || data == null) {
            return false;
        }
        final byte[] sound = new byte[data.length];
        System.arraycopy(data, 0, sound, 0, data.length);
        this.sounds[index] = sound;
        this.contentTypes[index] = contentType;
        return true;
    }

    public final boolean loadSound(final String path, final String contentType, final int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        try {
            return this.setSound(ImageLoader.readResourceBytes(path), contentType, index);
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final void stopSound() {
        if (this.lock != null) {
            this.stopPlaying();
        }
    }

    public final void play(final int index, final int newPriority) {
        synchronized (this.lock) {
            if (!this.enabled || !isValidIndex(index)) {
                return;
            }
            // a started sound of higher priority keeps playing
            if (this.player != null && this.priority > newPriority && this.player.getState() == Player.STARTED) {
                // The test is strictly greater: with priority 5 still started, play(i, 3) stops
                // here but play(i, 5) goes on.
                return;
            }
            // Replaying the current slot keeps its prefetched player and only rewinds it. Any
            // other slot closes the player, so a new one is built from the new data.
            if (this.currentSound == index) {
                this.stop(index);
            }
            else {
                this.closePlayer();
            }
            try {
                if (this.player == null) {
                    this.player = MediaStore.createPlayer(new ByteArrayInputStream(this.sounds[index]), this.contentTypes[index]);
                    this.player.realize();
                    this.player.prefetch();
                }
                else {
                    this.player.setMediaTime(0L);
                }
                this.player.setLoopCount(this.loopCounts[index]);
                applyVolume(this.player, this.volumes[index]);
                this.player.start();
                this.currentSound = index;
                this.priority = newPriority;
            }
            catch (Exception ex) {
                // Any failure while building or starting discards the player and clears the slot
                // and priority.
                this.closePlayer();
            }
        }
    }

    /**
     * Exceptions from stop or close are ignored, so the fields are reset in every case.
     */
    private void closePlayer() {
        try {
            this.player.stop();
            this.player.close();
        }
        catch (Exception ex) {}
        this.player = null;
        this.currentSound = -1;
        this.priority = Integer.MIN_VALUE;
    }

    private static boolean isValidIndex(final int index) {
        return index >= 0;
    }

    /**
     * Only the current slot is stopped. currentSound and priority stay set, so a later play of the
     * same slot rewinds this player. If stopping fails, the player is closed.
     */
    public final void stop(final int index) {
        synchronized (this.lock) {
            if (isValidIndex(index) && index == this.currentSound) {
                try {
                    this.player.stop();
                }
                catch (Exception ex) {
                    this.closePlayer();
                }
            }
        }
    }

    public final void stopPlaying() {
        synchronized (this.lock) {
            if (isValidIndex(this.currentSound)) {
                this.stop(this.currentSound);
            }
        }
    }

    /**
     * Any failure is ignored and the sound keeps its default level; this includes a player that
     * has no such control.
     */
    private static void applyVolume(final Player player, final int level) {
        try {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
        }
        catch (Exception ex) {}
    }

    /**
     * Disabling stops the current sound, and play ignores requests until sound is enabled again.
     */
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.stopPlaying();
        }
    }
}
