package orig;

public class SoundPlayer extends ModelRenderer {
	public int direction;
	public int speed;
	public int lowerBound;
	public int range;
	public int upperThreshold;
	public int effect;
	public boolean active;
	public boolean looping;
	public int repeats;
	public int pendingTrack;
	public int volumeLevel;
	public int currentAnimation;
	public int tableIndex;

	/**
	 * Used by applyEffect. An entry of -1 does nothing, and an entry with the high bit set carries
	 * a volume level.
	 */
	public static final byte[] effectTable = new byte[]{1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Indexed by lookupIndex as volume * 5 + instrument.
	 */
	public static final byte[] noteTable = new byte[]{-1, 1, 1, 3, 13, 4, -1, 5, 6, 4, 7, 8, -1, 9, 9, 10, 11, 12, -1, 10, 14, 1, 1, 3, -1};

	/**
	 * If lookupIndex maps the track, the mapped sequence plays first and the requested track is
	 * kept in pendingTrack. updateAnimation starts pendingTrack when the mapped sequence ends.
	 */
	public final void playAnimation(int track) {
        int mapped;
        this.pendingTrack = -1;
        if((mapped = this.lookupIndex(currentAnimation, track)) != -1) {
            this.pendingTrack = track;
            track = mapped;
        }

        tableIndex = 0;
        playNote(track);
	}

	/**
	 * strings begins with 2-byte big-endian offsets, so entry n sits at 2n. For example, bytes
	 * 0x01 0x2C point to 300. Returns true, with tableIndex reset, when the pointer is 0 or the
	 * record's track byte is 255.
	 */
	public final boolean playNote(int offset) {
		boolean music;
		int idx = offset << 1;
		int noteInfoBase;
		
		if((noteInfoBase = ((DogGame.strings[idx] & 255) << 8) + (DogGame.strings[idx + 1] & 255)) == 0) {
			tableIndex = 0;
			music = true;
		} else {
			music = false;
			// The first entry carries one extra header byte before its six note bytes.
			int noteBase = noteInfoBase + tableIndex * 6 + (tableIndex != 0 ? 1 : 0);
			int track = DogGame.strings[noteBase++] & 255;

			if(track != 255) {
				if(tableIndex == 0) {
					track = DogGame.strings[noteBase++] & 255;
				}

				int startPos = DogGame.strings[noteBase++] & 255;
				int endPos = DogGame.strings[noteBase++] & 255;
				int flags = DogGame.strings[noteBase++] & 255;
				byte threshold = DogGame.strings[noteBase++];
				int speedEffect = DogGame.strings[noteBase] & 255;
				// flags: the low 6 bits give the cycles, bit 7 reverses direction and bit 6 loops.
				// speedEffect: the high nibble shifted left by 2 is the speed (0x30 gives 192),
				// and the low nibble is the effect.
				this.start(track, flags & 63, startPos, endPos, (flags & 128) != 0 ? -1 : 1, (speedEffect & 240) << 2, speedEffect & 15, threshold, (flags & 64) != 0);
				currentAnimation = offset;
				++tableIndex;
			} else {
				tableIndex = 0;
				music = true;
			}
		}

		return music;
	}

    public final int updateAnimation() {
        // Scales speed by 1966/256. A speed of 192 gives 1474 per unit of DogGame.tickDelta.
        int sumSpeed = 1966 * this.speed >> 8;
        // volumeLevel lasts one tick, because it is cleared before any effect can set it.
        this.volumeLevel = 0;
        if (sumSpeed <= 0) {
            return 1;
        }
        // Positions are in 16.16 fixed point, as start shifts them left by 16.
        int step = ((int) DogGame.tickDelta) * sumSpeed;
        boolean reachedThreshold = false;
        boolean wrapped = false;
        if (this.direction < 0) {
            this.position -= step;
            if (this.position <= this.upperThreshold) {
                reachedThreshold = true;
            }
            if (this.position >= this.lowerBound) {
                wrapped = false;
            } else {
                // Passing the end jumps back by one full range, counting one pass. The result is
                // clamped to the end if the step overshot by more than a range.
                this.position += this.range;
                wrapped = true;
                if (this.position < this.lowerBound) {
                    this.position = this.lowerBound;
                }
            }
        } else {
            this.position += step;
            if (this.position >= this.upperThreshold) {
                reachedThreshold = true;
            }
            if (this.position <= this.lowerBound) {
                wrapped = false;
            } else {
                this.position -= this.range;
                wrapped = true;
                if (this.position > this.lowerBound) {
                    this.position = this.lowerBound;
                }
            }
        }
        // The threshold effect fires once per pass. A wrap re-arms it when upperThreshold is
        // positive.
        if (this.active && reachedThreshold) {
            if (this.stateChanged && DogGame.currentScreen == 9) {
                applyEffect(this.effect);
            }
            this.active = false;
        }
        // Returns 0 to continue, 1 when the sequence ended with nothing queued, and 2 when a
        // looping record runs out of repeats.
        if (wrapped) {
            this.repeats--;
            if (this.repeats <= 0) {
                if (playNote(this.currentAnimation)) {
                    if (this.pendingTrack != -1) {
                        playAnimation(this.pendingTrack);
                        return 0;
						
                    }
					
                    return 1;
                } else if (this.looping) {
                    return 2;
                } else {
                    return 0;
                }
            } else if (this.upperThreshold > 0) {
                this.active = true;
            }
        }
        return 0;
    }

	public final void start(int track, int cycles, int startPos, int endPos, int dir, int speed, int effect, int threshold, boolean looping) {
		this.clipIndex = track;
		this.repeats = cycles;
		this.position = startPos << 16;
		this.lowerBound = endPos << 16;
		this.range = (endPos - startPos) * dir << 16;
		this.direction = dir;
		this.speed = speed;
		this.looping = looping;
		// A threshold of 0 applies the effect at once, and a negative threshold disables it.
		if(threshold >= 0) {
			if(threshold == 0) {
				if(this.stateChanged && DogGame.currentScreen == 9) {
					this.applyEffect(effect);
				}

				this.upperThreshold = -1;
				this.effect = 0;
				this.active = false;
			} else {
				this.upperThreshold = threshold << 16;
				this.effect = effect;
				this.active = true;
			}
		} else {
			this.upperThreshold = -1;
			this.effect = 0;
			this.active = false;
		}
	}

	public static int getInstrument(int offset) {
		int idx = offset << 1;
		int base = ((DogGame.strings[idx] & 255) << 8) + (DogGame.strings[idx + 1] & 255);
		int instr;

		if((instr = DogGame.strings[base] & 255) != 255) {
			instr = (instr & 240) >> 4;
		} else instr = 0;

		return instr;
	}

	public static int getNoteVolume(int offset) {
		int idx = offset << 1;
		int base = ((DogGame.strings[idx] & 255) << 8) + (DogGame.strings[idx + 1] & 255);
		int vol = 0;
		int value;

		if((value = DogGame.strings[base] & 255) != 255) {
			vol = value & 15;
		}

		return vol;
	}

	public final void applyEffect(int id) {
		byte b;

		if((b = effectTable[id & 15]) != -1) {
			// Bit 7 set means the low 7 bits become volumeLevel. Otherwise the byte is passed to
			// the controller's play when it is enabled.
			if((b & 128) != 0) this.volumeLevel = b & 127;
			else if(((AudioPlayer) GameBase.controller).enabled)
				((AudioPlayer) GameBase.controller).play(b, 2);
		}
	}

	public final int lookupIndex(int tableIndex1, int tableIndex2) {
		return noteTable[getNoteVolume(tableIndex1) * 5 + getInstrument(tableIndex2)];
	}
}
