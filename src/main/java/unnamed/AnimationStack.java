package unnamed;

/**
 * Each level uses 8 shorts: 0 position, 1 step, 2 single-step limit, 3 pitch, 4 count, 5 previous
 * position, 6 swap flag, 7 jump flag.
 */
public abstract class AnimationStack extends TextEntry {
	private short[] scrollStack;
	private int stage;

	public final void initScroll() {
		stage = -1;
		scrollStack = new short[40];
	}

    public final void pushScroll(int viewHeight, int rowCount, int rowPitch, int sideKeys, boolean pageOnFire) {
        // At most five levels; pushing past the fifth overwrites it. For example, viewHeight 30, rowPitch 10
        // and rowCount 12 give step 3 and limit 9.
        int base = (stage = Math.min(stage + 1, 4)) * 8;
        if (rowPitch != 0) {
            final short visibleRows = (short) (viewHeight / rowPitch);
            scrollStack[base + 1] = visibleRows;
            scrollStack[base + 2] = (short) (rowCount - visibleRows);
        } else {
            scrollStack[base + 1] = (scrollStack[base + 2] = 0);
        }

        scrollStack[base + 3] = (short) rowPitch;
        scrollStack[base + 4] = (short) rowCount;
        scrollStack[base + 0] = (scrollStack[base + 5] = 0);
        scrollStack[base + 7] = ((pageOnFire) ? ((short) 1) : ((short) 0));
        scrollStack[base + 6] = (short) sideKeys;
    }

	public final void popScroll() {
        // Never drops below level 0; only initScroll empties the stack.
        stage = Math.max(stage - 1, 0);
	}

	public final void scrollByKeys() {
		if (stage == -1) {
			return;
		}
		int base = stage * 8;
		final boolean sideKeys = scrollStack[base + 6] == 1;
		short firstRow = scrollStack[base + 0]; //current position
		short limit = scrollStack[base + 2]; //highest position reachable by single steps
		short previousFirstRow = scrollStack[base + 5]; //previous position
		short rowCount = scrollStack[base + 4]; //item count
		short visibleRows = scrollStack[base + 1]; //scroll step size
		final boolean pageOnFire = scrollStack[base + 7] == 1;
		if (isKeyDown(sideKeys ? 18 : 16)) {
			previousFirstRow = firstRow;
			
            if (firstRow < limit) {
                firstRow = ((short) Math.min(firstRow + 1, limit));
            }
		} else if (isKeyDown(sideKeys ? 17 : 15)) {
			previousFirstRow = firstRow;
            firstRow = ((short) Math.max(firstRow - 1, 0));
		} else if (pageOnFire && isKeyDown(14)) {
			previousFirstRow = firstRow;
            // Jumps by visibleRows only while one more jump fits, landing at most on rowCount - 1.
            if (firstRow < rowCount - visibleRows) {
                firstRow = ((short) Math.min(firstRow + visibleRows, rowCount - 1));
            }
		}
		scrollStack[base + 5] = previousFirstRow;
		scrollStack[base + 0] = firstRow;
	}

	public final boolean isAtEnd() {
		if (stage == -1) {
			return true;
		}
		int base = stage * 8;
		return scrollStack[base + 0] >= scrollStack[base + 4] - scrollStack[base + 1];
	}

	public final boolean isAtStart() {
		if (stage == -1) {
			return true;
		}
		return scrollStack[stage * 8 + 0] == 0;
	}

    /**
     * Requires a pushed level. The offset is position times pitch.
     */
    public final int getScrollOffset() {
        int base = stage * 8;
        return scrollStack[base + 0] * scrollStack[base + 3];
    }

	public final int getVisibleRows() {
		return scrollStack[stage * 8 + 1];
	}

	public final int getFirstRow() {
		return scrollStack[stage * 8 + 0];
	}
}
