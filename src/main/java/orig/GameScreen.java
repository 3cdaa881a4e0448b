/*
 * Runs a game app as a stack of numeric states. updateFrame first works through a circular queue
 * of loading events for up to 100 ms per frame, then moves the current state along; most waiting
 * states move on once getEventProgress returns -4096, which means the queue has drained. setMode
 * replaces the top of stateStack, and pushMode and popMode nest a state over it. Every change goes
 * through onStateChange, which queues loading events or opens a menu with enterState. paintContent
 * draws each state, including a loading caption and bar. The class also saves and restores
 * progress and options, maps keys, supplies localized labels and wraps text by pixel width.
 */
package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends ChoiceScreen {
	/**
	 * While true, updateFrame leaves queued events alone and sets eventTotal to 0 each frame, so
	 * getEventProgress reports -4096.
	 */
	private boolean eventsBlocked;
	/**
	 * eventQueue is a circular buffer, eventHead is the slot of the next event, eventCount is the
	 * number still pending, and eventTotal is the number queued since the queue was last empty,
	 * which is the denominator for progress.
	 */
	private int[] eventQueue;
	private int eventCount, eventHead, eventTotal;
	/**
	 * baseProgress of 0 means getEventProgress returns plain progress; otherwise progress is
	 * mapped into the range from baseProgress to 4096, or held at baseProgress while progressDone
	 * is set.
	 */
	private boolean progressDone;
	private int baseProgress;
	/**
	 * Has ten slots, so with stackTop starting at 0 at most nine states can be pushed on top of
	 * the base state.
	 */
	private int[] stateStack;
	private int stackTop;
	/**
	 * Filled by event 0 through loadTexts(0); every pickChunk call in this class reads its labels
	 * and captions from it.
	 */
	public char[][] textLines;
	public BitmapFont menuFont;
	public Image logoImage;
	private Image bannerImage;
	public Object labelOk;
	public Object labelBack;
	public Object labelSelect;
	public Object labelYes;
	public Object labelNo;
	public Object labelMenu;
	public Object labelDelete;
	public Object labelBackKey;
	public Object labelCancel;
	public char[] upArrow;
	public char[] downArrow;
	public char[] playerName;
	/**
	 * Grows by the frame time while in state 2, which leaves for state 5 once it passes 2000 ms.
	 */
	private int idleTime;
	/**
	 * The menuState that was showing when state 12 was pushed; reentered when state 12 returns to
	 * 5.
	 */
	private int lastMenu;
	public Image splashImage;
	private long lastUpdateTime;
	public Image menuImage;
	private Object savedLeftCommand;
	private Object savedRightCommand;
	/**
	 * Once set, any later wait in state 9 ends as soon as loading is done, without the timeout or
	 * a key.
	 */
	public boolean promptShown;
	/**
	 * Set only by setMode, not by pushMode, so timers in states 1 and 9 count from the last
	 * setMode.
	 */
	public long stateEnteredAt;

	/**
	 * Reads fields in the order writeProgress writes them: player name, score count, name and
	 * score pairs, nickname, unsentScore, then whatever load reads. A null name saved as an empty
	 * string comes back as an empty array.
	 */
	public final void readProgress(DataInputStream in) throws IOException {
		playerName = in.readUTF().toCharArray();
		int count = in.readInt();
		names = new char[count][];
		scores = new int[count];
		for (int i = 0; i < count; ++i) {
			names[i] = in.readUTF().toCharArray();
			scores[i] = in.readInt();
		}
		String text = in.readUTF();
		// The stored nickname is used only when none is set already, so a nickname already set is
		// kept.
		if (getNickname(false).length <= 0) {
			nickname = text.toCharArray();
		}
		this.unsentScore = in.readInt();
		load(in);
	}

	/**
	 * Mirrors writeOptions: the enabled flag first, then the language index.
	 */
	public final void readOptions(DataInputStream in) throws IOException { 
		this.setEnabled(in.readBoolean());
		this.setLanguage(in.readInt()); 
	}

	public final void writeProgress(DataOutputStream out) throws IOException {
		// With no world the method throws before writing anything, so a caller never gets a partly
		// written record.
		if (DogGame.world == null) {
			throw new IOException();
		}
		out.writeUTF(new String(playerName));
		// The count comes from scores, and names is read at the same indexes, so names must be at
		// least as long as scores.
		out.writeInt(scores == null ? 0 : scores.length);
		for (int i = 0; i < (scores == null ? 0 : scores.length); ++i) {
			out.writeUTF(names[i] == null ? "" : new String(names[i]));
			out.writeInt(scores[i]);
		}
		out.writeUTF(new String(getNickname(false)));
		out.writeInt(this.unsentScore);
		save(out);
	}

	public final void writeOptions(DataOutputStream out) throws IOException {
		out.writeBoolean(this.enabled);
		out.writeInt(this.langIndex);
	}

	public GameScreen() {
		this.eventsBlocked = false;
		this.eventQueue = null;
		this.eventHead = 0;
		this.eventCount = 0;
		this.eventTotal = 0;
		this.baseProgress = 0;
		this.progressDone = false;
		this.stateStack = new int[10];
		this.stackTop = 0;
		this.promptShown = false;
	}

	public final void updateFrame(final int elapsed) {
		// Events run one after another in queue order. The loop always handles at least one event
		// and stops after the last one or once 100 ms have passed, leaving the rest for later
		// frames.
		if (!this.eventsBlocked && this.eventCount > 0) {
			final long start = System.currentTimeMillis();
			// process queued loading events for at most 100 ms per frame
			do {
				final int eventId = this.eventQueue[this.eventHead];
				// A failed load stops the game with an exception instead of skipping the event.
				if (!this.handleEvent(eventId)) {
					throw new IllegalArgumentException("Unable to load event id = " + eventId);
				}
				this.eventHead = (this.eventHead + 1) % this.eventQueue.length;
				// Once the last event is handled the buffer is dropped but eventTotal is kept, so
				// progress reads as complete for one frame; the next frame clears eventTotal.
				if (--this.eventCount <= 0) {
					this.eventCount = 0;
					this.eventQueue = null;
					break;
				}
			} while (System.currentTimeMillis() - start < 100L);
		} else {
			// Clearing eventTotal makes getEventProgress return -4096, the signal that the states
			// below wait for.
			this.eventTotal = 0;
		}
		switch (this.currentState()) {
			case 0: {
				// Runs only on the first frame in state 0: a non-null logoImage keeps the font
				// (10), options (8) and texts (0) from being queued a second time.
				if (this.logoImage == null) {
					this.logoImage = ImageLoader.loadImage("/iplay.png");
					this.queueEvent(10);
					this.queueEvent(8);
					this.queueEvent(0);
				}
				if (this.getEventProgress() == -4096) {
					this.setMode(1);
				}
				break;
			}
			case 1:
			case 10:
			case 3: {
				// State 1 shows the logo, so besides waiting for loading it also stays at least
				// 2000 ms after it was entered; states 3 and 10 leave as soon as loading is done.
				if (this.getEventProgress() == -4096 && (this.currentState() != 1 || System.currentTimeMillis() - this.stateEnteredAt > 2000L)) {
					this.setMode(5);
					break;
				}
				break;
			}
			case 2: {
				this.idleTime += elapsed;
				this.promptVisible = true;
				// Key 14 skips the 2000 ms wait, but only once loading is done.
				if (this.getEventProgress() == -4096 && (this.idleTime > 2000 || this.isNewlyPressed(14))) {
					this.setMode(5);
					break;
				}
				break;
			}
			case 4: {
				if (this.getEventProgress() == -4096) {
					this.setMode(6);
					break;
				}
				break;
			}
			case 5:
			case 6:
			case 7: {
				this.tick(elapsed);
				break;
			}
			case 8: {
				this.updateGame();
				break;
			}
			case 9: {
				if (this.getEventProgress() == -4096) {
					// After loading, state 9 waits up to 10000 ms for key 5 before it moves into
					// play.
					final boolean timedOut = System.currentTimeMillis() - this.stateEnteredAt > 10000L;
					final boolean key5Pressed = this.isNewlyPressed(5);
					if (this.promptShown || timedOut || key5Pressed) {
						this.setMode(8);
						this.promptShown = true;
						break;
					}
					break;
				}
				break;
			}
			case 12: {
				this.tick(elapsed);
				break;
			}
			case 11: {
				if (this.getEventProgress() == -4096) {
					this.setMode(5);
					break;
				}
				break;
			}
		}
		this.lastUpdateTime = System.currentTimeMillis();
	}

	public final void paintContent(final Graphics graphics) {
		// State 0 draws nothing. The menu states and the game draw through their own painters. All
		// other states draw a background and then the loading caption, bar or prompt.
		switch (this.currentState()) {
			case 0: {
				return;
			}
			case 5:
			case 6:
			case 7:
			case 12: {
				this.paintMenu(graphics);
				return;
			}
			case 8: {
				this.paintGame(graphics);
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 11: {
				// States 3, 4, 10 and 11 tile menuImage. Loops start at -1 so that shifting by
				// bgOffsetX and bgOffsetY leaves no gap at the top or left. For a 64 px tile on a
				// 240 px screen, j runs from -1 to 3, giving five columns.
				if (this.currentState() != 2 && this.currentState() != 1 && this.currentState() != 9) {
					final Image image;
					if ((image = this.menuImage) != null) {
						final int width = image.getWidth();
						final int height = image.getHeight();
						for (int j = -1; j <= this.screenWidth / width; ++j) {
							for (int k = -1; k <= this.screenHeight / height; ++k) {
								graphics.drawImage(image, j * width + super.bgOffsetX, k * height + super.bgOffsetY, Graphics.TOP | Graphics.LEFT);
							}
						}
					} else {
						graphics.setColor(7967429);
						graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					}
				} else if (this.currentState() == 1) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					if (this.logoImage != null) {
						graphics.drawImage(this.logoImage, this.screenWidth / 2 - this.logoImage.getWidth() / 2, this.screenHeight / 2 - this.logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					}
				} else if (this.currentState() == 9) {
					if (this.splashImage != null) {
						// The splash is centered horizontally and drawn from the top. The flat
						// fill shows only where the image is smaller than the screen.
						if (this.splashImage.getWidth() < this.screenWidth || this.splashImage.getHeight() < this.screenHeight) {
							graphics.setColor(10601627);
							graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
						}
						graphics.drawImage(this.splashImage, this.screenWidth / 2 - this.splashImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.setColor(7967429);
						graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					}
				}
				final int eventProgress = this.getEventProgress();
				// heightX10 is ten times the screen height, so heightX10*85/1000 is 85% of it. For
				// a height of 320, heightX10 is 3200, textY is 272 (85%), and with 10% it is 32.
				final int heightX10 = this.screenHeight * 1000 / 100;
				int textY;
				if (this.currentState() == 9) {
					textY = heightX10 * 10 / 1000;
				} else {
					textY = heightX10 * 85 / 1000;
				}
				// The caption and bar appear only while events are pending. In state 9 they are
				// skipped while logoImage is still set.
				if (eventProgress != -4096 && (this.currentState() != 9 || this.logoImage == null)) {
					boolean drawBar = true;
					int captionY;
					// States 9 and 3 center the caption vertically and draw no bar; other states
					// put the caption at 85% of the height with the bar just below it.
					if (this.currentState() == 9) {
						captionY = (this.screenHeight >> 1) + (menuFont.height >> 1);
						drawBar = false;
					} else if (this.currentState() == 3) {
						captionY = (this.screenHeight >> 1) + (menuFont.height >> 1);
						drawBar = false;
					} else {
						captionY = heightX10 * 85 / 1000;
					}
					// State 1 shows only the bar under the logo, with no caption.
					if (this.currentState() != 1) {
						final char[] caption = this.pickChunk(162, this.textLines, 0);
						graphics.setColor(0);
						menuFont.drawText(graphics, caption, 0, caption.length, this.screenWidth / 2 - menuFont.measureText(caption, 0, caption.length) / 2, captionY - menuFont.height, Graphics.TOP | Graphics.LEFT);
					}
					if (drawBar) {
						// The bar starts at 15% of the width, is 70% wide and 4% of the height.
						// For a 240x320 screen that gives barX 36, barWidth 168 and barHeight 12.
						final int widthX10 = this.screenWidth * 1000 / 100;
						final int barY = captionY + 1;
						final int barX = widthX10 * 15 / 1000;
						final int barWidth = widthX10 * 70 / 1000;
						final int barHeight = heightX10 * 4 / 1000;
						graphics.setColor(0);
						graphics.drawRect(barX, barY, barWidth, barHeight);
						final int fillY = barY + 2;
						final int fillX = barX + 2;
						final int fillWidth = barWidth - 3;
						final int fillHeight = barHeight - 3;
						graphics.setColor(11206665);
						// Shifting the width up and down by 12 bits keeps it in the same 12-bit
						// fixed point as eventProgress, where 4096 is a full queue, so the fill
						// grows with the share of events done.
						graphics.fillRect(fillX, fillY, FixedMath.multiply(fillWidth << 12, eventProgress) >> 12, fillHeight);
					}
					break;
				}
				if (this.currentState() == 9) {
					// After loading, state 9 shows a wrapped prompt, text 162 when catalogOpened
					// is set and text 2 otherwise. The flag is cleared here, so it picks the text
					// for only one frame.
					final char[][] lines = wrapMenuText(menuFont, this.pickChunk(ScoreMenu.catalogOpened ? 162 : 2, this.textLines, 0), this.screenWidth, null);
					ChoiceScreen.drawLines(graphics, menuFont, lines, 0, textY, this.screenWidth, 0, 10, true);
					ScoreMenu.catalogOpened = false;
					break;
				}
				break;
			}
		}
	}

	public final void onPause() {
		int mode;
		// mode keeps the value 1 after the push, so the later checks on mode do not fire for this
		// case.
		if ((mode = this.currentState()) == 1) {
			// Remembers the interrupted menuState before pushing state 12. Leaving 12 back into 5
			// re-enters that value through enterState(lastMenu).
			this.lastMenu = this.menuState;
			this.pushMode(12);
		}
		// In play or on the pre-game prompt, an interruption opens the pause menu; on screen 27 in
		// play it does nothing.
		if (mode == 9 || (mode == 8 && DogGame.currentScreen != 27)) {
			this.openPauseMenu();
			return;
		}
		// The note in state 2, and menus 4, 3 and 1, are covered by state 12 so the player has to
		// confirm before going on.
		if (mode == 2 || (mode == 5 && (this.menuState == 4 || this.menuState == 3 || this.menuState == 1))) {
			this.lastMenu = this.menuState;
			this.pushMode(12);
		}
	}

	public final int getFrameDelay() {
		return 50;
	}

	public final int msSinceUpdate() {
		// The difference is cast to int, so it stays meaningful only for gaps under about 24 days.
		return (int)(System.currentTimeMillis() - this.lastUpdateTime);
	}

	public void onCodeEntered(final String s) {
		// Registered through addCode in event 1. It clears the nickname and saves progress with
		// saveProgress(-1).
		if (s.equals("#3000")) {
			nickname = null;
			this.saveProgress(-1);
		}
	}

	// pairs of resource path and content type, indexed by sound id
	private static String[] soundTable;

	public final void loadSounds() {
		// Pairs are read two at a time and the sound id is i / 2. Ids that hasSound already
		// reports are not loaded again.
		for (int i = 0; i < GameScreen.soundTable.length; i += 2) {
			if (GameScreen.soundTable[i] != "" && !this.hasSound(i / 2)) {
				this.loadSound(GameScreen.soundTable[i], GameScreen.soundTable[i + 1], i / 2);
			}
		}
	}

	public final void setMode(final int mode) {
		// Replaces the current state in place, so the stack depth does not change; the entry time
		// is stamped before the callback runs.
		final int previous = this.stateStack[this.stackTop];
		this.stateStack[this.stackTop] = mode;
		this.stateEnteredAt = System.currentTimeMillis();
		this.onStateChange(previous, mode);
	}

	public final void pushMode(final int mode) {
		final int previous = this.stateStack[this.stackTop];
		// stackTop is raised before the store, so the old state stays underneath to be restored by
		// popMode.
		this.stateStack[++this.stackTop] = mode;
		this.onStateChange(previous, mode);
	}

	public final int popMode() {
		// Must follow a pushMode: at stackTop 0 the index would go below the array. The callback
		// gets the popped state as from and the state below it as to.
		this.onStateChange(this.stateStack[this.stackTop], this.stateStack[--this.stackTop]);
		return this.stateStack[this.stackTop];
	}

	public final int currentState() {
		return this.stateStack[this.stackTop];
	}

	public final void onStateChange(final int from, final int to) {
		// Handles the state being entered, with from choosing between the ways into it. Queued ids
		// are processed by handleEvent in this order.
		switch (to) {
			case 1: {
				// Back from the interruption screen (12), the load queued on the way in goes on.
				if (from == 12) {
					return;
				}
				// In community mode, event 6 (startRequests) runs first. The others then run in
				// turn: setup, menu 2, options, saved progress, labels, sounds, game, model and
				// menu 4.
				if (this.isCommunityMode()) {
					this.queueEvent(6);
				}
				this.queueEvent(1);
				this.queueEvent(2);
				this.queueEvent(8);
				this.queueEvent(7);
				this.queueEvent(9);
				this.queueEvent(3);
				this.queueEvent(11);
				this.queueEvent(12);
				this.queueEvent(4);
				return;
			}
			case 2: {
				this.leftCommand = null;
				this.rightCommand = null;
				return;
			}
			case 3:
			case 4: {
				// Coming out of the game or its menus, the game is shut down and the view reset
				// before menu event 4 is queued.
				if (from == 7 || from == 8 || from == 9) {
					this.deactivate();
					this.resetView();
				}
				this.leftCommand = null;
				this.rightCommand = null;
				this.queueEvent(4);
				this.stop(0);
				return;
			}
			case 5: {
				if (from == 2) {
					this.logoImage = null;
					this.enterState(3);
					return;
				}
				if (from == 6) {
					this.enterState(5);
					return;
				}
				if (from == 3) {
					// Reads nextMenu before it is reset to 5, so these two lines must stay in this
					// order.
					this.enterState(this.nextMenu);
					this.nextMenu = 5;
					return;
				}
				if (from == 1) {
					// Coming from state 1 with several languages, no language chosen and no
					// language menu offered, language 0 is chosen for the player. In community
					// mode the network is set up with the app language, or the stored language is
					// applied again.
					if (LocalizedTextField.isMultiLanguage() && langIndex == -1 && !this.offersLanguageChoice()) {
						this.setLanguage(0);
					} else if (this.isCommunityMode()) {
						if (!LocalizedTextField.isMultiLanguage()) {
							Network.configure(App.getInstance(), getLanguage());
						} else if (langIndex != -1) {
							this.setLanguage(langIndex);
						}
					}
					// If no language is chosen yet, menu 0 is opened instead of menu 1.
					if (LocalizedTextField.isMultiLanguage() && langIndex == -1) {
						this.enterState(0);
						return;
					}
					this.enterState(1);
					return;
				}
				if (from == 10) {
					this.enterState(6);
					return;
				}
				if (from == 11) {
					this.enterState(1);
					return;
				}
				if (from == 12) {
					this.enterState(this.lastMenu);
					return;
				}
				break;
			}
			case 6: {
				if (this.isCommunityMode()) {
					// Community code "IPC" opens menu 52 right away; other codes first submit
					// lastScore with menu 52 pending.
					if (TextField.getCommunityCode().equals("IPC")) {
						this.enterState(52);
						return;
					}
					this.setPendingMenu(52, 5);
					this.submitScore(this.lastScore);
					return;
				}
				this.enterState(10);
				return;
			}
			case 7: {
				// Only the game (8) and its prompt (9) open the in-game menu 49 over the paw
				// background; from other states nothing is done.
				if (from != 8 && from != 9) {
					break;
				}
				if (from == 8) {
					// Keeps leftCommand and rightCommand when moving from 8 to 7. The move from 7 back to
					// 8 restores them.
					this.savedLeftCommand = this.leftCommand;
					this.savedRightCommand = this.rightCommand;
					this.stopPlaying();
				}
				this.setMenuImage(ImageLoader.loadImage("/pawMotif.png"));
				this.enterState(49);
				return;
			}
			case 8: {
				if (from == 9) {
					this.activate();
					// Starting play from the prompt sets the soft keys for screens 27 and 9 only.
					if (DogGame.currentScreen == 27) {
						DogGame.setCommands(171, -1);
						return;
					}
					if (DogGame.currentScreen == 9) {
						DogGame.setCommands(62, 30);
						return;
					}
					break;
				}
				if (from == 7) {
					this.activate();
					this.leftCommand = this.savedLeftCommand;
					this.rightCommand = this.savedRightCommand;
					return;
				}
				break;
			}
			case 9: {
				// Returning from the in-game menu keeps the running game; any other entry resets
				// it and queues event 5, which loads text set 2. Leaving the main menu (5) also
				// releases its assets.
				if (from != 7) {
					this.reset();
					this.popScroll();
					if (from == 5) {
						this.releaseMenuAssets();
					}
					this.queueEvent(5);
				}
				this.leftCommand = null;
				this.rightCommand = null;
				break;
			}
			case 10:
			case 11: {
				// Reloads texts, menu 4 and labels, the same resources a language change affects.
				this.queueEvent(0);
				this.queueEvent(4);
				this.queueEvent(9);
				return;
			}
			case 12: {
				// State 12 shows the menu state 2 as an overlay; popMode from onRowChosen goes
				// back underneath.
				this.enterState(2);
				return;
			}
			default: {
				break;
			}
		}
	}

	// appends a loading event to the circular event queue, growing it when full
	public final void queueEvent(final int eventId) {
		// Any new event cancels a held progress value.
		this.progressDone = false;
		// An empty queue starts over with ten slots and a zero total, so progress counts only the
		// new batch.
		if (this.eventCount == 0) {
			this.eventQueue = new int[10];
			this.eventHead = 0;
			this.eventTotal = 0;
		}
		int length = this.eventQueue.length;
		// A full buffer is unrolled into one that is ten slots longer. For length 10 and head 7,
		// slots 7 to 9 go to 0 to 2 and slots 0 to 6 go to 3 to 9; head becomes 0 and length 20.
		if (this.eventCount == length) {
			final int headPart = length - this.eventHead;
			final int[] grown = new int[length + 10];
			System.arraycopy(this.eventQueue, this.eventHead, grown, 0, headPart);
			System.arraycopy(this.eventQueue, 0, grown, headPart, this.eventHead);
			this.eventQueue = grown;
			this.eventHead = 0;
			length += 10;
		}
		final int tail = (this.eventHead + this.eventCount) % length;
		this.eventQueue[tail] = eventId;
		++this.eventCount;
		++this.eventTotal;
	}

	// fixed-point share of processed events (4096 = all), -4096 when nothing was queued
	public final int getEventProgress() {
		if (this.eventTotal == 0) {
			return -4096;
		}
		// The share done, (total - pending) / total, in 12-bit fixed point. For 10 queued and 4
		// pending that is 6/10, about 2457.
		final int progress = FixedMath.divide(this.eventTotal - this.eventCount << 12, this.eventTotal << 12);
		if (this.baseProgress == 0) {
			return progress;
		}
		if (this.progressDone) {
			return this.baseProgress;
		}
		// Maps progress into the range above baseProgress. With baseProgress 2048 and progress
		// 2048 the result is 3072.
		return this.baseProgress + FixedMath.multiply(4096 - this.baseProgress, progress);
	}

	public final void loadStrings() {
		// Labels are cached once from textLines by event 9, and the item getters below return
		// these objects.
		this.labelOk = this.pickChunk(12, this.textLines, 0);
		this.labelBack = this.pickChunk(13, this.textLines, 0);
		this.labelSelect = this.pickChunk(171, this.textLines, 0);
		this.labelYes = this.pickChunk(10, this.textLines, 0);
		this.labelNo = this.pickChunk(11, this.textLines, 0);
		this.pickChunk(9, this.textLines, 0);
		this.labelMenu = this.pickChunk(30, this.textLines, 0);
		this.labelDelete = this.pickChunk(170, this.textLines, 0);
		this.labelBackKey = this.pickChunk(164, this.textLines, 0);
		this.labelCancel = this.pickChunk(165, this.textLines, 0);
	}

	public final boolean handleEvent(final int eventId) {
		// Returns false only when prepareMenu or loadModel fails; updateFrame turns false into an
		// exception.
		boolean ok = true;
		switch (eventId) {
			case 0: {
				this.textLines = this.loadTexts(0);
				break;
			}
			case 1: {
				new Random(System.currentTimeMillis());
				// Setup event: loads the splash, sets default options and language (-1 is none
				// chosen), limits names to 8 characters, and makes a ten-entry score table.
				this.splashImage = ImageLoader.loadImage("/splash.png");
				this.initMenus();
				this.playerName = new char[0];
				this.setEnabled(false);
				this.addCode("#3000");
				this.unsentScore = -1;
				this.nextScore = -1;
				this.setLanguage(-1);
				this.initEditor();
				this.maxLength = 8;
				names = new char[10][];
				scores = new int[10];
				// Fills the table with ten default scores in falling order when it holds no names.
				if (this.countNames() == 0) {
					this.addScore("AAA".toCharArray(), 100000);
					this.addScore("BBB".toCharArray(), 90000);
					this.addScore("CCC".toCharArray(), 80000);
					this.addScore("DDD".toCharArray(), 70000);
					this.addScore("EEE".toCharArray(), 60000);
					this.addScore("FFF".toCharArray(), 40000);
					this.addScore("GGG".toCharArray(), 20000);
					this.addScore("HHH".toCharArray(), 10000);
					this.addScore("III".toCharArray(), 5000);
					this.addScore("JJJ".toCharArray(), 1000);
				}
				break;
			}
			case 5: {
				this.loadTexts(2);
				// Returns true without reading the result of loadTexts, so this event never fails.
				return true;
			}
			case 2:
			case 4: {
				ok = this.prepareMenu(eventId);
				break;
			}
			case 3: {
				// One slot per table pair: 18 strings give 9 sound ids.
				this.allocate(GameScreen.soundTable.length / 2);
				this.loadSounds();
				break;
			}
			case 7: {
				this.loadProgress();
				break;
			}
			case 8: {
				this.loadOptions();
				break;
			}
			case 9: {
				this.loadStrings();
				this.upArrow = this.pickChunk(168, this.textLines, 0);
				this.downArrow = this.pickChunk(169, this.textLines, 0);
				break;
			}
			case 10: {
				// Builds one font from an image and a data file; the string gives its glyphs in
				// image order.
				this.loadLanguageList();
				// The character string lists the glyphs in the order they appear in the font
				// image. The same font is used as font and menuFont.
				final BitmapFont font = new BitmapFont("/menufont.png", "/menufont.dat", "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c\u2191\u2193", 1);
				this.font = font;
				this.menuFont = font;
				break;
			}
			case 11: {
				this.initGame();
				break;
			}
			case 12: {
				return this.loadModel();
			}
			default: {
				if (eventId == 6) {
					this.startRequests();
					break;
				}
				break;
			}
		}
		return ok;
	}

	public final TileMap createMenu(final int state, final int backTarget) {
		final int currentState = this.currentState();
		TileMap menu = null;
		// The stride is read from the current menu before building, so the new menu is laid out
		// with the old menu's stride.
		final int stride = this.currentMenu.getStride();
		if (currentState == 1 || currentState == 3 || currentState == 4 || currentState == 5 || currentState == 6) {
			menu = this.buildStateMenu(state, backTarget);
		} else if (currentState == 7 || currentState == 9) {
			menu = this.buildMenu(state);
		} else if (currentState == 12) {
			// State 12 gets a one-entry menu with title 31 and entry text 2 under id 0.
			this.beginBuild(2, -3, this.pickChunk(31, this.textLines, 0), -3, -3, null, null);
			this.addEntry(2, 0, this.pickChunk(2, this.textLines, 0), null, -1);
			menu = this.finishBuild();
		}
		this.layoutMenu(menu, stride);
		return menu;
	}

	public final void onRowChosen(final TileMap menu, final int id) {
		final int currentState;
		// Choices go to the main menus in 5 and 6 and the in-game menu in 7. In state 12 any row
		// pops back to the interrupted state.
		if ((currentState = this.currentState()) == 5 || currentState == 6) {
			this.handleRowChosen(menu, id);
			return;
		}
		if (currentState == 7) {
			this.onCommand(menu, id);
			return;
		}
		if (currentState == 12) {
			this.popMode();
		}
	}

	public final void onTimeout(final int id) {
		final int currentState;
		if ((currentState = this.currentState()) == 5 || currentState == 6) {
			this.handleTimeout(id);
		}
	}

	public final void onTick(final int id) {
		final int currentState;
		if ((currentState = this.currentState()) == 5 || currentState == 6) {
			this.handleTick(id);
		}
	}

	public final void onCommandChosen(final TileMap menu, final int id, final Object item) {
		final int currentState;
		if ((currentState = this.currentState()) == 5 || currentState == 6) {
			this.handleCommandChosen(menu, id, item);
			return;
		}
		if (currentState == 7) {
			this.onSelect(id, item);
		}
	}

	public final int mapKey(final int key) {
		final int currentState = this.currentState();
		int mapped = -1;
		// Returns -1 for any key that is not mapped. No keys are mapped on screen 5 unless the
		// state is 7, or in state 5 while menuState is one of the listed values.
		if (DogGame.currentScreen != 5 || currentState == 7) {
			// Keys 14 to 18 map to 5, 2, 8, 4 and 6. In state 5 the mapping is off while menuState
			// is 26, 28, 18, 36 or 35.
			if (currentState == 5 && this.menuState != 26 && this.menuState != 28 && this.menuState != 18 && this.menuState != 36 && this.menuState != 35 || currentState != 5) {
				switch (key) {
					case 14: {
						mapped = 5;
						break;
					}
					case 15: {
						mapped = 2;
						break;
					}
					case 16: {
						mapped = 8;
						break;
					}
					case 17: {
						mapped = 4;
						break;
					}
					case 18: {
						mapped = 6;
						break;
					}
				}
			}
			else if (currentState == 8) {
				switch (key) {
					case 14: {
						mapped = 5;
						break;
					}
					case 15: {
						mapped = 2;
						break;
					}
					case 16: {
						mapped = 8;
						break;
					}
					case 17: {
						mapped = 4;
						break;
					}
					case 18: {
						mapped = 6;
						break;
					}
				}
			}
		}
		return mapped;
	}

	public final void drawSoftKeys(final Graphics graphics, final char[] left, final char[] right) {
		// Both labels sit on the bottom text row in white: the left one 1 px from the left edge,
		// the right one right-aligned with a 1 px margin.
		final int height = this.menuFont.height;
		final int textY = this.screenHeight - height;
		graphics.setColor(16777215);
		if (left != null) {
			this.menuFont.drawText(graphics, left, 0, left.length, 1, textY, Graphics.TOP | Graphics.LEFT);
		}
		if (right != null) {
			this.menuFont.drawText(graphics, right, 0, right.length, this.screenWidth - this.menuFont.measureText(right, 0, right.length) - 1, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int getHeaderHeight() {
		return 0;
	}

	public static String getLanguage() {
		String appProperty;
		// Reads the language from an application property and falls back to "EN".
		if ((appProperty = App.getInstance().getAppProperty("UNITYLANGUAGE")) == null) {
			appProperty = "EN";
		}
		return appProperty;
	}

	@Override
	public final String appVersion() {
		String appProperty;
		// Reads the version from the MIDlet-Version attribute and falls back to a placeholder.
		if ((appProperty = App.getInstance().getAppProperty("MIDlet-Version")) == null) {
			appProperty = "?.?.?";
		}
		return appProperty;
	}

	@Override
	public final String appVendor() {
		String appProperty;
		if ((appProperty = App.getInstance().getAppProperty("MIDlet-Vendor")) == null) {
			appProperty = "??";
		}
		return appProperty;
	}

	@Override
	public final String appName() {
		String appProperty;
		if ((appProperty = App.getInstance().getAppProperty("MIDlet-Name")) == null) {
			appProperty = "??";
		}
		return appProperty;
	}

	@Override
	public final char[][] labelRows() {
		return this.textLines;
	}

	@Override
	public final BitmapFont getMenuFont() {
		return this.menuFont;
	}

	public final Object backItem() {
		return this.labelBack;
	}

	public final Object noItem() {
		return this.labelNo;
	}

	public final Object okItem() {
		return this.labelOk;
	}

	public final Object selectItem() {
		return this.labelSelect;
	}

	public final Object yesItem() {
		return this.labelYes;
	}

	public final Object menuItem() {
		return this.labelMenu;
	}

	public final void submitName(final char[] playerName) {
		this.playerName = playerName;
	}

	public final Object deleteItem() {
		return this.labelDelete;
	}

	public final Object extraItemA() {
		return this.labelBackKey;
	}

	public final Object cancelItem() {
		return this.labelCancel;
	}

	public final Image loadBanner() {
		return this.bannerImage;
	}

	public final char[] downMarker() {
		return this.downArrow;
	}

	public final char[] upMarker() {
		return this.upArrow;
	}

	@Override
	public final Image getLogoImage() {
		return this.splashImage;
	}

	// substitutes "$n" placeholders with args[n], then wraps the text into lines of at most maxWidth pixels
	public static char[][] wrapMenuText(final BitmapFont font, char[] text, final int maxWidth, final char[][] args) {
		// A "$" followed by a digit from 0 to 9 below args.length is replaced by that argument.
		// For "Hi $0!" with args {"120"}, the digit at index 4 appends "Hi " (i - 1 - copyStart =
		// 3 chars), then "120", then "!" at the end, giving "Hi 120!". A digit out of range leaves
		// "$n" as it is.
		if (args != null && args.length > 0) {
			final int length = text.length;
			boolean afterDollar = false;
			final StringBuffer sb = new StringBuffer();
			int copyStart = 0;
			for (int i = 0; i < length; ++i) {
				final char c;
				if ((c = text[i]) == '$') {
					afterDollar = true;
				} else if (afterDollar && c >= '0' && c <= '9' && c - '0' < args.length) {
					sb.append(text, copyStart, i - 1 - copyStart);
					final char[] arg = args[c - '0'];
					sb.append(arg, 0, arg.length);
					copyStart = i + 1;
					afterDollar = false;
				} else {
					afterDollar = false;
				}
			}
			sb.append(text, copyStart, length - copyStart);
			final char[] substituted;
			sb.getChars(0, (substituted = new char[sb.length()]).length, substituted, 0);
			text = substituted;
		}
		final int textLength = text.length;
		final Vector<char[]> lines = new Vector<char[]>(10);
		// Empty text gives one empty line rather than none.
		if (text.length == 0) {
			lines.addElement(text);
		} else {
			StringBuffer line = new StringBuffer();
			int lineStart = 0;
			int lastSpace = -1;
			for (int pos = 0; pos < textLength; ++pos) {
				boolean lineDone = false;
				final char ch;
				// A newline is never copied into a line; it only forces the line to end.
				if (!(lineDone = ((ch = text[pos]) == '\n'))) {
					line.append(ch);
				}
				if (ch == ' ' || pos == textLength - 1 || ch == '\n') {
					// Line breaks are checked only at spaces, newlines and the last character.
					// lastSpace holds the last space that still fit.
					if (font.measureText(text, lineStart, pos + 1 - lineStart) > maxWidth) {
						if (lastSpace != -1) {
							// Cuts the line back to that space and moves pos there, so the scan
							// resumes after it.
							line.delete(lastSpace - lineStart, pos - lineStart + 1);
							lineDone = true;
							pos = lastSpace;
						} else if (ch == ' ') {
							line.deleteCharAt(line.length() - 1);
							lineDone = true;
						} else {
							for (int j = 0; j < pos - lineStart; ++j) {
								if (line.charAt(j) == '\u00ad') {
									line.setCharAt(j, '-');
									line.delete(j + 1, pos - lineStart + 1);
									lineDone = true;
									pos = lineStart + j;
									break;
								}
								if (font.measureText(text, lineStart, j + 1) >= maxWidth) {
									line.delete(j, pos - lineStart + 1);
									lineDone = true;
									pos = lineStart + j - 1;
									break;
								}
							}
							lineDone = true;
						}
					} else if (pos == textLength - 1 || ch == '\n') {
						lineDone = true;
					} else {
						lastSpace = pos;
					}
				}
				// Each finished line is stored as a new array, and the scan starts again after pos
				// with no space remembered.
				if (lineDone) {
					final char[] lineChars = new char[line.length()];
					line.getChars(0, lineChars.length, lineChars, 0);
					line = new StringBuffer();
					lines.addElement(lineChars);
					lastSpace = -1;
					lineStart = pos + 1;
				}
			}
		}
		final char[][] result = new char[lines.size()][];
		for (int k = 0; k < lines.size(); ++k) {
			result[k] = lines.elementAt(k);
		}
		return result;
	}

	public final Image menuImage() {
		return this.menuImage;
	}

	public final void setMenuImage(final Image menuImage) {
		// A null image is ignored, so the previous background stays in use.
		if (menuImage != null) {
			this.menuImage = menuImage;
		}
	}

	static {
		
		// Nine path and content-type pairs, giving sound ids 0 to 8, with the wav entries as
		// audio/x-wav and the mid entries as audio/midi.
		soundTable = new String[] { "", "audio/midi", "/bark.wav", "audio/x-wav", "/whistle.wav", "audio/x-wav",
				"/hifi.mid", "audio/midi", "/negEvent.mid", "audio/midi", "/posEvent.mid", "audio/midi",
				"/drink.wav", "audio/x-wav", "/eat.wav", "audio/x-wav", "/squeak.wav", "audio/x-wav" };
		
		final String[] array = {
				"Switch to Portait",
				"Passe en mode portrait",
				"Passa a display verticale",
				"Ins Hochformat wechseln",
				"Cambiar a vertical"
		};
	}
}
