/*
 * Tracks 23 key slots as bit states. keyPressed sets a slot to 1 and keyReleased ORs in 2.
 * latchKeys, run once per frame, copies the live states into latchedKeys and marks keys still held
 * with 4 so they stop counting as new. isNewlyPressed and wasPressed read those states and fall
 * back to mapKey for alternate keys.
 */
package orig;

public abstract class KeyHandler extends AudioPlayer {
	private Object keyLock;
	private int[] liveKeys;
	private int[] latchedKeys;
	
	public final void initKeys() {
		this.liveKeys = new int[23];
		this.latchedKeys = new int[23];
		this.keyLock = new Object();
	}

	public final boolean isNewlyPressed(int key) {
		// Bit 0x8000000 selects the live key states and marks a hit as consumed.
		boolean consume = (key & 0x8000000) != 0;
		// Clearing the consume bit leaves the plain slot index.
		int index = key & 0xF7FFFFFF;
		int[] keys = consume ? this.liveKeys : this.latchedKeys;
		// With consume set, a hit in the latched snapshot counts first.
		if(consume && this.isNewlyPressed(index)) return true;
		// New means pressed (bit 1) and not yet seen by a latch (bit 4); a key pressed after the
		// last latch holds 1 and counts, and after latchKeys it holds 5 and does not.
		boolean pressed = (keys[index] & 1) != 0 && (keys[index] & 4) == 0;
		// The mapped key is tried recursively with the consume bit carried over, so a chain of
		// mappings ends when mapKey returns -1.
		if(!pressed && (index = this.mapKey(index)) != -1) pressed = this.isNewlyPressed(index | key & 0x8000000);
		if(consume && pressed)
			synchronized(this.keyLock) {
				// Bit 2 is the same bit a release sets, so the next latchKeys sees 3 or 7 and
				// empties the slot instead of keeping it held.
				this.liveKeys[index] |= 2;
			}
		return pressed;
	}

	public abstract int mapKey(int key);

	public final boolean wasPressed(int key) {
		// Counts a fresh press or a hold (bit 1 or 4), except a slot reading 7, which was pressed,
		// released and already latched.
		boolean pressed = this.latchedKeys[key] != 7
		&& ((this.latchedKeys[key] & 0x4) != 0 || (this.latchedKeys[key] & 0x1) != 0);
		if(!pressed && (key = this.mapKey(key)) != -1) pressed = this.wasPressed(key);
		return pressed;
	}
	
	/**
	 * Digits map to slots 0 to 9, '*' and '#' to 10 and 11, and the listed negative codes to slots
	 * 14 to 22; any other code gives -1 and is ignored.
	 */
	private static int keyIndex(int key) {
		int idx;
		
		if(key >= '0' && key <= '9')
			idx = key - '0';
		else switch(key) {
			case '*':
				idx = 10;
				break;
			case '#':
				idx = 11;
				break;
			case -1:
				idx = 15;
				break;
			case -2:
				idx = 16;
				break;
			case -3:
				idx = 17;
				break;
			case -4:
				idx = 18;
				break;
			case -5:
				idx = 14;
				break;
			case -6:
				idx = 21;
				break;
			case -7:
				idx = 22;
				break;
			case -8:
				idx = 19;
				break;
			case -11:
				idx = 20;
				break;
			default:
				idx = -1;
				break;
		}
		
		return idx;
	}
	
	public final void keyPressed(int key) {
		this.onKeyDown(key);
		System.currentTimeMillis();
		this.setKeyState(key, 1);
	}
	
	public abstract void onKeyDown(int key);
	
	public final void keyReleased(int key) {
		this.setKeyState(key, 2);
	}
	
	private void setKeyState(int key, int state) {
		int idx = keyIndex(key);
		
		synchronized(this.keyLock) {
			// A press overwrites any old bits, while a release only adds bit 2, so the press stays
			// visible until it is latched.
			if(idx != -1)
				if(state == 1)
					this.liveKeys[idx] = state;
				else this.liveKeys[idx] |= state;
		}
	}
	
	public final void clearKeys() {
		synchronized(this.keyLock) {
			for(int i = 0; i < 23; ++i)
				this.liveKeys[i] = 0;
		}
	}
	
	public final void latchKeys() {
		synchronized(this.keyLock) {
			System.arraycopy(this.liveKeys, 0, this.latchedKeys, 0, 23);
			
			for(int i = 0; i < 23; ++i)
				if(this.liveKeys[i] != 7 && this.liveKeys[i] != 3) {
					if(this.liveKeys[i] != 0)
						this.liveKeys[i] |= 4;
				} else this.liveKeys[i] = 0;
		}
	}
}
