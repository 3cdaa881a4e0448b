package orig;

/**
 * Each stage holds eight shorts: level, step, limit, multiplier, target, previous level,
 * alternate-input flag and hold flag.
 */
public abstract class Envelope extends MultiTapEditor {
	private short[] levels;
	private int stage;
	
	public final void init2() {
        stage = -1;
        levels = new short[40];
    }
	
	public final void start(int maxLevel, int targetLevel, int attackStep, int releaseStep, boolean activeHold) {
		// Up to five stacked stages, eight shorts each.
		int offset = (this.stage = Math.min(this.stage + 1, 4)) * 8;

        if (attackStep != 0) {
            // maxLevel 100 with attackStep 10 and targetLevel 50 gives a step of 10 and a limit of
            // 40. An attackStep of 0 skips the division.
            short step = (short) (maxLevel / attackStep);
            this.levels[offset + 1] = step;
            this.levels[offset + 2] = (short) (targetLevel - step);
        } else {
            this.levels[offset + 2] = 0;
            this.levels[offset + 1] = 0;
        }
        this.levels[offset + 3] = (short) attackStep;
        this.levels[offset + 4] = (short) targetLevel;
        this.levels[offset + 0] = 0;
        this.levels[offset + 5] = 0;
        this.levels[offset + 7] = (short) (activeHold ? 1 : 0);
        this.levels[offset + 6] = (short) releaseStep;

	}
	
	public final void release() {
		// Never drops below stage 0, so only init2 sets the stage back to -1.
		this.stage = Math.max(this.stage - 1, 0);
	}

	public final void update2() {
		if(this.stage != -1) {
			int offset = this.stage * 8;
			boolean alternate = this.levels[offset + 6] == 1;
			short level = this.levels[offset + 0];
			short limit = this.levels[offset + 2];
			short previous = this.levels[offset + 5];
			short target = this.levels[offset + 4];
			short step = this.levels[offset + 1];
			boolean holdEnabled = this.levels[offset + 7] == 1;
			// When offset 6 is 1, inputs 18 and 17 replace 16 and 15. These raise the level by 1
			// up to the limit or lower it by 1 down to 0.
			if(this.isNewlyPressed(alternate ? 18 : 16)) {
                previous = level;
				if(level < limit) {
					level = (short) Math.min(level + 1, limit);
				}
			} else if(this.isNewlyPressed(alternate ? 17 : 15)) {
                previous = level;
				level = (short) Math.max(level - 1, 0);
			} else if(holdEnabled) {
				if(this.isNewlyPressed(14)) {
                    previous = level;
					// Input 14 jumps by step but stops at target - 1.
					if(level < target - step) {
						level = (short) Math.min(level + step, target - 1);
					}
				}
			}
			this.levels[offset + 5] = previous;
			this.levels[offset + 0] = level;
		}
	}

	public final boolean isAtPeak() {
		if(this.stage != -1) {
			boolean atPeak = false;
			int offset = this.stage * 8;
			// True within one step of the target. With no stage, it is also true.
			if(this.levels[offset + 0] >= this.levels[offset + 4] - this.levels[offset + 1]) {
				atPeak = true;
			}

			return atPeak;
		} else return true;
	}

	public final boolean isSilent() {
		if(this.stage != -1) {
			if(this.levels[this.stage * 8 + 0] == 0) {
				return true;
			} else return false;
		} else return true;
	}

	public final void stepDown() {
		// Requires a started stage, because at -1 the offset is -8 and indexing throws.
		int offset = this.stage * 8;
		short level = this.levels[offset + 0];
		boolean changed = false;
		short target = this.levels[offset + 4];
		short step = this.levels[offset + 1];
		short previous = level;
		if(level < target - step) {
			level = (short) Math.min(level + step, target - 1);
		}
		this.levels[offset + 5] = previous;
		this.levels[offset + 0] = level;
	}

	public final int getOutput() {
		int offset = this.stage * 8;
		// Level times the multiplier: level 4 with multiplier 10 gives 40.
		return this.levels[offset + 0] * this.levels[offset + 3];
	}
	
	public final int getStep() {
		return this.levels[this.stage * 8 + 1];
	}

	public final int getLevel() {
		int offset = this.stage * 8;
		return this.levels[offset + 0];
	}
}
