package unnamed;

public abstract class KeyState extends SoundPlayer {
	private Object keyLock;
	/**
	 * Per key index 0..22: bit 1 pressed, bit 2 released, bit 4 set once a commit has seen the
	 * key. Key events write this under keyLock.
	 */
	private int[] liveKeys;
	private int[] latchedKeys;

	public final void allocate() {
		liveKeys = new int[23];
		latchedKeys = new int[23];
		keyLock = new Object();
	}

	public final boolean isKeyDown(int code) {
		// Bit 0x8000000 selects the live state. The committed state is checked first and wins.
		int liveBit = code & 0x8000000;
		code &= 0xf7ffffff;
		int[] state;
		if (liveBit != 0) {
			state = liveKeys;
		} else {
			state = latchedKeys;
		}
		if (liveBit != 0 && isKeyDown(code)) {
			return true;
		}
        // Down means pressed but not yet carried past a commit.
        boolean down = (state[code] & 1) != 0 && (state[code] & 4) == 0;
		if (down || (code = mapKey(code)) == -1) {
		} else {
			down = isKeyDown(code | liveBit);
		}
		// Setting the release bit consumes the live press, so the next commit clears it.
		if (liveBit != 0 && down) {
			liveKeys[code] |= 2;
		}
		return down;
	}

	/**
	 * Map a game key code to a fallback key code.
	 */
	public abstract int mapKey(int key);

	/**
	 * Return true if the key is down in the committed state, falling back to the mapped key.
	 */
	public final boolean wasKeyPressed(int code) {
        boolean pressed = latchedKeys[code] != 7 && ((latchedKeys[code] & 4) != 0 || (latchedKeys[code] & 1) != 0);
		if (pressed || (code = mapKey(code)) == -1) {
		} else {
			pressed = wasKeyPressed(code);
		}
		return pressed;
	}
	
	private static int toKeyIndex(int keyCode) {
		int ix;
		// Maps key codes to indexes 0..22. Digits 48..57 become 0..9; other codes give -1 and are
		// ignored.
		switch (keyCode) {
			case KEY_STAR:
				ix = 10;
				break;
			case -11:
				ix = 20;
				break;
			case KEY_POUND:
				ix = 11;
				break;
			case -8:
				ix = 19;
				break;
			case -7:
				ix = 22;
				break;
			case -6:
				ix = 21;
				break;
			case -5:
				ix = 14;
				break;
			case -4:
				ix = 18;
				break;
			case -3:
				ix = 17;
				break;
			case -2:
				ix = 16;
				break;
			case -1:
				ix = 15;
				break;
			default:
				if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
					ix = keyCode - KEY_NUM0;
				} else {
					ix = -1;
				}
				break;
		}
		return ix;
	}
	
	/**
	 * Forward event to 'onKeyPressed' and record the press.
	 */
	public final void keyPressed(int code) {
		onKeyPressed(code);
		setKeyState(code, 1);
	}
	
	/**
	 * Respond to key released event.
	 */
	public final void keyReleased(int code) {
		setKeyState(code, 2);
	}
	
	private void setKeyState(int code, int state) {
		int ix = toKeyIndex(code);
		synchronized (keyLock) {
    		if (ix != -1) {
    			// A press overwrites the entry with 1, dropping the release and commit bits.
    			if (state == 1) {
    				liveKeys[ix] = state;
    			} else {
    				liveKeys[ix] |= state;
    			}
    		}
		}
	}

	/**
	 * Respond to key press event.
	 */
	public abstract void onKeyPressed(int key);
	
	public final void clearKeys() {
		for (int i = 0; i < 23; i++) {
			liveKeys[i] = 0;
		}
	}
	
	/**
	 * Commit key press states.
	 */
	public final void updateKeys() {
		synchronized (keyLock) {
            System.arraycopy(liveKeys, 0, latchedKeys, 0, 23);
			for (int i = 0; i < 23; i++) {
				// Released keys (3 or 7) are cleared; held keys gain bit 4.
				if (liveKeys[i] != 7 && liveKeys[i] != 3) {
					if (liveKeys[i] != 0) {
						liveKeys[i] |= 4;
					}
				} else {
					liveKeys[i] = 0;
				}
			}
		}
	}
}
