/*
 * Drives a clip position in 16.16 fixed point through step records in DogGame.sequenceTable.
 * playAnimation may first insert a transition chosen from transitionTable by the exit pose of the
 * current animation and the entry pose of the next. playStep reads the next six-byte step and
 * hands it to startClip. updateAnimation, called each tick, moves the position by speed times
 * DogGame.tickDelta and fires a one-shot effect at a threshold. Once the step's repeats run out,
 * it moves on to the next step. Effects either set volumeLevel or play a sound through
 * GameBase.controller.
 */
package orig;

public class SoundPlayer extends ModelRenderer {
	public int direction;
	public int speed;
	public int endPosition;
	public int range;
	public int effectPosition;
	public int effect;
	public boolean effectArmed;
	public boolean looping;
	public int repeats;
	public int pendingAnimation;
	public int volumeLevel;
	public int currentAnimation;
	public int stepIndex;

	/**
	 * Indexed by effect id & 15. An entry of -1 means no effect, an entry with bit 128 set gives
	 * volumeLevel from its low 7 bits, and any other entry is played through GameBase.controller.
	 */
	public static final byte[] effectTable = new byte[]{1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Indexed by transitionFor as exitPose(from) * 5 + entryPose(to).
	 */
	public static final byte[] transitionTable = new byte[]{-1, 1, 1, 3, 13, 4, -1, 5, 6, 4, 7, 8, -1, 9, 9, 10, 11, 12, -1, 10, 14, 1, 1, 3, -1};

	/**
	 * If transitionFor maps the animation, the mapped transition plays first and the requested
	 * animation is kept in pendingAnimation. updateAnimation starts pendingAnimation when the
	 * transition ends.
	 */
	public final void playAnimation(int animation) {
        int mapped;
        this.pendingAnimation = -1;
        // A transition of -1 means the requested animation starts directly.
        if((mapped = this.transitionFor(currentAnimation, animation)) != -1) {
            this.pendingAnimation = animation;
            animation = mapped;
        }

        stepIndex = 0;
        playStep(animation);
	}

	/**
	 * sequenceTable begins with 2-byte big-endian offsets, so entry n sits at 2n. For example, bytes
	 * 0x01 0x2C point to 300. Returns true, with stepIndex reset, when the pointer is 0 or the
	 * record's clip byte is 255.
	 */
	public final boolean playStep(int animation) {
		boolean ended;
		int idx = animation << 1;
		int recordBase;
		
		if((recordBase = ((DogGame.sequenceTable[idx] & 255) << 8) + (DogGame.sequenceTable[idx + 1] & 255)) == 0) {
			stepIndex = 0;
			ended = true;
		} else {
			ended = false;
			// The first entry carries one extra header byte before its six step bytes.
			int stepBase = recordBase + stepIndex * 6 + (stepIndex != 0 ? 1 : 0);
			// Step 0's first byte is the pose header read by entryPose and exitPose, so its clip
			// comes from the next byte; step 2, for example, starts at recordBase + 13, and a clip
			// byte of 255 ends the sequence.
			int clip = DogGame.sequenceTable[stepBase++] & 255;

			if(clip != 255) {
				if(stepIndex == 0) {
					clip = DogGame.sequenceTable[stepBase++] & 255;
				}

				int startPos = DogGame.sequenceTable[stepBase++] & 255;
				int endPos = DogGame.sequenceTable[stepBase++] & 255;
				int flags = DogGame.sequenceTable[stepBase++] & 255;
				byte threshold = DogGame.sequenceTable[stepBase++];
				int speedEffect = DogGame.sequenceTable[stepBase] & 255;
				// In flags, the low 6 bits are the repeat count, bit 64 sets looping and bit 128
				// reverses direction; the last byte's high nibble times 4 is the speed and its low
				// nibble the effect, so 0x32 gives speed 192 and effect 2.
				this.startClip(clip, flags & 63, startPos, endPos, (flags & 128) != 0 ? -1 : 1, (speedEffect & 240) << 2, speedEffect & 15, threshold, (flags & 64) != 0);
				currentAnimation = animation;
				++stepIndex;
			} else {
				stepIndex = 0;
				ended = true;
			}
		}

		return ended;
	}

    public final int updateAnimation() {
        // Scales speed by 1966/256. A speed of 192 gives 1474 per unit of DogGame.tickDelta.
        int sumSpeed = 1966 * this.speed >> 8;
        this.volumeLevel = 0;
        if (sumSpeed <= 0) {
            return 1;
        }
        // Position carries 16 fraction bits, matching the shifts in startClip.
        int step = ((int) DogGame.tickDelta) * sumSpeed;
        boolean reachedThreshold = false;
        boolean wrapped = false;
        if (this.direction < 0) {
            this.position -= step;
            if (this.position <= this.effectPosition) {
                reachedThreshold = true;
            }
            if (this.position >= this.endPosition) {
                wrapped = false;
            } else {
                this.position += this.range;
                wrapped = true;
                // If the step overshoots by more than one range, the position stops at
                // endPosition.
                if (this.position < this.endPosition) {
                    this.position = this.endPosition;
                }
            }
        } else {
            this.position += step;
            if (this.position >= this.effectPosition) {
                reachedThreshold = true;
            }
            if (this.position <= this.endPosition) {
                wrapped = false;
            } else {
                // Moving forward from 2 to 10 gives a range of 8 << 16, so reaching 11 << 16 wraps
                // to 3 << 16 and the clip replays.
                this.position -= this.range;
                wrapped = true;
                if (this.position > this.endPosition) {
                    this.position = this.endPosition;
                }
            }
        }
        // The threshold effect fires once per pass. A wrap re-arms it when effectPosition is
        // positive.
        if (this.effectArmed && reachedThreshold) {
            // The effect is applied only while inShownScene is set and currentScreen is 9, but it
            // is disarmed either way.
            if (this.inShownScene && DogGame.currentScreen == 9) {
                applyEffect(this.effect);
            }
            this.effectArmed = false;
        }
        if (wrapped) {
            this.repeats--;
            // When the repeats run out, this returns 1 if the sequence ended with nothing pending,
            // 2 if playStep started a next step flagged looping, and 0 otherwise; a speed of 0 or
            // less also returns 1 earlier.
            if (this.repeats <= 0) {
                if (playStep(this.currentAnimation)) {
                    if (this.pendingAnimation != -1) {
                        playAnimation(this.pendingAnimation);
                        return 0;
						
                    }
					
                    return 1;
                } else if (this.looping) {
                    return 2;
                } else {
                    return 0;
                }
            } else if (this.effectPosition > 0) {
                this.effectArmed = true;
            }
        }
        return 0;
    }

	public final void startClip(int clip, int cycles, int startPos, int endPos, int dir, int speed, int effect, int threshold, boolean looping) {
		this.clipIndex = clip;
		this.repeats = cycles;
		this.position = startPos << 16;
		this.endPosition = endPos << 16;
		this.range = (endPos - startPos) * dir << 16;
		this.direction = dir;
		this.speed = speed;
		this.looping = looping;
		// The threshold is a signed byte: 0 fires the effect at once, a positive value arms it for
		// updateAnimation at that position, and a negative value disables it.
		if(threshold >= 0) {
			if(threshold == 0) {
				if(this.inShownScene && DogGame.currentScreen == 9) {
					this.applyEffect(effect);
				}

				this.effectPosition = -1;
				this.effect = 0;
				this.effectArmed = false;
			} else {
				this.effectPosition = threshold << 16;
				this.effect = effect;
				this.effectArmed = true;
			}
		} else {
			this.effectPosition = -1;
			this.effect = 0;
			this.effectArmed = false;
		}
	}

	/**
	 * Takes the high nibble of the record's header byte; a header of 255 gives pose 0.
	 */
	public static int entryPose(int animation) {
		int idx = animation << 1;
		int base = ((DogGame.sequenceTable[idx] & 255) << 8) + (DogGame.sequenceTable[idx + 1] & 255);
		int pose;

		if((pose = DogGame.sequenceTable[base] & 255) != 255) {
			pose = (pose & 240) >> 4;
		} else pose = 0;

		return pose;
	}

	/**
	 * Takes the low nibble of the same header byte, and 0 when that byte is 255.
	 */
	public static int exitPose(int animation) {
		int idx = animation << 1;
		int base = ((DogGame.sequenceTable[idx] & 255) << 8) + (DogGame.sequenceTable[idx + 1] & 255);
		int pose = 0;
		int value;

		if((value = DogGame.sequenceTable[base] & 255) != 255) {
			pose = value & 15;
		}

		return pose;
	}

	public final void applyEffect(int id) {
		byte b;

		if((b = effectTable[id & 15]) != -1) {
			if((b & 128) != 0) this.volumeLevel = b & 127;
			else if(GameBase.controller.enabled)
				GameBase.controller.play(b, 2);
		}
	}

	/**
	 * Exit pose 2 with entry pose 1, for example, reads index 11.
	 */
	public final int transitionFor(int from, int to) {
		return transitionTable[exitPose(from) * 5 + entryPose(to)];
	}
}
