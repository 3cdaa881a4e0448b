/*
 * Runs one level of a timed mini-game that has a slide mode, a ring mode and a lane mode. setLevel
 * turns a level code into a layout, a note count and a goal, and startLevel fills a packed notes
 * array with four ints per note. updateLevel is the per-frame entry: it runs the clock down, fires
 * deadline timers and reads taps, and each tap or slide is judged as a miss (outcome 3), in range
 * (1) or good (2). runTimers then plays a dog animation and after a delay either restarts on a
 * miss or advances progress; completeLevel records unlocks once the level is done. Every deadline
 * field holds -1 when idle, and isWaiting freezes the clock and input while deadlines are pending.
 */
package orig;

import javax.microedition.lcdui.Graphics;

// Timed mini-game with three modes (0x100 sliding notes, 0x200 rotating ring,
// 0x300 scrolling lanes) and a countdown display.
public abstract class RhythmGame extends GameFlags {

	// Layout entries are [x%, y%, horizontal speed, flags].
	private final int[] easyLayout = {80, 15, 8, 0, 20, 15, 10, 1, 80, 30, -10, 0, 20, 30, -8, 1, 70, 45, 10, 2};
	private final int[] hardLayout = {80, 15, 8, 0, 20, 15, 10, 2, 80, 30, -10, 0, 20, 30, -8, 0, 70, 45, 10, 2, 30, 45, 8, 2, 60, 60, -8, 2, 40, 60, 10, 2, 50, 75, -8, 2, 50, 75, 10, 2, 50, 90, -8, 2, 50, 90, 10, 2, 50, 105, -8, 2, 50, 105, 10, 2};
	/**
	 * Remaining level time in milliseconds, loaded from levelTimeout when the countdown starts,
	 * counted down in updateLevel, clamped at zero, and the main factor in computeScore.
	 */
	private long timeLeft;
	/**
	 * Streak bonus points; computeScore uses it as a shift count (2 << bonus) and also subtracts
	 * it from hits.
	 */
	private int bonus;
	/**
	 * Count of good judgements.
	 */
	private int hits;
	/**
	 * True after a good judgement until an in-range judgement clears it; a streak changes how much
	 * bonus the next good judgement adds.
	 */
	private boolean onStreak;
	/**
	 * Read only by bumpHitStreak in the slide mode, where it makes the second good hit in a row
	 * worth 2 and later ones worth 1.
	 */
	private boolean streakBonus;
	/**
	 * The layout the level was built from, kept so a retry after a miss rebuilds the same notes.
	 */
	private int[] layout;
	/**
	 * Four ints per note: x and y in FixedMath units, a mode value (speed in the slide mode, angle
	 * out of 256 in the ring mode, color 0..3 in the lane mode) and flags: 1 hidden, 2 moving, 4
	 * judged in range, 8 judged good or marked.
	 */
	private int[] notes;
	/**
	 * Set to -1 by startLevel and to the levelTrick animation by recordCompletion.
	 */
	public int trickAnimation;
	/**
	 * Best scores of the lane mode, indexed by levelCode & ~0x700, so valid level indices are
	 * 0..6.
	 */
	public int[] bestScores768 = new int[7];
	/**
	 * Best scores of the slide mode, same indexing.
	 */
	public int[] bestScores256 = new int[7];
	/**
	 * Best scores of the ring mode, same indexing.
	 */
	public int[] bestScores512 = new int[7];
	/**
	 * levelCode & 0x700: 0x100 slide, 0x200 ring, 0x300 lanes.
	 */
	private int mode;
	private int levelCode;
	/**
	 * When set, startCountdown keeps timeLeft instead of reloading it.
	 */
	private boolean retrying;
	/**
	 * Notes in use including the player's note; notes holds noteCount * 4 ints.
	 */
	private int noteCount;
	/**
	 * Index of the player's note: starts at 0 and advances in the slide mode, and stays at
	 * noteCount - 1 in the ring and lane modes.
	 */
	private int playerNote;
	/**
	 * Resolved non-miss judgements so far; it selects the animation step, triggers ring reversal
	 * at 6, and a miss resets it to 0.
	 */
	private int progress;
	/**
	 * Note judged against in the ring mode; the lane mode reuses it as a loop cursor over the
	 * lanes.
	 */
	private int target;
	/**
	 * Judged notes needed to finish in the ring and lane modes; the slide mode leaves it at 0 and
	 * ends through updateSlide.
	 */
	private int goal;
	/**
	 * Vertical travel of the player's note during a slide, in FixedMath units, added to its y by
	 * drawNote.
	 */
	private int slideOffset;
	/**
	 * Signed slide rate per second: positive on the way to the target, negative on the way back.
	 */
	private int slideSpeed;
	private boolean sliding;
	/**
	 * 0 waiting to start, 1 playing, 2 completed, 3 exit requested, 4 idle; isRunning is false
	 * only at 4.
	 */
	private int phase = 4;
	/**
	 * Set when a miss is resolved; it hides the notes in drawLevel and makes the next startLevel
	 * wait 4 s instead of 2 s.
	 */
	private boolean restarted;
	/**
	 * Set at level index 0 of any mode and cleared the first time the notes line up, which then
	 * turns hintVisible on.
	 */
	private boolean showHint;
	/**
	 * Keeps the dog's hint bubble drawn until the next tap.
	 */
	private boolean hintVisible = false;
	/**
	 * paintPopup draws while the current time is before this.
	 */
	public long popupEnd;
	/**
	 * -1 draws the panel only, -2 the clapping hand, and any other value that uiSprites frame.
	 */
	public int popupFrame = -1;
	/**
	 * 0 none, 1 in range, 2 good, 3 miss; the feedback timer resets it to 0.
	 */
	private int outcome;
	/**
	 * Deadlines below use -1 for not pending; this one starts the countdown.
	 */
	private long startAt;
	/**
	 * Plays the judgement animation and schedules feedback.
	 */
	private long resolveAt;
	/**
	 * Shows the result popup, or restarts after a miss.
	 */
	private long feedbackAt;
	private long messageUntil;
	/**
	 * Read only by isWaiting, to hold input for one second after the ring or lane countdown
	 * starts.
	 */
	private long introUntil;
	/**
	 * Calls completeLevel.
	 */
	private long finishAt;
	/**
	 * Moves the player to the next note in the slide mode.
	 */
	private long advanceAt;
	/**
	 * Shared ring rotation and the player's own rotation, in FixedMath units of a 256-step turn,
	 * kept within one turn by rotate.
	 */
	private int ringAngle;
	private int playerAngle;
	/**
	 * Rates in steps per second, set from the judged count by setRingSpeeds; ringSpeed flips sign
	 * every 5 s once progress reaches 6.
	 */
	private int ringSpeed;
	private int playerSpeed;
	/**
	 * Lane pattern bits, explained at setPattern.
	 */
	private int patternFlags;
	/**
	 * Next time applyPatternTimer fires; drawNote blinks the player's note in the last 2 s before
	 * it when the timer toggles columns.
	 */
	private long nextPatternAt;
	private long patternInterval;
	/**
	 * First set 5 s ahead when progress reaches 6, then moved 5 s on at each reversal.
	 */
	private long reverseAt;
	/**
	 * Fixed x of the two lane columns, at 20% and 45% of the screen width.
	 */
	private int leftColumn;
	private int rightColumn;
	/**
	 * Set after feedback in the lane mode; the next moveLanes hides every lane in the lower half
	 * of the screen and clears it.
	 */
	private boolean hideNear;
	/**
	 * Page rewards already given; static, so they are shared by all instances.
	 */
	public static boolean page256Rewarded;
	public static boolean page512Rewarded;
	public static boolean page768Rewarded;
	/**
	 * True on a fresh start; an in-range judgement, a retry or a cancel clears it, and
	 * computeScore needs it for the perfect reward at level index 3 and up.
	 */
	public boolean perfectRun;
	/**
	 * Lane scroll speeds per second; even lanes and the player's note use the first, odd lanes the
	 * second.
	 */
	public int evenLaneSpeed;
	public int oddLaneSpeed;

	// Starts a level; the bits 0x700 of the code select the mode, the rest the level index.
	public final void setLevel(int code) {
		this.levelCode = code;

		this.mode = code & 0x700;
		// Only the first two slide levels use easyLayout; every other level reads hardLayout,
		// which holds 15 notes.
		int[] layout = this.hardLayout;
		int n = 0;
		int ticks = 0;
		if (this.mode == 0x100) {
			if (code == 0x100) {
				n = 1;
				layout = this.easyLayout;
			}
			if (code == 0x101) {
				n = 3;
				layout = this.easyLayout;
			}
			if (code == 0x102) {
				n = 2;
			}
			if (code == 0x103) {
				n = 4;
			}
			if (code == 0x104) {
				n = 6;
			}
			if (code == 0x105) {
				n = 8;
			}
			if (code == 0x106) {
				n = 10;
			}
		} else if (this.mode == 0x200) {
			n = 7;
			// The ring goal is the level index plus one, so 0x200 finishes after one judged note
			// and 0x206 after seven, every ring note except the player's.
			ticks = (code & ~0x700) + 1;
		} else if (this.mode == 0x300) {
			// Lane levels always use eight lanes, with the goal of judged lanes chosen per level.
			n = 8;
			if (code == 0x300) {
				ticks = 1;
			}
			if (code == 0x301) {
				ticks = 2;
			}
			if (code == 0x302) {
				ticks = 4;
			}
			if (code == 0x303) {
				ticks = 4;
			}
			if (code == 0x304) {
				ticks = 6;
			}
			if (code == 0x305) {
				ticks = 6;
			}
			if (code == 0x306) {
				ticks = 6;
			}
		}
		// Mode 0x100 needs two notes beyond the count, because each judgement compares playerNote
		// with playerNote + 2. The other modes add one note for the player. For example, code 0x106
		// uses 10 + 2 = 12 of the 15 hardLayout entries, and 0x101 uses all 5 easyLayout entries.
		// Codes with no matching case leave n at 0 and start nothing.
		if (n != 0) {
			if (this.mode == 0x100) {
				n += 2;
			} else {
				++n;
			}
			startLevel(layout, n, ticks, false);
		}
	}

	private void startLevel(int[] layout, int n, int ticks, boolean retry) {
		// retry is true only on the restart after a miss in runTimers, so a retried level can
		// never earn the perfect reward.
		this.perfectRun = !retry;
		this.trickAnimation = -1;
		this.layout = layout;
		this.noteCount = n;
		this.goal = ticks;
		this.retrying = retry;
		this.notes = null;
		// A new array on each start, so flags from an earlier attempt never carry over.
		this.notes = new int[this.noteCount * 4];
		for (int i = 0; i < this.noteCount; ++i) {
			// Layout percentages scale by halfWidth, not screenWidth. For example, 80 on a
			// half width of 120 gives x = 96.
			int x0 = this.layout[i * 4 + 0] * DogGame.halfWidth / 100;
			int y0 = this.layout[i * 4 + 1] * DogGame.screenHeight / 100;
			this.notes[i * 4 + 0] = FixedMath.toFixed(x0);
			this.notes[i * 4 + 1] = FixedMath.toFixed(y0);
			// Only the slide mode reads field 2 as speed; the ring and lane setup below replaces
			// the positions.
			if (this.mode == 0x100) {
				this.notes[i * 4 + 2] = percentOf(this.layout[i * 4 + 2], DogGame.screenWidth);
			}
			// Flags are copied as given: easyLayout uses 0 and 1 (hidden), hardLayout 0 and 2
			// (moving).
			this.notes[i * 4 + 3] = this.layout[i * 4 + 3];
		}
		this.progress = 0;
		this.playerNote = 0;
		this.sliding = false;
		DogGame.setCommands(68, 30);
		this.markerShown = false;
		this.reverseAt = -1L;
		this.introUntil = -1L;
		this.feedbackAt = -1L;
		this.resolveAt = -1L;
		this.finishAt = -1L;
		this.advanceAt = -1L;
		this.phase = 0;
		this.outcome = 0;
		// After a miss the extra 2 s leave room for the retry animation.
		if (this.restarted) {
			this.startAt = GameScene.currentTime() + 4000L;
			this.restarted = false;
		} else {
			this.startAt = GameScene.currentTime() + 2000L;
		}
		this.streakBonus = false;
		this.onStreak = false;
		this.bonus = 0;
		this.hits = 0;
		// Slide mode: note 0 is moved to 20% of the width and notes 0 and 1 are marked as the
		// starting pair.
		if (this.mode == 0x100) {
			this.notes[0] = startOffset();
			this.notes[3] |= 8;
			this.notes[7] |= 8;
		}
		// Ring mode: the last note is the player's, the first target is a random unjudged ring
		// note, and positions are computed at once so the first frame draws them in place.
		if (this.mode == 0x200) {
			setRingSpeeds(0);
			this.playerNote = this.noteCount - 1;
			this.notes[this.playerNote * 4 + 3] |= 8;
			this.target = findFreeNote(MathUtil.randomInt(this.playerNote - 1));
			updateRing();
		}
		// Lane mode: the player's note is the last one, and the pattern timer starts one interval
		// from now.
		if (this.mode == 0x300) {
			this.playerNote = this.noteCount - 1;
			this.notes[this.playerNote * 4 + 3] |= 8;
			setPattern(this.levelCode & ~0x700);
			resetLanes();
			this.nextPatternAt = GameScene.currentTime() + this.patternInterval;
		}
		if ((this.levelCode & ~0x700) == 0) {
			this.showHint = true;
		}
	}

	private int levelTimeout() {
		switch (levelCode) {
		case 0x101: return 30000;
		case 0x102: return 45000;
		case 0x103: return 30000;
		case 0x104: return 30000;
		case 0x105: return 40000;
		case 0x106: return 45000;
		case 0x200: return 12000;
		case 0x201: return 17000;
		case 0x202: return 25000;
		case 0x203: return 30000;
		case 0x204: return 35000;
		case 0x205: return 35000;
		case 0x206: return 40000;
		case 0x300: return 15000;
		case 0x301: return 20000;
		case 0x302: return 30000;
		case 0x303: return 40000;
		case 0x304: return 50000;
		case 0x305: return 50000;
		case 0x306: return 40000;
		default: return 10000;
		}
	}

	private void startCountdown() {
		if (!this.retrying) {
			// levelTimeout is read here, when the start delay has passed, not in startLevel.
			this.timeLeft = levelTimeout();
		}
		this.phase = 1;
		// Ring and lane levels keep the player waiting one more second through introUntil.
		if (this.mode == 0x300) {
			this.introUntil = GameScene.currentTime() + 1000L;
		}
		if (this.mode == 0x200) {
			this.introUntil = GameScene.currentTime() + 1000L;
		}
	}

	public final int computeScore() {
		// The subtraction is written back to hits, so a second call would score from the reduced
		// value.
		this.hits -= this.bonus;
		// For example, timeLeft 12345 ms gives 1234; with bonus 2 and hits 3, hits becomes 1 and
		// the factor is (2 << 2) + 1 = 9, so the score is 11106.
		int score = (int) (this.timeLeft / 10L) * ((2 << this.bonus) + this.hits);
		// The level index selects the slot in the best-score array of the current mode.
		int index = this.levelCode & ~0x700;
		boolean isBest = false;
		boolean perfect = false;
		if (this.mode == 0x100) {
			if (this.bestScores256[index] < score) {
				this.bestScores256[index] = score;
				isBest = true;
			}
			// The perfect reward needs a run with no in-range judgement, retry or cancel, at level
			// index 3 or above.
			if (this.perfectRun && index >= 3) {
				perfect = true;
			}
		}
		if (this.mode == 0x300) {
			if (this.bestScores768[index] < score) {
				this.bestScores768[index] = score;
				isBest = true;
			}
			if (this.perfectRun && index >= 3) {
				perfect = true;
			}
		}
		if (this.mode == 0x200) {
			if (this.bestScores512[index] < score) {
				this.bestScores512[index] = score;
				isBest = true;
			}
			if (this.perfectRun && index >= 3) {
				perfect = true;
			}
		}
		if (isBest) {
			char[][] chars = new char[1][];
			chars[0] = DogGame.dogName;
			GameScene.enqueueMessage(96, chars, "/li.png");
		}
		if (perfect) {
			char[][] chars = new char[1][];
			chars[0] = DogGame.dogName;
			GameScene.enqueueMessage(97, chars, "/li.png");
			GameBase.controller.play(5, 1);
			// While category 0 holds fewer cells than its size, one of three phrases is picked at
			// random and a cell is added with the offsets at the same index; otherwise message 200
			// plays and the flower index steps through 0..4.
			if (ItemGrid.countCells(0) < ItemTable.categorySizes[0]) {
				char[][] chars2 = new char[2][];
				chars2[0] = DogGame.dogName;
				int[] phrase = {186, 187, 188};
				int q = MathUtil.randomInt(phrase.length);
				chars2[1] = DogGame.textFor(phrase[q]);
				GameScene.enqueueMessage(192, chars2, "/li.png");
				int[] wireX = {-5, -3, -2};
				int[] wireY = {5, 20, 15};
				ItemGrid.addCell(0, 512, 1, wireX[q], wireY[q]);
			} else {
				char[][] chars2 = new char[2][];
				chars2[0] = DogGame.dogName;
				chars2[1] = DogGame.textFor(200);
				GameScene.enqueueMessage(192, chars2, "/li.png");
				GameScene2.flowerIndex = (GameScene2.flowerIndex + 1) % 5;
			}
		}
		return score;
	}

	private void recordCompletion() {
		// The trick animation and dog state are set on every completion, not only the first.
		this.trickAnimation = levelTrick();
		GameBase.dog.setState(3);
		// Only the first completion of the entry at cursor unlocks it and queues message 95 with
		// that entry's item text.
		if (!unlocked[cursor]) {
			unlocked[cursor] = true;
			char[][] chars = new char[2][];
			chars[0] = DogGame.dogName;
			chars[1] = DogGame.textFor(pageItemIds[cursor]);
			GameScene.enqueueMessage(95, chars, "/li.png");

			// cursor values 6, 13, 20 ... close a group of seven; page picks the text, and each
			// page's extra reward is given once, guarded by its static flag.
			if (cursor != 0 && (cursor+1) % 7 == 0) {
				int clapIndex = -1;
				char[][] chars2 = new char[2][];
				chars2[0] = DogGame.dogName;
				if (page == 256) {
					chars2[1] = DogGame.textFor(66);
					if (!page256Rewarded) {
						clapIndex = 0;
						page256Rewarded = true;
					}
				} else if (page == 512) {
					chars2[1] = DogGame.textFor(76);
					if (!page512Rewarded) {
						clapIndex = 1;
						page512Rewarded = true;
					}
				} else {
					chars2[1] = DogGame.textFor(84);
					if (!page768Rewarded) {
						clapIndex = 2;
						page768Rewarded = true;
					}
				}

				GameScene.enqueueMessage(98, chars2, "/li.png");
				GameBase.controller.play(5, 1);

				if (clapIndex != -1) {
					char[][] rewardText = new char[2][];
					rewardText[0] = DogGame.dogName;
					// clapIndex 0, 1 and 2 pick matching entries from both text tables.
					rewardText[1] = DogGame.textFor(new int[] {180, 181, 179}[clapIndex]);
					GameScene.enqueueMessage(192, rewardText, "/li.png");
					char[][] unlockText = new char[1][];
					unlockText[0] = DogGame.textFor(new int[] {208, 210, 209}[clapIndex]);
					GameScene.enqueueMessage(178, unlockText, "/li.png");
				}
			}
		}

		// Counts only the entries at 0, 7, 14 ..., one per group of seven.
		this.unlockedCount = 0;
		for (int k = 0; k < unlocked.length; k += 7) {
			if (unlocked[k]) {
				this.unlockedCount++;
			}
		}
	}

	private void cancelLevel() {
		// Cancelling goes straight to exit, without completeLevel, and loses the perfect reward.
		this.perfectRun = false;
		GameBase.dog.setState(3);
		requestExit();
	}

	public final void requestExit() {
		// Phase 3 lasts one update: the next updateLevel sets phase 4 and returns false.
		this.markerShown = true;
		DogGame.setCommands(62, 30);
		this.phase = 3;
	}

	public final void resetProgress() {
		this.progress = 0;
	}

	public final boolean isRunning() {
		if (this.phase != 4) {
			return true;
		}
		return false;
	}

	// Fires the pending timed events once their time has passed.
	private void runTimers() {
		// Each timer fires once, when the current time is strictly past it; the resolve step
		// schedules feedback 2 s later, and feedback may restart the level.
		if (this.startAt != -1L && this.startAt < GameScene.currentTime()) {
			this.startAt = -1L;
			startCountdown();
		}
		if (this.advanceAt != -1L && this.advanceAt < GameScene.currentTime()) {
			this.advanceAt = -1L;
			// The slide mode moves the player to the next note whose hidden bit is clear.
			this.playerNote = nextShownNote(this.playerNote);
		}
		if (this.resolveAt != -1L && this.resolveAt < GameScene.currentTime()) {
			this.resolveAt = -1L;
			// A miss plays the retry animation for the current progress before progress goes back
			// to 0.
			if (this.outcome == 3) {
				this.restarted = true;
				GameBase.dog.playAnimation(retryAnimation());
				this.progress = 0;
			} else {
				// Outcome 2 picks its state from the playGoodAnimation table, and outcome 1 from
				// playInRangeAnimation.
				if (this.outcome == 2) {
					playGoodAnimation();
				} else {
					playInRangeAnimation();
				}
				// nextShownNote skips hidden notes (flag 1), not judged ones.
				this.progress = nextShownNote(this.progress);
				if (this.mode == 0x300) {
					applyTapPattern();
				}
			}
			this.feedbackAt = GameScene.currentTime() + 2000L;
		}
		if (this.feedbackAt != -1L && this.feedbackAt < GameScene.currentTime()) {
			this.feedbackAt = -1L;
			if (this.outcome == 3) {
				// Popup 30 marks the miss; the 3000 ms that showPopup reports is not used here.
				showPopup(30);
				// A retry reuses the same layout and goal with retry = true, so the clock is not
				// reset.
				startLevel(this.layout, this.noteCount, this.goal, true);
			} else {
				int snd;
				if (this.outcome == 2) {
					// Good results show popup 31 and in-range results popup 29, for the 3000 ms
					// showPopup reports.
					snd = 31;
				} else {
					snd = 29;
				}
				this.messageUntil = (GameScene.currentTime() + showPopup(snd));
			}
			this.outcome = 0;
			// The next moveLanes hides lanes that are near the player.
			if (this.mode == 0x300) {
				this.hideNear = true;
			}
		}
		if (this.messageUntil != -1L && this.messageUntil < GameScene.currentTime()) {
			this.messageUntil = -1L;
		}
		if (this.finishAt != -1L && this.finishAt < GameScene.currentTime()) {
			this.finishAt = -1L;
			// completeLevel only acts while phase is 1.
			completeLevel();
		}
	}

	private boolean isWaiting() {
		// Ring and lane modes also pause the clock and input while a judgement is being resolved
		// or fed back and while a miss is pending; the slide mode keeps running in those periods.
		if (this.mode != 0x100 && (this.resolveAt != -1L && this.resolveAt > GameScene.currentTime() || this.feedbackAt != -1L && this.feedbackAt > GameScene.currentTime() || this.outcome == 3)) {
			return true;
		}
		// Any mode waits on pending finish, advance, start and intro deadlines.
		if (this.finishAt != -1L && this.finishAt > GameScene.currentTime() || this.advanceAt != -1L && this.advanceAt > GameScene.currentTime() || this.startAt != -1L && this.startAt > GameScene.currentTime() || this.introUntil != -1L && this.introUntil > GameScene.currentTime()) {
			return true;
		}
		return false;
	}

	private int nextShownNote(int i) {
		// Returns noteCount when no shown note follows i.
		for (++i; i < this.noteCount && (this.notes[i * 4 + 3] & 1) != 0; ++i) {
		}
		return i;
	}

	/**
	 * Returns false once the level has ended through exit or cancel, and true while it should keep
	 * being updated.
	 */
	public final boolean updateLevel() {
		if (this.phase == 3) {
			this.phase = 4;
			return false;
		}
		// The clock runs only while playing, not waiting, and above zero; the frame's elapsed time
		// can take it below zero, hence the clamp.
		if (!isWaiting() && this.phase == 1 && this.timeLeft > 0L) {
			this.timeLeft -= GameBase.controller.msSinceUpdate();
			if (this.timeLeft < 0L) {
				this.timeLeft = 0L;
			}
		}
		clearPopup();
		// Until the dog is in state 0x67 no timers, input or hint checks run.
		if (GameBase.dog.state != 0x67) {
			return true;
		}
		// Key 21 cancels the level before it is completed.
		if (this.phase < 2 && GameBase.controller.isNewlyPressed(21)) {
			cancelLevel();
			return false;
		}
		runTimers();
		if (!isWaiting()) {
			updateAnimation();
			// Key 14 is the tap.
			if (GameBase.controller.isNewlyPressed(14)) {
				handleTap();
			}
			// In the lane mode every lane is tested, as in drawHint.
			boolean aligned = this.showHint && this.mode != 0x300 && isInHintRange();
			// After this loop target is left at the last lane.
			for (int i = 0; this.showHint && this.mode == 0x300 && i < this.noteCount - 1; ++i) {
				this.target = i;
				aligned |= isInHintRange();
			}
			if (aligned) {
				this.showHint = false;
				this.hintVisible = true;
			}
		}
		// updateSlide runs even while waiting, so a slide keeps moving and its deadlines keep
		// being set.
		updateSlide();
		return true;
	}

	public final void updateAnimation() {
		// Called by updateLevel only when not waiting.
		if (this.mode == 0x100) {
			wobbleCurrent();
		}
		if (this.mode == 0x200) {
			updateRing();
		}
		if (this.mode == 0x300) {
			moveLanes();
			applyPatternTimer();
		}
	}

	private void moveLanes() {
		// Lanes move toward smaller y, which drawNote shows lower on the screen because it draws
		// at screenHeight - y.
		int h = FixedMath.toFixed(GameBase.bubbleSprites.frameHeight(0));
		int half = FixedMath.toFixed(GameBase.bubbleSprites.frameHeight(0) / 2);
		int step1 = scaledStep(FixedMath.toFixed(this.evenLaneSpeed));
		int step2 = scaledStep(FixedMath.toFixed(this.oddLaneSpeed));
		// The last note is the player's and does not scroll. Even lanes move at evenLaneSpeed and odd
		// lanes at oddLaneSpeed.
		for (int i = 0; i < this.noteCount - 1; ++i) {
			int step = (i & 1) == 0 ? step1 : step2;
			int y = this.notes[i * 4 + 1] - step;
			// Half a frame below zero, a lane wraps up by the screen height plus one frame height
			// and becomes shown again; a lane that has not been judged also gets a new random
			// color.
			if (y < -half) {
				y = y + FixedMath.toFixed(DogGame.screenHeight) + h;
				if ((this.notes[i * 4 + 3] & 0xC) == 0) {
					this.notes[i * 4 + 2] = MathUtil.randomInt(4);
				}
				this.notes[i * 4 + 3] &= 0xFFFFFFFE;
			}
			// The lower half of the screen, by the same y measure, holds the player's note at 25%.
			if (this.hideNear && FixedMath.fromFixed(y) < DogGame.screenHeight * 50 / 100) {
				this.notes[i * 4 + 3] |= 1;
			}
			this.notes[i * 4 + 1] = y;
		}
		this.hideNear = false;
	}

	private void resetLanes() {
		int lanes = this.noteCount - 1;
		int h = GameBase.bubbleSprites.frameHeight(0);
		// For example, height 320, frame height 32 and eight lanes give spacing 352 / 4 = 88, and
		// y = 88 * i / 2 gives 0, 44, 88 ... 308, so even and odd lanes interleave.
		int spacing = (DogGame.screenHeight + h) / (lanes / 2);
		this.leftColumn = FixedMath.toFixed(DogGame.screenWidth * 20 / 100);
		this.rightColumn = FixedMath.toFixed(DogGame.screenWidth * 45 / 100);
		for (int i = 0; i < lanes; ++i) {
			if ((i & 1) == 0) {
				this.notes[i * 4 + 0] = this.leftColumn;
			} else {
				this.notes[i * 4 + 0] = this.rightColumn;
			}
			this.notes[i * 4 + 1] = FixedMath.toFixed(spacing * i / 2);
			this.notes[i * 4 + 2] = MathUtil.randomInt(4);
		}
		// The player's note starts in the left column at 25% of the height.
		this.notes[(this.noteCount - 1) * 4 + 0] = this.leftColumn;
		this.notes[(this.noteCount - 1) * 4 + 1] = FixedMath.toFixed(DogGame.screenHeight * 25 / 100);
		// All lanes start hidden and appear as they wrap.
		hideLanes();
	}

	private void hideLanes() {
		int lanes = this.noteCount - 1;
		for (int i = 0; i < lanes; ++i) {
			this.notes[i * 4 + 3] |= 1;
		}
	}

	private int rotate(int a, int rate) {
		// h is one full 256-step turn in FixedMath units; only one turn is added or taken off per
		// step.
		int h = FixedMath.toFixed(256);
		int next = a + scaledStep(FixedMath.toFixed(rate));
		if (next < 0) {
			next += h;
		} else if (next > h) {
			next -= h;
		}
		return next;
	}

	public final void updateRing() {
		this.ringAngle = rotate(this.ringAngle, this.ringSpeed);
		this.playerAngle = rotate(this.playerAngle, this.playerSpeed);
		// radius is half the smaller side less two fifteenths of it; for 240 that is 120 - 16 * 2
		// = 88.
		int w = DogGame.screenWidth < DogGame.screenHeight ? DogGame.screenWidth : DogGame.screenHeight;
		int radius = w / 2 - w / 15 * 2;
		int centX = DogGame.screenWidth / 2;
		// centY uses the same bottom-up y that drawNote reads.
		int centY = w / 2;
		int lanes = this.noteCount - 1;
		for (int i = 0; i < this.noteCount; ++i) {
			int personal = (i == this.playerNote) ? this.playerAngle : this.ringAngle;
			// Notes are spaced 256 / lanes apart; with 7 lanes note 3 sits at 109 plus the ring
			// angle, and the player's note at 256 plus its own angle, then wrapped into 0..256.
			int angle = 256 * i / lanes + FixedMath.fromFixed(personal);
			if (angle > 256) {
				angle -= 256;
			} else if (angle < 0) {
				angle += 256;
			}
			// Field 2 keeps the angle for isAngleClose.
			this.notes[i * 4 + 2] = angle;
			// The products with MathUtil.sin and MathUtil.cos are shifted right 16 bits to get
			// pixel offsets.
			int xPos = radius * MathUtil.sin(angle) >> 16;
			int yPos = radius * MathUtil.cos(angle) >> 16;
			this.notes[i * 4 + 0] = FixedMath.toFixed(centX + xPos);
			this.notes[i * 4 + 1] = FixedMath.toFixed(centY + yPos);
		}
		// Once progress reaches 6, the first call only arms the 5 s timer, and later calls flip
		// ringSpeed every 5 s.
		if (this.progress == 6) {
			if (this.reverseAt == -1L) {
				this.reverseAt = GameScene.currentTime() + 5000L;
				return;
			} else if (this.reverseAt < GameScene.currentTime()) {
				this.ringSpeed = -this.ringSpeed;
				this.reverseAt = GameScene.currentTime() + 5000L;
			}
		}
	}

	public final void handleTap() {
		// Any tap hides the alignment hint.
		this.hintVisible = false;
		// Slide mode: a tap starts a slide upward at 20% of the screen height per second, and taps
		// during a slide are ignored.
		if (this.mode == 0x100 && !this.sliding) {
			this.slideSpeed = percentOf(20, DogGame.screenHeight);
			this.sliding = true;
		}
		if (this.mode == 0x200) {
			// Ring mode judges against target; a target that is already judged ignores the tap, so
			// it is neither a hit nor a miss.
			if (isHittable()) {
				if ((this.notes[this.target * 4 + 3] & 0xC) == 0) {
					this.resolveAt = GameScene.currentTime() + 3000L;
					if (isGoodHit()) {
						this.hits++;
						if (this.onStreak) {
							// Here the first good hit of a streak adds 2 and each following one
							// adds 1, so three in a row add 4.
							this.bonus++;
						} else {
							this.bonus += 2;
						}
						this.outcome = 2;
						// Both the target and the player's note are marked good.
						this.notes[this.target * 4 + 3] |= 8;
						this.notes[this.playerNote * 4 + 3] |= 8;
						this.onStreak = true;
					} else {
						this.perfectRun = false;
						this.outcome = 1;
						this.notes[this.target * 4 + 3] |= 4;
						// The player's note loses its good mark and is marked in range.
						this.notes[this.playerNote * 4 + 3] &= 0xFFFFFFF7;
						this.notes[this.playerNote * 4 + 3] |= 4;
						this.onStreak = false;
						this.streakBonus = false;
					}
					// countJudged counts judged notes before the player's note. When it reaches
					// the goal the level finishes; otherwise a new target and new speeds follow.
					int n = countJudged();
					if (n == this.goal) {
						this.finishAt = (GameScene.currentTime() + 3000L);
					} else {
						this.target = findFreeNote(MathUtil.randomInt(this.playerNote - 1));
						setRingSpeeds(n);
					}
				}
			} else {
				// A tap outside the window is a miss; the level restarts after the resolve and
				// feedback delays.
				this.outcome = 3;
				this.resolveAt = GameScene.currentTime() + 1000L;
			}
		}
		if (this.mode == 0x300) {
			boolean anyHittable = false;
			// Every lane is checked, so one tap can judge more than one lane; a hittable lane that
			// is already judged counts as hittable but is not judged again.
			for (int i = 0; i < this.noteCount - 1; ++i) {
				this.target = i;
				if (isHittable()) {
					anyHittable = true;
					if ((this.notes[this.target * 4 + 3] & 0xC) == 0) {
						this.resolveAt = GameScene.currentTime() + 2000L;
						if (isGoodHit()) {
							this.hits++;
							if (this.onStreak) {
								this.bonus++;
							} else {
								this.bonus += 2;
							}
							this.outcome = 2;
							this.notes[this.target * 4 + 3] |= 8;
							this.notes[this.playerNote * 4 + 3] |= 8;
							this.onStreak = true;
						} else {
							this.perfectRun = false;
							this.outcome = 1;
							this.notes[this.target * 4 + 3] |= 4;
							this.notes[this.playerNote * 4 + 3] &= 0xFFFFFFF7;
							this.notes[this.playerNote * 4 + 3] |= 4;
							this.onStreak = false;
							this.streakBonus = false;
						}
						int n = countJudged();
						if (n == this.goal) {
							// Unlike the ring mode, no new target or speed is chosen here.
							this.finishAt = (GameScene.currentTime() + 2000L);
						}
					}
				}
			}
			if (!anyHittable) {
				this.outcome = 3;
				this.resolveAt = GameScene.currentTime() + 1000L;
			}
		}
	}

	private void toggleLaneColumn() {
		// Flips the player's note between the two lane columns.
		if (this.notes[this.playerNote * 4 + 0] == this.leftColumn) {
			this.notes[this.playerNote * 4 + 0] = this.rightColumn;
		} else {
			this.notes[this.playerNote * 4 + 0] = this.leftColumn;
		}
	}

	private void cycleColor(int i) {
		// Colors run 0..3, and 3 wraps to 0.
		this.notes[i * 4 + 2]++;
		this.notes[i * 4 + 2] %= 4;
	}

	private void applyTapPattern() {
		// Runs from runTimers after each resolved non-miss in the lane mode.
		if ((this.patternFlags & 1) != 0) {
			toggleLaneColumn();
		}
		if ((this.patternFlags & 4) != 0) {
			cycleColor(this.playerNote);
		}
	}

	private void applyPatternTimer() {
		// The loops below also cycle the player's note, since they run to noteCount.
		if (this.nextPatternAt < GameScene.currentTime()) {
			if ((this.patternFlags & 2) != 0) {
				toggleLaneColumn();
			}
			if ((this.patternFlags & 8) != 0) {
				cycleColor(this.playerNote);
			}
			if ((this.patternFlags & 0x10) != 0) {
				for (int i = 0; i < this.noteCount; ++i) {
					if (MathUtil.randomInt(2) == 0) {
						cycleColor(i);
					}
				}
			}
			if ((this.patternFlags & 0x20) != 0) {
				for (int i = 0; i < this.noteCount; ++i) {
					cycleColor(i);
				}
			}
			this.nextPatternAt = (GameScene.currentTime() + this.patternInterval);
		}
	}

	// Lane speeds and pattern flags per level: bit 1 / 2 toggle the player's column
	// after a tap / on the timer, bit 4 / 8 cycle the player's color after a tap /
	// on the timer, bit 0x10 cycles random lanes and bit 0x20 cycles all lanes on the timer.
	private void setPattern(int n) {
		// The default speeds of 30 remain only for indices outside 0..6, which also leave
		// patternFlags and patternInterval unchanged.
		this.evenLaneSpeed = 30;
		this.oddLaneSpeed = 30;
		switch (n) {
		// Levels 0 and 1 move only even lanes, and drawNote skips odd lanes while their speed is
		// 0.
		case 0:
			this.patternFlags = 0;
			this.evenLaneSpeed = 65;
			this.oddLaneSpeed = 0;
			this.patternInterval = 5000L;
			break;
		case 1:
			this.patternFlags = 4;
			this.evenLaneSpeed = 70;
			this.oddLaneSpeed = 0;
			this.patternInterval = 5000L;
			break;
		case 2:
			this.patternFlags = 1;
			this.evenLaneSpeed = 75;
			this.oddLaneSpeed = 75;
			this.patternInterval = 5000L;
			break;
		case 3:
			// 5 = 4 | 1: after each tap the player changes column and color.
			this.patternFlags = 5;
			this.evenLaneSpeed = 80;
			this.oddLaneSpeed = 80;
			this.patternInterval = 5000L;
			break;
		case 4:
			// 10 = 8 | 2: every interval the player changes column and color.
			this.patternFlags = 10;
			this.evenLaneSpeed = 85;
			this.oddLaneSpeed = 85;
			this.patternInterval = 5000L;
			break;
		case 5:
			// 18 = 0x10 | 2: every interval the player changes column and each note has a random
			// chance to change color.
			this.patternFlags = 18;
			this.evenLaneSpeed = 90;
			this.oddLaneSpeed = 90;
			this.patternInterval = 5000L;
			break;
		case 6:
			// 34 = 0x20 | 2: every interval the player changes column and every note changes
			// color.
			this.patternFlags = 34;
			this.evenLaneSpeed = 100;
			this.oddLaneSpeed = 100;
			this.patternInterval = 5000L;
			break;
		}
	}

	// Rotation speeds of the ring and of the player's note.
	private void setRingSpeeds(int n) {
		// n is the number of judged notes, so the speeds rise and change direction as the level
		// goes on; 6 and up use the default.
		switch (n) {
		case 0:
			this.ringSpeed = 0;
			this.playerSpeed = 28;
			break;
		case 1:
			this.ringSpeed = 0;
			this.playerSpeed = -35;
			break;
		case 2:
			this.ringSpeed = -21;
			this.playerSpeed = 21;
			break;
		case 3:
			this.ringSpeed = 28;
			this.playerSpeed = -28;
			break;
		case 4:
			this.ringSpeed = -28;
			this.playerSpeed = 35;
			break;
		case 5:
			this.ringSpeed = 35;
			this.playerSpeed = -35;
			break;
		default:
			this.ringSpeed = -42;
			this.playerSpeed = 49;
			break;
		}
	}

	private int findFreeNote(int start) {
		// This scans cyclically from start over the notes before playerNote and returns -1 when all
		// of them are judged.
		for (int i = start; i < start + this.playerNote; ++i) {
			int q = i % this.playerNote;
			if ((this.notes[q * 4 + 3] & 0xC) == 0) {
				return q;
			}
		}
		return -1;
	}

	private int countJudged() {
		// Counts notes before playerNote that have bit 4 or 8 set.
		int n = 0;
		for (int i = 0; i < this.playerNote; ++i) {
			if ((this.notes[i * 4 + 3] & 0xC) != 0) {
				++n;
			}
		}
		return n;
	}

	public final void drawLevel(Graphics gfx) {
		// Notes are drawn only while playing and not awaiting a restart after a miss; the player's
		// note is drawn last, on top.
		if (GameBase.dog.state == 0x67 && this.phase == 1 && !this.restarted) {
			// In the ring and lane modes playerNote is the last index, so this loop draws every
			// other note and the two calls below return at once.
			for (int i = 0; i < (this.playerNote % this.noteCount); ++i) {
				drawNote(gfx, i);
			}
			drawNote(gfx, this.playerNote + 1);
			drawNote(gfx, this.playerNote + 2);
			drawNote(gfx, this.playerNote);
			drawHint(gfx);
		}
		// The timer panel shows from phase 1 on.
		if (this.phase >= 1) {
			GameBase.uiSprites.drawFrame(gfx, 34, DogGame.screenWidth, 0, 8);
			int x = DogGame.screenWidth - GameBase.uiSprites.frameWidth(34);
			drawTimer(gfx, x + 8, 20);
		}
	}

	private void updateSlide() {
		if (this.mode == 0x100) {
			int last = this.noteCount - 2;
			// A slide needs a target two notes ahead.
			if (this.sliding && this.playerNote < last) {
				this.slideOffset += scaledStep(this.slideSpeed);
				int gap = this.notes[(this.playerNote + 2) * 4 + 1] - this.notes[this.playerNote * 4 + 1];
				// Reaching the gap up to the target clamps the travel, turns the slide back at the
				// same rate and judges the hit.
				if (this.slideOffset > gap) {
					this.slideOffset = gap;
					this.slideSpeed = percentOf(-20, DogGame.screenHeight);
					// Hittable means the x values are within 6% of the screen width and good
					// within 2%; the player's note keeps wobbling until the slide starts.
					if (isHittable()) {
						this.resolveAt = GameScene.currentTime() + 1000L;
						if (isGoodHit()) {
							bumpHitStreak();
							this.outcome = 2;
							this.notes[(this.playerNote + 2) * 4 + 3] |= 8;
						} else {
							this.perfectRun = false;
							this.outcome = 1;
							this.notes[(this.playerNote + 2) * 4 + 3] |= 4;
							this.onStreak = false;
							this.streakBonus = false;
						}
					} else {
						this.resolveAt = GameScene.currentTime() + 1000L;
						this.outcome = 3;
					}
				}
				// Back at the start the slide ends.
				if (this.slideOffset < 0) {
					this.slideOffset = 0;
					this.sliding = false;
				}
			}
			// This runs on every update while outcome is nonzero, so the deadline is pushed
			// forward each frame and only starts running once feedback clears outcome.
			if (!this.sliding && (this.outcome & 3) != 0) {
				// The last judgement happens when playerNote + 2 is the final note.
				if ((this.playerNote + 1) >= this.noteCount - 2) {
					this.finishAt = GameScene.currentTime() + 1000L;
					return;
				} else {
					// For example, 0x102 has 4 notes: the judgement at playerNote 0 advances, and
					// the one at playerNote 1 finishes.
					this.advanceAt = GameScene.currentTime() + 7000L;
				}
			}
		}
	}

	private void bumpHitStreak() {
		// The first good hit of a streak adds no bonus, the second adds 2 and later ones 1 each,
		// so three in a row give bonus 3.
		++this.hits;
		if (this.onStreak) {
			if (!this.streakBonus) {
				this.streakBonus = true;
				this.bonus += 2;
			} else {
				++this.bonus;
			}
		}
		this.onStreak = true;
	}

	private boolean isInHintRange() {
		// Hint windows are wider than the hit windows: 12% of the width in the slide and lane
		// modes, 21 of 256 in the ring mode.
		if (this.mode == 0x100) {
			return isClose(this.playerNote + 2, this.playerNote, 12, 0);
		}
		if (this.mode == 0x200) {
			return isAngleClose(this.target, this.playerNote, 21);
		}
		if (this.mode == 0x300) {
			int p = this.playerNote;
			int q = this.target;
			// In the lane mode the colors of the player's note and the lane must also match.
			if (this.notes[p * 4 + 2] == this.notes[q * 4 + 2]) {
				if (isClose(this.playerNote, this.target, 12, 1) && isClose(this.playerNote, this.target, 12, 0)) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private boolean isHittable() {
		// Hit windows: 6% of the width for the slide mode, 14 of 256 for the ring mode, and 7% on
		// both axes with matching color for the lane mode.
		if (this.mode == 0x100) {
			return isClose(this.playerNote + 2, this.playerNote, 6, 0);
		}
		if (this.mode == 0x200) {
			return isAngleClose(this.target, this.playerNote, 14);
		}
		if (this.mode == 0x300) {
			int p = this.playerNote;
			int q = this.target;
			if (this.notes[p * 4 + 2] == this.notes[q * 4 + 2]) {
				if (isClose(this.playerNote, this.target, 7, 1) && isClose(this.playerNote, this.target, 7, 0)) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private boolean isGoodHit() {
		// Good windows: 2% of the width in the slide mode, 7 of 256 in the ring mode, and 2% on
		// both axes with matching color in the lane mode.
		if (this.mode == 0x100) {
			return isClose(this.playerNote + 2, this.playerNote, 2, 0);
		}
		if (this.mode == 0x200) {
			return isAngleClose(this.target, this.playerNote, 7);
		}
		if (this.mode == 0x300) {
			int p = this.playerNote;
			int q = this.target;
			if (this.notes[p * 4 + 2] == this.notes[q * 4 + 2]) {
				return isClose(p, q, 2, 1) & isClose(p, q, 2, 0);
			}
		}
		return false;
	}

	private boolean isAngleClose(int a, int b, int n) {
		// Compares the angles stored in field 2 by updateRing.
		int d = laneDistance(this.notes[a * 4 + 2], this.notes[b * 4 + 2]);
		if (d < n) {
			return true;
		}
		return false;
	}

	private static int laneDistance(int a, int b) {
		// Distance on a 256-step circle: for 10 and 250 the direct gap 240 exceeds 128, so 10
		// becomes 266 and the result is 16.
		int diff = Math.abs(a - b);
		if (diff > 128) {
			if (a < b) {
				a += 256;
			} else {
				b += 256;
			}
			int d = Math.abs(a - b);
			if (d < diff) {
				diff = d;
			}
		}
		return diff;
	}

	private boolean isShown(int i) {
		if ((this.notes[i * 4 + 3] & 1) == 0) {
			return true;
		}
		return false;
	}

	private boolean isClose(int a, int b, int n, int coord) {
		// Hidden notes never count as close.
		if (isShown(a) && isShown(b)) {
			// coord 0 compares x and 1 compares y; both use n% of the screen width, so for width
			// 240 and n 7 the gap must be under 16 pixels.
			int dist = Math.abs(FixedMath.fromFixed(this.notes[a * 4 + coord]) - FixedMath.fromFixed(this.notes[b * 4 + coord]));
			if (dist < n * DogGame.screenWidth / 100) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static int startOffset() {
		return FixedMath.toFixed(DogGame.screenWidth * 20 / 100);
	}

	// Moves a note sideways, bouncing off the playfield margins.
	private void wobbleNote(int n) {
		if (n >= this.noteCount) {
			return;
		}
		// In pixels for width 240, odd notes bounce between 12 and halfWidth - 48; even notes swap
		// the two margins, giving 48 and halfWidth - 12.
		int minX = FixedMath.toFixed(DogGame.screenWidth * 5 / 100);
		int maxX = FixedMath.toFixed(DogGame.screenWidth * 20 / 100);
		if ((n & 1) == 0) {
			int tmp = minX; minX = maxX; maxX = tmp;
		}
		boolean moving = (this.notes[n * 4 + 3] & 2) != 0;
		// Notes flagged moving move at all times; the player's note moves only while playing and
		// not sliding.
		if ((moving && n != this.playerNote) || (n == this.playerNote && !this.sliding && this.phase == 1)) {
			int speed = scaledStep(this.notes[n * 4 + 2]);
			int pos = this.notes[n * 4 + 0] + speed;
			if (pos < minX) {
				pos = minX - (pos - minX);
				// The overshoot is reflected and the speed negated, so the note heads back inside.
				this.notes[n * 4 + 2] = -this.notes[n * 4 + 2];
			} else if (pos > FixedMath.toFixed(DogGame.halfWidth) - maxX) {
				// This mirrors the overshoot across the right limit when screenWidth is twice
				// halfWidth.
				pos = FixedMath.toFixed(DogGame.screenWidth) - maxX * 2 - pos;
				this.notes[n * 4 + 2] = -this.notes[n * 4 + 2];
			}
			this.notes[n * 4 + 0] = pos;
		}
	}

	private void wobbleCurrent() {
		// Only the player's note and its target two ahead are moved.
		if (this.phase == 1) {
			wobbleNote(this.playerNote);
			wobbleNote(this.playerNote + 2);
		}
	}

	private static void drawIcon(Graphics gfx, int x, int y, int frame) {
		GameBase.bubbleSprites.drawFrame(gfx, frame, x, y, 2);
	}

	private void drawTimer(Graphics gfx, int x, int y) {
		// The millisecond clock is cast to int and shown as m:ss:hh, spaced by the width of '0'
		// plus one.
		String time = formatTime((int) this.timeLeft, true, true);
		if (time != null) {
			int kerning = DogGame.measureGlyph('0', 2) + 1;
			DogGame.drawSpaced(gfx, time.toCharArray(), 2, x, y, kerning, ':');
		}
	}

	public final void paintPopup(Graphics gfx) {
		if (this.popupEnd > GameScene.currentTime()) {
			// The panel sits at 95% of the width and one eighth of the height, and its content is
			// drawn at the panel's left edge, lowered by the frame's top offset.
			int cx = DogGame.screenWidth * 19 / 20;
			int cy = DogGame.screenHeight * 1 / 8 + 0;
			GameBase.uiSprites.drawFrame(gfx, 32, cx, cy, 8);
			int left = cx - GameBase.uiSprites.frameWidth(32) / 2;
			if (this.popupFrame == -2) {
				int top = cy + GameBase.animationPlayer.height / 2;
				int handY = top + GameBase.animationPlayer.frameTop(0, GameBase.handSprite.currentFrame());
				GameBase.handSprite.setPosition(left, handY);
				GameBase.handSprite.drawWithMode(gfx, 16);
			} else if (this.popupFrame != -1) {
				int top = cy + GameBase.uiSprites.height / 2;
				int frameY = top + GameBase.uiSprites.frameTop(0, this.popupFrame);
				GameBase.uiSprites.drawFrame(gfx, this.popupFrame, left, frameY, 16);
			}
		}
	}

	private void drawHint(Graphics gfx) {
		if (this.hintVisible) {
			boolean dbl = false;
			boolean match = false;
			if (this.mode == 0x300) {
				for (int i = 0; i < this.noteCount - 1; ++i) {
					this.target = i;
					if (isInHintRange()) {
						dbl = true;
					}
					if (isHittable()) {
						match = true;
					}
				}
			} else {
				dbl = isInHintRange();
				match = isHittable();
			}
			// Mood 33 shows steadily while aligned but not yet hittable, and blinks every 500 ms
			// once a tap would hit; otherwise the mood is -2.
			if (((blinkOn(500) && match) || (dbl && !match))) {
				GameBase.dog.setMood(33);
				GameBase.drawDogBubble(gfx);
			} else {
				GameBase.dog.setMood(-2);
				GameBase.drawDogBubble(gfx);
			}
		}
	}

	private void drawNote(Graphics gfx, int i) {
		if (i >= this.noteCount) {
			return;
		}
		int flags = this.notes[i * 4 + 3];
		if ((flags & 1) != 0) {
			return;
		}
		int x = FixedMath.fromFixed(this.notes[i * 4 + 0]);
		int y = this.notes[i * 4 + 1];
		// Slide notes at odd indices are drawn in the right half, shifted by halfWidth.
		boolean oddColumn = (this.mode == 0x100) && ((i & 1) != 0);
		if (oddColumn) {
			x += DogGame.halfWidth;
		}
		// A tempo note blinks: the slide target while hittable, the ring target, or the player's
		// lane note in the 2 s before a timed column switch.
		boolean tempo = false;
		if (this.mode == 0x100) {
			tempo = isHittable() && i == this.playerNote + 2;
		}
		if (this.mode == 0x200) {
			tempo = i == this.target;
		}
		if (this.mode == 0x300) {
			if ((this.patternFlags & 2) != 0 && this.nextPatternAt - 2000L < GameScene.currentTime()) {
				tempo = i == this.playerNote;
			}
		}
		// Lanes whose speed is 0 are not drawn.
		if (this.mode == 0x300) {
			boolean onBand;
			if ((i & 1) == 0) {
				onBand = this.evenLaneSpeed != 0;
			} else {
				onBand = this.oddLaneSpeed != 0;
			}
			if (!onBand) {
				return;
			}
		}
		boolean blink = this.phase == 1 && !this.sliding;
		// blinkOn(250) hides the note for 125 ms of every 250.
		if (tempo && blink && !isWaiting() && blinkOn(250)) {
			return;
		}
		if (i == this.playerNote && this.phase == 1 && this.sliding) {
			y = y + this.slideOffset;
		}
		// Icon 8 for good, 4 for in range, 0 otherwise; lane notes add their color 0..3.
		int icon = 0;
		if ((flags & 8) != 0) {
			icon = 8;
		} else if ((flags & 4) != 0) {
			icon = 4;
		}
		if (this.mode == 0x300) {
			icon += this.notes[i * 4 + 2];
		}
		// y is converted to pixels and drawn from the bottom of the screen.
		y = FixedMath.fromFixed(y);
		int offset = 0;
		if (this.mode == 0x100) {
			offset = DogGame.screenWidth * 20 / 100 - GameBase.bubbleSprites.frameWidth(icon) / 2;
		}
		drawIcon(gfx, x - offset, DogGame.screenHeight - y, icon);
	}

	private static int percentOf(int a, int b) {
		// Scales a by b and then divides by 100 through FixedMath.
		int fa = FixedMath.toFixed(a);
		int r = FixedMath.multiply(fa, b);
		return FixedMath.divide(r, 100);
	}

	private static int scaledStep(int a) {
		// Scales a per-second rate by the milliseconds since the last update over 1000, so motion
		// follows elapsed time rather than the frame count.
		int r = FixedMath.multiply(a, GameBase.controller.msSinceUpdate());
		return FixedMath.divide(r, 1000);
	}

	public static String formatTime(int time, boolean showMinutes, boolean showHundredths) {
		// For example, 83456 ms gives 8345600 / 1000 % 100 = 45 hundredths and 83 s, which is 1
		// min 23 s, so the result is "1:23:45".
		int hundredths = time * 100 / 1000 % 100;
		int s = time / 1000;
		String out = "";
		int min = s / 60;
		s %= 60;
		if (showMinutes) {
			out = new StringBuffer().append(out).append(min).append(":").toString();
		}
		// Seconds and hundredths below 10 get a leading zero, so 5070 ms gives "0:05:07".
		if (s < 10) {
			out = new StringBuffer().append(out).append("0").toString();
		}
		out = new StringBuffer().append(out).append(s).toString();
		if (showHundredths) {
			out = new StringBuffer().append(out).append(":").toString();
			if (hundredths < 10) {
				out = new StringBuffer().append(out).append("0").toString();
			}
			out = new StringBuffer().append(out).append(hundredths).toString();
		}
		return out;
	}

	public final void showOutcome() {
		int animation;
		// The first two slide levels tell only step 0 from the later steps.
		if (this.mode == 0x100) {
			int step = this.progress;
			switch (this.levelCode) {
			case 0x100:
				switch (step) {
				case 0:
					animation = 17;
					break;
				default:
					animation = 109;
					break;
				}
				break;
			case 0x101:
				switch (step) {
				case 0:
					animation = 17;
					break;
				default:
					animation = 109;
					break;
				}
				break;
			default:
				switch (step) {
				case 0:
					animation = 17;
					break;
				case 1:
					animation = 109;
					break;
				case 2:
					animation = 110;
					break;
				case 3:
					animation = 111;
					break;
				case 4:
					animation = 115;
					break;
				case 5:
					animation = 115;
					break;
				case 6:
					animation = 115;
					break;
				case 7:
					animation = 124;
					break;
				case 8:
					animation = 115;
					break;
				default:
					animation = 123;
					break;
				}
				break;
			}
		} else if (this.mode == 0x200) {
			animation = 99;
		} else if (this.mode == 0x300) {
			animation = 153;
		} else {
			animation = 17;
		}
		GameBase.dog.playAnimation(animation);
	}

	private void playInRangeAnimation() {
		int animation;
		// Called from runTimers before progress moves on, so progress is the index of the
		// judgement just resolved.
		if (this.mode == 0x100) {
			int step = this.progress;
			switch (step) {
			case 0:
				animation = 60;
				break;
			case 1:
				animation = 64;
				break;
			case 2:
				animation = this.levelCode == 0x101 ? 62 : 66;
				break;
			case 3:
				animation = 68;
				break;
			case 4:
				animation = 71;
				break;
			case 5:
				animation = 73;
				break;
			case 6:
				animation = 76;
				break;
			case 7:
				animation = 78;
				break;
			case 8:
				animation = 81;
				break;
			case 9:
				animation = 83;
				break;
			default:
				animation = 25;
				break;
			}
		} else if (this.mode == 0x200) {
			int step = this.progress;
			switch (step) {
			case 0:
				animation = 143;
				break;
			case 1:
				animation = 136;
				break;
			case 2:
				animation = 134;
				break;
			case 3:
				animation = 138;
				break;
			case 4:
				animation = 140;
				break;
			case 5:
				animation = 169;
				break;
			default:
				animation = 171;
				break;
			}
		} else if (this.mode == 0x300) {
			int index = this.levelCode & ~0x700;
			int step = this.progress;
			// Lane steps are capped at the level index, so early levels reuse their last
			// animation.
			if (step >= index) {
				step = index;
			}
			switch (step) {
			case 0:
				animation = 145;
				break;
			case 1:
				animation = 147;
				break;
			case 2:
				animation = 155;
				break;
			case 3:
				animation = 167;
				break;
			case 4:
				animation = 157;
				break;
			case 5:
				animation = 165;
				break;
			default:
				animation = 173;
				break;
			}
		} else {
			animation = 22;
		}
		GameBase.dog.playAnimation(animation);
	}

	private int levelTrick() {
		int animation;
		// These tables match the step-0 entries of the in-range tables but are chosen by level
		// code.
		if (this.mode == 0x100) {
			switch (this.levelCode) {
			case 0x100:
				animation = 25;
				break;
			case 0x101:
				animation = 96;
				break;
			case 0x102:
				animation = 26;
				break;
			case 0x103:
				animation = 70;
				break;
			case 0x104:
				animation = 75;
				break;
			case 0x105:
				animation = 80;
				break;
			case 0x106:
				animation = 85;
				break;
			default:
				animation = 22;
				break;
			}
		} else if (this.mode == 0x200) {
			switch (this.levelCode) {
			case 0x200:
				animation = 143;
				break;
			case 0x201:
				animation = 136;
				break;
			case 0x202:
				animation = 134;
				break;
			case 0x203:
				animation = 138;
				break;
			case 0x204:
				animation = 140;
				break;
			case 0x205:
				animation = 169;
				break;
			default:
				animation = 171;
				break;
			}
		} else if (this.mode == 0x300) {
			switch (this.levelCode) {
			case 0x300:
				animation = 145;
				break;
			case 0x301:
				animation = 147;
				break;
			case 0x302:
				animation = 155;
				break;
			case 0x303:
				animation = 167;
				break;
			case 0x304:
				animation = 157;
				break;
			case 0x305:
				animation = 165;
				break;
			default:
				animation = 173;
				break;
			}
		} else {
			animation = 116;
		}
		return animation;
	}

	private void playGoodAnimation() {
		int animation;
		if (this.mode == 0x100) {
			// Progress 0 falls through to the default, 61.
			switch (this.progress) {
			case 1:
				animation = 65;
				break;
			case 2:
				animation = this.levelCode <= 0x101 ? 63 : 67;
				break;
			case 3:
				animation = 69;
				break;
			case 4:
				animation = 72;
				break;
			case 5:
				animation = 74;
				break;
			case 6:
				animation = 77;
				break;
			case 7:
				animation = 79;
				break;
			case 8:
				animation = 82;
				break;
			case 9:
				animation = 84;
				break;
			default:
				animation = 61;
				break;
			}
		} else if (this.mode == 0x200) {
			switch (this.progress) {
			case 0:
				animation = 144;
				break;
			case 1:
				animation = 137;
				break;
			case 2:
				animation = 135;
				break;
			case 3:
				animation = 139;
				break;
			case 4:
				animation = 141;
				break;
			case 5:
				animation = 170;
				break;
			default:
				animation = 172;
				break;
			}
		} else if (this.mode == 0x300) {
			int index = this.levelCode & ~0x700;
			int step = this.progress;
			if (step >= index) {
				step = index;
			}
			switch (step) {
			case 0:
				animation = 146;
				break;
			case 1:
				animation = 148;
				break;
			case 2:
				animation = 156;
				break;
			case 3:
				animation = 168;
				break;
			case 4:
				animation = 158;
				break;
			case 5:
				animation = 166;
				break;
			default:
				animation = 174;
				break;
			}
		} else {
			animation = 116;
		}
		GameBase.dog.playAnimation(animation);
	}

	private int retryAnimation() {
		int animation;
		// Called on a miss, while progress still holds the step that failed.
		if (this.mode == 0x100) {
			switch (this.progress) {
			case 0:
				animation = 122;
				break;
			case 1:
				animation = 112;
				break;
			case 2:
				animation = this.levelCode == 0x101 ? 86 : 113;
				break;
			case 3:
				animation = 114;
				break;
			case 4:
				animation = 125;
				break;
			case 5:
				animation = 125;
				break;
			case 6:
				animation = 125;
				break;
			case 7:
				animation = 126;
				break;
			case 8:
				animation = 127;
				break;
			default:
				animation = 128;
				break;
			}
		} else if (this.mode == 0x200) {
			animation = 142;
		} else {
			animation = 154;
		}
		return animation;
	}

	public final int resultAnimation() {
		// Slide levels that reached step 3 reuse the retry table for that step.
		if (this.mode == 0x100 && this.progress >= 3) {
			return retryAnimation();
		}
		return 87;
	}

	public final int showPopup(int frame) {
		// -1 leaves any current popup as it is.
		if (frame != -1) {
			if (frame == -2) {
				GameBase.handSprite.play("clap");
			}
			this.popupFrame = frame;
			this.popupEnd = GameScene.currentTime() + 3000L;
		}
		// This always reports 3000 ms, even when frame is -1 and no popup starts.
		return 3000;
	}

	public final void clearPopup() {
		// Called on every updateLevel, so the hand sprite is reset each frame while the clap popup
		// is set.
		if (this.popupFrame == -2) {
			GameBase.handSprite.reset();
		}
	}

	/**
	 * This is true for the first half of each limit-ms period; for example, blinkOn(500) is true
	 * for 250 ms of every 500.
	 */
	public static boolean blinkOn(int limit) {
		if (System.currentTimeMillis() % limit < limit / 2) {
			return true;
		}
		return false;
	}

	public final void completeLevel() {
		// Only a level in play can complete, so a finish deadline after exit does nothing.
		if (this.phase == 1) {
			recordCompletion();
			this.phase = 2;
			DogGame.setCommands(DogGame.leftCommandId, DogGame.rightCommandId);
		}
	}

}
