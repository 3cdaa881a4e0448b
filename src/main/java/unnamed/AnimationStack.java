package unnamed;

/**
 * Each level uses 8 shorts: 0 position, 1 step, 2 single-step limit, 3 pitch, 4 count, 5 previous
 * position, 6 swap flag, 7 jump flag.
 */
public abstract class AnimationStack extends TextEntry {
	private short[] levels;
	private int top;

	public final void reset() {
		top = -1;
		levels = new short[40];
	}

    public final void push(int span, int count, int pitch, int swap, boolean jump) {
        // At most five levels; pushing past the fifth overwrites it. For example, span 30, pitch 10
        // and count 12 give step 3 and limit 9.
        int base = (top = Math.min(top + 1, 4)) * 8;
        if (pitch != 0) {
            final short step = (short) (span / pitch);
            levels[base + 1] = step;
            levels[base + 2] = (short) (count - step);
        } else {
            levels[base + 1] = (levels[base + 2] = 0);
        }

        levels[base + 3] = (short) pitch;
        levels[base + 4] = (short) count;
        levels[base + 0] = (levels[base + 5] = 0);
        levels[base + 7] = ((jump) ? ((short) 1) : ((short) 0));
        levels[base + 6] = (short) swap;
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
		final boolean swap = levels[base + 6] == 1;
		short position = levels[base + 0]; //current position
		short limit = levels[base + 2]; //highest position reachable by single steps
		short previous = levels[base + 5]; //previous position
		short count = levels[base + 4]; //item count
		short stepSize = levels[base + 1]; //scroll step size
		final boolean jump = levels[base + 7] == 1;
		if (isKeyDown(swap ? 18 : 16)) {
			previous = position;
			
            if (position < limit) {
                position = ((short) Math.min(position + 1, limit));
            }
		} else if (isKeyDown(swap ? 17 : 15)) {
			previous = position;
            position = ((short) Math.max(position - 1, 0));
		} else if (jump && isKeyDown(14)) {
			previous = position;
            // Jumps by step only while one more jump fits, landing at most on count - 1.
            if (position < count - stepSize) {
                position = ((short) Math.min(position + stepSize, count - 1));
            }
		}
		levels[base + 5] = previous;
		levels[base + 0] = position;
	}

	public final boolean isComplete() {
		if (top == -1) {
			return true;
		}
		int base = top * 8;
		return levels[base + 0] >= levels[base + 4] - levels[base + 1];
	}

	public final boolean isAtStart() {
		if (top == -1) {
			return true;
		}
		return levels[top * 8 + 0] == 0;
	}

    /**
     * Requires a pushed level. The offset is position times pitch.
     */
    public final int getOffset() {
        int base = top * 8;
        return levels[base + 0] * levels[base + 3];
    }

	public final int getStepSize() {
		return levels[top * 8 + 1];
	}

	public final int getPosition() {
		return levels[top * 8 + 0];
	}
}
