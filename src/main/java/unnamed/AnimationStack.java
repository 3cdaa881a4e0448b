package unnamed;

/**
 * Each level uses 8 shorts: 0 position, 1 step, 2 single-step limit, 3 dir, 4 count, 5 previous
 * position, 6 swap flag, 7 jump flag.
 */
public abstract class AnimationStack extends TextEntry {
	private short[] frames;
	private int top;

	public final void reset() {
		top = -1;
		frames = new short[40];
	}

    public final void push(int delta, int position, int dir, int reverseFlag, boolean autoCenter) {
        // At most five levels; pushing past the fifth overwrites it. For example, delta 30, dir 10
        // and position 12 give step 3 and limit 9.
        int base = (top = Math.min(top + 1, 4)) * 8;
        if (dir != 0) {
            final short step = (short) (delta / dir);
            frames[base + 1] = step;
            frames[base + 2] = (short) (position - step);
        } else {
            frames[base + 1] = (frames[base + 2] = 0);
        }

        frames[base + 3] = (short) dir;
        frames[base + 4] = (short) position;
        frames[base + 0] = (frames[base + 5] = 0);
        frames[base + 7] = ((autoCenter) ? ((short) 1) : ((short) 0));
        frames[base + 6] = (short) reverseFlag;
    }

	public final void pop() {
        // Never drops below level 0; only reset empties the stack.
        top = Math.max(top - 1, 0);
	}

	public final void step() {
		if (top == -1) {
			return;
		}
		int base = top * 8;
		final boolean swap = frames[base + 6] == 1;
		short val = frames[base + 0]; //current position
		short yIndex = frames[base + 2]; //highest position reachable by single steps
		short curX = frames[base + 5]; //previous position
		short itemCount = frames[base + 4]; //item count
		short itemsPerScrollDistance = frames[base + 1]; //scroll step size
		final boolean onlyUp = frames[base + 7] == 1;
		KeyState keys = this;
		if (keys.isKeyDown(swap ? 18 : 16)) {
			curX = val;
			
            if (val < yIndex) {
                val = ((short) Math.min(val + 1, yIndex));
            }
		} else if (keys.isKeyDown(swap ? 17 : 15)) {
			curX = val;
            val = ((short) Math.max(val - 1, 0));
		} else if (onlyUp && keys.isKeyDown(14)) {
			curX = val;
            // Jumps by step only while one more jump fits, landing at most on count - 1.
            if (val < itemCount - itemsPerScrollDistance) {
                val = ((short) Math.min(val + itemsPerScrollDistance, itemCount - 1));
            }
		}
		frames[base + 5] = curX;
		frames[base + 0] = val;
	}

	public final boolean isComplete() {
		if (top == -1) {
			return true;
		}
		int base = top * 8;
		return frames[base + 0] >= frames[base + 4] - frames[base + 1];
	}

	public final boolean isAtStart() {
		if (top == -1) {
			return true;
		}
		return frames[top * 8 + 0] == 0;
	}

    /**
     * Requires a pushed level. The offset is position times dir.
     */
    public final int getOffset() {
        int base = top * 8;
        return frames[base + 0] * frames[base + 3];
    }

	public final int getStepSize() {
		return frames[top * 8 + 1];
	}

	public final int getPosition() {
		return frames[top * 8 + 0];
	}
}
