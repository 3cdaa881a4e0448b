/*
 * Plays named frame sequences looked up in an EntryIndex and draws the current frame at x, y. play
 * or select picks a sequence by name. advance, called repeatedly, steps frameIndex once
 * GameScene.currentTime() reaches nextTick and decides what happens at the end of a sequence. draw
 * or drawWithMode then renders values[frameIndex] of the current LabelEntry. frameIndex starts at
 * -1 so the first advance shows frame 0, and nextTick -1 lets that first advance run at once.
 */
package orig;

import javax.microedition.lcdui.Graphics;

public final class FrameAnimator {
	/**
	 * Sequence to switch to when the current one ends, with queuedLoops as its loop limit; -1
	 * means nothing is queued, and advance checks it before the mode rules.
	 */
	private int queuedSequence;
	private int sequenceIndex;
	private int frameIndex;
	private int frameCount;
	/**
	 * Sequence that a mode 0 end or a reached loop limit switches to; the constructor sets -1,
	 * which leaves the animator idle because advance and draw stop when sequenceIndex is negative.
	 */
	private int nextSequence;
	private int queuedLoops;
	public int x, y;
	public long nextTick;
	private EntryIndex entryIndex;
	/**
	 * Frame count after which advance switches to nextSequence; -1 disables the limit.
	 */
	private int loopLimit;
	
	public FrameAnimator(EntryIndex entryIndex, FrameLoopScreen screen) {
		this.entryIndex = entryIndex;
		this.sequenceIndex = -1;
		this.frameIndex = -1;
		this.frameCount = 0;
		this.nextSequence = -1;
		this.queuedSequence = -1;
		this.queuedLoops = -1;
		this.loopLimit = -1;
		this.x = 0;
		this.y = 0;
		this.nextTick = -1L;
	}
	
	/**
	 * Steps one frame once the clock reaches nextTick, then waits frames.frameTime more. Returns
	 * true when a mode 0 sequence or a loop limit hands over to nextSequence, and on every tick a
	 * mode 2 sequence holds its last frame.
	 */
	public final boolean advance() {
		boolean finished = false;
		
		if(this.sequenceIndex < 0) {
			return finished;
		} else {
			long now;
			if((now = GameScene.currentTime()) < this.nextTick)
				return finished;
			else {
				LabelEntry frames = this.entryIndex.getEntry(this.sequenceIndex);
				
				this.nextTick = now + frames.frameTime;
				int mode = frames.mode;
				int length = frames.values.length;
				++this.frameIndex;
				++this.frameCount;
				// frameCount keeps counting across mode 1 loops, so loopLimit caps the total
				// frames shown, not the number of passes.
				boolean pastEnd = this.frameIndex >= length;
				boolean limitReached = this.loopLimit != -1 && this.frameCount >= this.loopLimit;
				
				if(pastEnd || limitReached) {
					// A queued sequence wins; otherwise mode 1 loops, mode 2 holds the last frame,
					// and mode 0 or a reached loop limit falls back to the next sequence.
					if(this.queuedSequence != -1) {
						this.sequenceIndex = this.queuedSequence;
						this.frameIndex = 0;
						// frameCount starts at 1 because this tick already shows frame 0 of the
						// queued sequence.
						this.frameCount = 1;
						this.loopLimit = this.queuedLoops;
						this.queuedSequence = -1;
						this.queuedLoops = -1;
					} else if(mode == 0 || limitReached) {
						this.sequenceIndex = this.nextSequence;
						this.frameIndex = 0;
						this.frameCount = 0;
						this.loopLimit = -1;
						finished = true;
					} else if(mode == 1) {
						this.frameIndex = 0;
					} else if(mode == 2) {
						// Stepping back undoes this tick's increment, so the last frame stays on
						// screen and finished is reported again on every later tick.
						--this.frameIndex;
						finished = true;
					}
				}
				
				return finished;
			}
		}
	}

	private LabelEntry currentSequence() {
		LabelEntry seq;
		if(this.sequenceIndex < 0) seq = null;
		else seq = this.entryIndex.getEntry(this.sequenceIndex);
		return seq;
	}
	
	public final void draw(Graphics g) {
        if(this.sequenceIndex < 0
		) {
			return;
		} else {
		    // Clamps the -1 left by play or reset, so drawing before the first advance shows frame
		    // 0.
		    if(this.frameIndex < 0)
			    this.frameIndex = 0;
            int idx;
			// A negative stored frame value means nothing is drawn.
			if((idx = this.currentFrame()) < 0) return;
			
			this.entryIndex.drawFrame(g, idx, this.x, this.y, false);
		}
	}

    public final void drawWithMode(Graphics g, int mode) {
		if(this.sequenceIndex < 0) {
			return;
		} else {
		    if(this.frameIndex < 0)
			    this.frameIndex = 0;
            int idx;
			if((idx = this.currentFrame()) < 0) return;
			
			this.entryIndex.drawFrame(g, idx, this.x, this.y, mode);
		}
	}

	/**
	 * Treats frameIndex -1 as frame 0; it needs a current sequence, since currentSequence gives
	 * null when sequenceIndex is negative, so callers check sequenceIndex first, as draw does.
	 */
	public final int currentFrame() {
		int idx = this.frameIndex < 0 ? 0 : this.frameIndex;
		LabelEntry seq = this.currentSequence();
		return seq.values[idx];
	}

	public final boolean play(String name) {
		return this.playWithLoops(name, -1);
	}

	private boolean playWithLoops(String name, int loops) {
		int index = this.entryIndex.findEntry(name);
		return this.startSequence(index, loops);
	}

	/**
	 * A negative index returns false and changes nothing; asking again for the sequence already
	 * playing leaves it running instead of rewinding it.
	 */
	private boolean startSequence(int sequence, int loops) {
		if(sequence < 0) return false;
		else {
			if(sequence != this.sequenceIndex) {
				this.sequenceIndex = sequence;
				this.frameIndex = -1;
				this.frameCount = 0;
				this.loopLimit = loops;
				this.queuedSequence = -1;
				this.queuedLoops = -1;
				this.nextTick = -1L;
			}
			
			return true;
		}
	}

	/**
	 * Rewinds the current sequence to before frame 0 and drops any queued sequence, but keeps
	 * sequenceIndex and loopLimit.
	 */
	public final void reset() {
		this.frameIndex = -1;
		this.frameCount = 0;
		this.queuedSequence = -1;
		this.queuedLoops = -1;
		this.nextTick = -1L;
	}

	/**
	 * Unlike play, this leaves frameIndex, frameCount and nextTick alone, so the new sequence
	 * continues from the old frame position.
	 */
	public final boolean select(String name) {
		int index;
		if((index = this.entryIndex.findEntry(name)) == -1) return false;
		else {
			if(index != this.sequenceIndex) this.sequenceIndex = index;
			return true;
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
