/*
 * Keeps a selectable list of frames, each a char[][] of rows, in ObjectArray slots. Slot 0 holds
 * an int[11] of settings, 1 the frames, 2 a value per frame and 3 per-frame selections that start
 * at -1. Slots 4 and 5 hold two objects with stored indexes, 6 the labels and 7 an owner. allocate
 * must run before frames are added or the current frame moves. next and previous cycle the current
 * frame and set the row offset to its first row; when the stride is -3, they instead move the row
 * offset one row at a time across all rows.
 */
package orig;

public final class TileMap extends ObjectArray {
	public TileMap() {
		super(8);
		this.setItem(0, new int[11]);
	}

	public final void allocate(int count) {
		this.setItem(1, new char[count][0][0]);
		this.setItem(2, new int[count]);
		int[] selections = new int[count];

		for(int i = 0; i < count; ++i) {
			selections[i] = -1;
		}

		this.setItem(3, selections);
	}

	public final void setSelection(int index, int value) {
        ((int[])getItem(3))[index] = value;
	}

	public final void addFrame(int index, char[][] frame, int count) {
		char[][][] frames = (char[][][])this.getItem(1);
		frames[index] = frame;
		int[] counts = (int[])this.getItem(2);
		counts[index] = count;
	}

	public final void setLabels(char[][] labels) {
		this.setItem(6, labels);
	}

	public final char[][] getLabels() {
		return (char[][])this.getItem(6);
	}

	public final void setFirstSlot(Object obj, int idx) {
		int[] data = (int[])this.getItem(0);
		data[3] = idx;
		this.setItem(4, obj);
	}

	public final void setSecondSlot(Object obj, int idx) {
		int[] data = (int[])this.getItem(0);
		data[4] = idx;
		this.setItem(5, obj);
	}

    public final void setCursor(int cursor) {
        ((int[])getItem(0))[5] = cursor;
    }

    /**
     * Compares by identity with the two stored objects; if both slots hold the same object the
     * first slot's index wins, and any other object gives -1.
     */
    public final int indexOf(Object obj) {
		int[] data = (int[])this.getItem(0);
		Object obj1 = this.getItem(4);
		Object obj2 = this.getItem(5);
		int idx = -1;

		if(obj1 == obj) {
			idx = data[3];
		} else if(obj2 == obj) {
			idx = data[4];
		}

		return idx;
	}

	public final void setPage(int page) {
	    ((int[])getItem(0))[6] = page;
	}

    public final void setStep(int step) {
        ((int[])getItem(0))[7] = step;
    }

	public final void setStride(int stride) {
	    ((int[])getItem(0))[1] = stride;
	}

	public final int getStride() {
		return ((int[])this.getItem(0))[1];
	}

	public final int getCurrent() {
		return ((int[])this.getItem(0))[2];
	}
	
	public final void setCurrent(int cur) {
		int[] data = (int[])this.getItem(0);
		data[2] = cur;
		
		// With stride -3 the row offset moves by single rows in next and previous, so it is not
		// reset to the frame's first row here.
		if(data[1] != -3)
			data[8] = this.offsetOf(data[2]);
	}
	
	public final int getCurrentValue() {
		return ((int[])this.getItem(2))[this.getCurrent()];
	}

	public final char[][][] getFrames() {
		return (char[][][])this.getItem(1);
	}
	
	public final void setOwner(Object obj) {
		this.setItem(7, obj);
	}
	
	public final int getRowOffset() {
		return ((int[])this.getItem(0))[8];
	}
	
	public final int rowCount() {
		return this.offsetOf(this.getFrames().length);
	}
	
	/**
	 * Sums the row counts of frames before idx. With frame lengths 2, 3 and 4, offsetOf(2) is 5
	 * and rowCount() is 9.
	 */
	private int offsetOf(int idx) {
		char[][][] frames = this.getFrames();
		int cnt = 0;
		
		for(int i = 0; i < idx; ++i)
			cnt += frames[i].length;
		
		return cnt;
	}
	
	public final void next() {
		char[][][] frames = this.getFrames();
		int[] data = (int[])this.getItem(0);
		int cur = data[2];
		if(data[1] != -3) {
			// Wraps from the last frame to frame 0; previous wraps the other way.
			data[2] = cur + 1 < frames.length ? cur + 1 : 0;
			data[8] = this.offsetOf(data[2]);
		} else data[8] = Math.min(this.rowCount() - 1, data[8] + 1);
	}
	
	public final void previous() {
		char[][][] frames = this.getFrames();
		int[] data = (int[])this.getItem(0);
		int cur = data[2];
		if(data[1] != -3) {
			data[2] = cur - 1 < 0 ? frames.length - 1 : cur - 1;
			data[8] = this.offsetOf(data[2]);
		} else data[8] = Math.max(0, data[8] - 1);
	}

	/**
	 * Sets the current frame and the row offset to 0 whatever the stride.
	 */
	public final void reset() {
	    ((int[])getItem(0))[2] = 0;
		((int[])this.getItem(0))[8] = 0;
	}
}
