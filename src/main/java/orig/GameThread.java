/*
 * Runs the game loop on its own thread and coordinates pausing through pauseState. suspend, also
 * reached through hideNotify, sets state 1. pause then clears keys, calls onPause, sets 2 and
 * blocks in wait until resume sets 0 and notifies. stop clears running, wakes the thread and saves
 * progress and options.
 */
package orig;

public abstract class GameThread extends SaveData implements Runnable {
	public volatile boolean running;
	private Thread thread;
	private volatile int pauseState = 0;
	
	public final void pause() {
		synchronized(this) {
			if(this.pauseState == 1) {
				this.clearKeys();
				this.onPause();
				this.pauseState = 2;
				
				try {
					this.wait();
				} catch(Exception ex) {
					;
				}
			} else if(this.pauseState == 3) {
				this.clearKeys();
				this.onPause();
				this.pauseState = 0;
			}
		}
	}

	public abstract void stopSound();
	public abstract void clearKeys();
	
	public final synchronized void start() {
		if(this.thread == null && this.running) {
			this.pauseState = 0;
			this.thread = new Thread(this);
			this.thread.start();
		} else this.resume();
	}
	
	/**
	 * A resume that arrives while the state is 1, before pause has blocked, becomes 3, so the next
	 * pause runs onPause and returns without waiting.
	 */
	public final synchronized void resume() {
		if(this.pauseState == 1) {
			this.pauseState = 3;
		} else if(this.pauseState != 3) {
			this.pauseState = 0;
			this.notifyAll();
		}
	}

	public final synchronized void suspend() {
		this.stopSound();
		
		if(this.running && this.pauseState != 2) {
			this.pauseState = 1;
		}
	}
	
	public final void stop() {
		this.running = false;
		this.resume();
		this.saveProgress(-1);
		this.saveOptions(-1);
	}

	public abstract void onPause();

	public final void showNotify() {
		this.resume();
	}

	public final void hideNotify() {
		this.suspend();
	}

	public abstract void run();
}
