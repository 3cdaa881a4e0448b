package unnamed;

abstract public class LoopThread extends Activity implements Runnable {

    public volatile boolean running;
    
	private Thread worker;

	// Etats du thread
	private volatile int pauseState = 0;

	public abstract void clearKeys();
	public abstract void onPause();
	public abstract void run();
	public abstract void stopSound();

	/**
	 * States: 0 running, 1 pause requested, 2 waiting, 3 resumed before the pause took effect.
	 * State 3 returns to 0 without waiting.
	 */
	public final void waitWhilePaused() {
		synchronized (this) {
			// Demande explicite de suspension
			if (pauseState == 1) {
				// Suspend le thread
				clearKeys();
				onPause();
				pauseState = 2;
				// Attend la notification de reprise
				try {
					wait();
				} catch (Exception e) {
				}
				// Demande explicite de reprise
			} else if (pauseState == 3) {
				// Reprend le thread
				clearKeys();
				onPause();
				pauseState = 0;
			}
		}
	}

	// Démarre le thread, ou demande sa reprise s'il existe déjà
	public final synchronized void start() {
		// A thread is created only when running is already true; otherwise this acts as a resume.
		if (worker == null && running) {
			// Change l'etat
			pauseState = 0;
			worker = new Thread(this);
			worker.start();
		}
		else
		 this.resume();
	}

	// Demande la reprise du thread suspendu
	public final synchronized void resume() {
		// A resume during a pending pause becomes pauseState 3 so the loop skips waiting; otherwise
		// waiters are woken.
		if (pauseState == 1) {
			pauseState = 3;
		} else if (pauseState != 3) {
			pauseState = 0;
			notifyAll();
		}
	}

	// Demande la suspension du thread
	public final synchronized void pause() {
              this.stopSound();
		
		// No new pause request is recorded once the thread is waiting.
		if (running && pauseState != 2) {
			// Change l'etat
			pauseState = 1;
		}
	}

	// Arrête le thread
	public final void stop() {
		// Cesse la boucle
		running = false;
		// Notifie la reprise du thread
		this.resume();
		this.saveText(-1);
		this.saveSettings(-1);
	}

	public final void showNotify() {
		this.resume();
	}

	public final void hideNotify() {
		this.pause();
	}
}
