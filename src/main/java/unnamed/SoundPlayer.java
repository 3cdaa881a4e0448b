/*
 * Plays short sounds held as byte arrays through a single media Player, with one slot per index
 * holding data, MIME type, loop count and volume. init must run before sounds are set; play, stop,
 * stopCurrent and init synchronize on one lock. A request is refused while a higher-priority sound
 * is still playing; replaying the same index rewinds the existing player, while a different index
 * closes it and creates a new one. Turning sound off stops the current sound.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer extends LoopThread {
	private byte[][] soundData;
	private String[] mimeTypes;
	private int[] loopCounts;
	private int[] volumes;
	private Object lock;
	public boolean enabled;
	private int currentIndex;
	private int currentPriority;
	private Player player;
	
	public SoundPlayer() {
        lock = new Object();
	}
	
	public final void init(int entryCount) {
		synchronized (lock) {
			soundData = new byte[entryCount][];
			mimeTypes = new String[entryCount];
			loopCounts = new int[entryCount];
			for (int i = 0; i < loopCounts.length; i++) {
				loopCounts[i] = 1;
			}
			volumes = new int[entryCount];
			for (int i = 0; i < volumes.length; i++) {
				// By default each slot plays once at volume 45 on VolumeControl's 0..100 scale.
				volumes[i] = 45;
			}
			currentIndex = -1;
			currentPriority = -1;
		}
	}
	
	public final boolean hasSound(int index) {
		return soundData[index] != null;
	}
	
	public final boolean setSound(byte[] data, String mimeType, int index) {
		if (!isValidIndex(index) || data == null) {
			return false;
		}
		// Stores a copy, so later changes to the caller's array do not reach the stored sound.
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		soundData[index] = copy;
		mimeTypes[index] = mimeType;
		return true;
	}
	
	public final boolean loadSound(String path, String mimeType, int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		try {
			byte[] data = ResourceLoader.loadBytes(path);
			return setSound(data, mimeType, index);
		} catch (Exception e) {
			return false;
		}
	}
	
	public final void stopSound() {
		if (lock == null) {
			return;
		}
		stopCurrent();
	}
	
	/**
	 * Play sound at given index with given priority.
	 */
	public final void play(int index, int priority) {
		synchronized (lock) {
			if (enabled && isValidIndex(index)) {
				// Only a strictly higher priority blocks. Example: while priority 3 plays, a
				// request at 2 is dropped but one at 3 goes ahead.
				if (player != null
						&& currentPriority > priority
						&& player.getState() == Player.STARTED) {
					return;
				}
				if (currentIndex == index) {
					stop(index);
				} else {
					release();
				}
				try {
					if (player == null) {
						player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeTypes[index]);
						player.realize();
						player.prefetch();
					} else {
						player.setMediaTime(0L);
					}
					player.setLoopCount(loopCounts[index]);
					setVolume(player, volumes[index]);
					player.start();
					currentIndex = index;
					currentPriority = priority;
				} catch (Exception e) {
					release();
				}
			}
		}
	}
	
	private void release() {
		try {
			player.stop();
			player.close();
		} catch (Exception e) {
		}
		player = null;
		currentIndex = -1;
		// With the player gone, the next request plays whatever its priority.
		currentPriority = Integer.MIN_VALUE;
	}
	
	private static boolean isValidIndex(int index) {
		return index >= 0;
	}
	
	public final void stop(int index) {
		synchronized (lock) {
			if (isValidIndex(index)) {
				if (index == currentIndex) {
					try {
						// Stopping keeps the player open for a rewind on the next play of this
						// index; it is released only if stop throws.
						player.stop();
					} catch (Exception e) {
						release();
					}
				}
			}
		}
	}
	
	public final void stopCurrent() {
		synchronized (lock) {
			if (isValidIndex(currentIndex)) {
				stop(currentIndex);
			}
		}
	}
	
	private static void setVolume(Player player, int volume) {
		try {
			// Errors here, including a missing VolumeControl, are ignored and playback goes on.
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			vc.setLevel(volume);
		} catch (Exception e) {
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stopCurrent();
		}
	}
}
