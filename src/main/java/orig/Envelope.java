package orig;

/**
 * Stacked list scrolls. Each stage holds eight shorts: first row, visible rows, limit, row pitch,
 * row count, previous first row, side-keys flag and page-on-fire flag.
 */
public abstract class Envelope extends MultiTapEditor {
	private short[] scrollStack;
	private int stage;
	
	public final void initScroll() {
        stage = -1;
        scrollStack = new short[40];
    }
	
	public final void pushScroll(int viewHeight, int rowCount, int rowPitch, int sideKeys, boolean pageOnFire) {
		// Up to five stacked stages, eight shorts each.
		int offset = (this.stage = Math.min(this.stage + 1, 4)) * 8;

        if (rowPitch != 0) {
            // viewHeight 100 with rowPitch 10 and rowCount 50 gives a step of 10 and a limit of
            // 40. A rowPitch of 0 skips the division.
            short visibleRows = (short) (viewHeight / rowPitch);
            this.scrollStack[offset + 1] = visibleRows;
            this.scrollStack[offset + 2] = (short) (rowCount - visibleRows);
        } else {
            this.scrollStack[offset + 2] = 0;
            this.scrollStack[offset + 1] = 0;
        }
        this.scrollStack[offset + 3] = (short) rowPitch;
        this.scrollStack[offset + 4] = (short) rowCount;
        this.scrollStack[offset + 0] = 0;
        this.scrollStack[offset + 5] = 0;
        this.scrollStack[offset + 7] = (short) (pageOnFire ? 1 : 0);
        this.scrollStack[offset + 6] = (short) sideKeys;

	}
	
	public final void popScroll() {
		// Never drops below stage 0, so only initScroll sets the stage back to -1.
		this.stage = Math.max(this.stage - 1, 0);
	}

	public final void scrollByKeys() {
		if(this.stage != -1) {
			int offset = this.stage * 8;
			boolean sideKeys = this.scrollStack[offset + 6] == 1;
			short row = this.scrollStack[offset + 0];
			short limit = this.scrollStack[offset + 2];
			short previous = this.scrollStack[offset + 5];
			short rowCount = this.scrollStack[offset + 4];
			short visibleRows = this.scrollStack[offset + 1];
			boolean pageOnFire = this.scrollStack[offset + 7] == 1;
			// When offset 6 is 1, inputs 18 and 17 replace 16 and 15. These raise the row by 1
			// up to the limit or lower it by 1 down to 0.
			if(this.isNewlyPressed(sideKeys ? 18 : 16)) {
                previous = row;
				if(row < limit) {
					row = (short) Math.min(row + 1, limit);
				}
			} else if(this.isNewlyPressed(sideKeys ? 17 : 15)) {
                previous = row;
				row = (short) Math.max(row - 1, 0);
			} else if(pageOnFire) {
				if(this.isNewlyPressed(14)) {
                    previous = row;
					// Input 14 jumps by visibleRows but stops at rowCount - 1.
					if(row < rowCount - visibleRows) {
						row = (short) Math.min(row + visibleRows, rowCount - 1);
					}
				}
			}
			this.scrollStack[offset + 5] = previous;
			this.scrollStack[offset + 0] = row;
		}
	}

	public final boolean isAtEnd() {
		if(this.stage != -1) {
			boolean atEnd = false;
			int offset = this.stage * 8;
			// True within one page of the end. With no stage, it is also true.
			if(this.scrollStack[offset + 0] >= this.scrollStack[offset + 4] - this.scrollStack[offset + 1]) {
				atEnd = true;
			}

			return atEnd;
		} else return true;
	}

	public final boolean isAtStart() {
		if(this.stage != -1) {
			if(this.scrollStack[this.stage * 8 + 0] == 0) {
				return true;
			} else return false;
		} else return true;
	}

	public final void pageDown() {
		// Requires a started stage, because at -1 the offset is -8 and indexing throws.
		int offset = this.stage * 8;
		short row = this.scrollStack[offset + 0];
		short rowCount = this.scrollStack[offset + 4];
		short visibleRows = this.scrollStack[offset + 1];
		short previous = row;
		if(row < rowCount - visibleRows) {
			row = (short) Math.min(row + visibleRows, rowCount - 1);
		}
		this.scrollStack[offset + 5] = previous;
		this.scrollStack[offset + 0] = row;
	}

	public final int getScrollOffset() {
		int offset = this.stage * 8;
		// Row times the pitch: row 4 with pitch 10 gives 40.
		return this.scrollStack[offset + 0] * this.scrollStack[offset + 3];
	}
	
	public final int getVisibleRows() {
		return this.scrollStack[this.stage * 8 + 1];
	}

	public final int getFirstRow() {
		int offset = this.stage * 8;
		return this.scrollStack[offset + 0];
	}
}
