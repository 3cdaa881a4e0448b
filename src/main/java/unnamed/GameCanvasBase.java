package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level game driver: a state stack, a time-budgeted queue of load events, and per-state update
 * and draw. The screen is assumed to be 176x208 throughout, so 88/104 are its centre.
 */
public abstract class GameCanvasBase extends PageRenderer {
	// Game-state stack & flags
	private int[] stateStack = new int[10];
	/**
	 * Index of the top of stateStack. It starts at 0, so the initial state is 0.
	 */
	private int stateDepth = 0;
	public static boolean paused = false;
	private boolean busy = false;

	// Event queue (ring buffer)
	private int[] eventQueue;
	private int queueHead;
	private int queueCount;
	/**
	 * Events queued since the queue last emptied. It is the denominator of getProgress and is
	 * zeroed by update once the queue is idle.
	 */
	private int queuedTotal;
	private int fillLevel;
	private boolean fillDone;

	// Loaded assets
	public char[][] textLines;
	public Font font;
	public Image splashImage;
	public Image titleImage;
	public Object hud;
	public Object icons;
	public Object board;
	public Object tiles;
	public Object cursor;
	public Object overlay;
	public Object banner;
	public char[] labelsLeft;
	public char[] labelsRight;
	public char[] saveText;

	// Idle timer and the screen to return to from state 11
	private int idleTime;
	private int returnState;

	// Splash artwork (/splash.png) and tiled background (/pawMotif.png)
	public Image splashGraphic;
	public Image backgroundImage;

	public boolean finished = false;
	public long stateStartTime;

	// Sounds as (path, mimeType) pairs; sound index = pair index / 2.
	private static String[] soundFiles = {
		"",
		"audio/midi",
		"/bark.wav",
		"audio/x-wav",
		"/whistle.wav",
		"audio/x-wav",
		"/hifi.mid",
		"audio/midi",
		"/negEvent.mid",
		"audio/midi",
		"/posEvent.mid",
		"audio/midi",
		"/drink.wav",
		"audio/x-wav",
		"/eat.wav",
		"audio/x-wav",
		"/squeak.wav",
		"audio/x-wav"
	};

	// Unused portrait-switch labels, one per language
	static {
		String[] portraitLabels = {
			"Switch to Portrait",     // EN
			"Passe en mode portrait", // FR
			"Passa a display verticale", // IT
			"Ins Hochformat wechseln", // DE
			"Cambiar a vertical"      // ES
		};
	}

	/** Reads the save text into saveText. */
	public final void readText(DataInputStream in) throws IOException {
		// Keep readState and writeState field order identical; the stream carries no tags.
		saveText = in.readUTF().toCharArray();
	}

	/** Reads enabled flag, slot index, and the flag array from the stream. */
	public final void readState(DataInputStream in) throws IOException {
		setEnabled(in.readBoolean());
		slot = in.readInt();
		for (int i = 0; i < flags.length; i++) {
			flags[i] = in.readBoolean();
		}
	}

	/** Writes the save text from saveText. */
	public final void writeText(DataOutputStream out) throws IOException {
		// Writing requires Strings.table to be loaded; without it the save aborts with
		// IOException.
		if (Strings.table == null) {
			throw new IOException();
		}
		out.writeUTF(new String(saveText));
	}

	/** Writes enabled flag, slot index, and the flag array to the stream. */
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeBoolean(enabled);
		out.writeInt(slot);
		for (int i = 0; i < flags.length; i++) {
			out.writeBoolean(flags[i]);
		}
	}

	/**
	 * Per-frame update. Processes queued events (up to ~100 ms budget),
	 * then drives the current state machine.
	 */
	public final void update(int dt) {
		// Phase 1: drain event queue
		if (!busy && queueCount > 0) {
			long startTime = System.currentTimeMillis();
			// At least one event runs per frame even if it takes longer than the 100 ms budget.
			do {
				// On failure the event is not consumed, so it stays at queueHead.
				if (!loadEvent(eventQueue[queueHead])) {
					throw new IllegalArgumentException(
						"Unable to load event id = " + eventQueue[queueHead]);
				}
				queueHead = (queueHead + 1) % eventQueue.length;
				queueCount--;
				// The queue array is dropped here, but queuedTotal is kept. For this frame
				// getProgress reports 4096; the next frame's else branch zeroes it, and only then
				// do the states waiting for -4096 advance.
				if (queueCount <= 0) {
					queueCount = 0;
					eventQueue = null;
					break;
				}
			} while (System.currentTimeMillis() - startTime < 100L);
		} else {
			queuedTotal = 0;
		}

		// Phase 2: state machine
		int state = getState();
		switch (state) {
			case 0:
				// Startup: load the logo and queue the first loading events
				if (splashImage == null) {
					splashImage = ImageLoader.load("/iplay.png");
					enqueueEvent(10); // load font
					enqueueEvent(8);  // hide
					enqueueEvent(0);  // load text
				}
				// -4096 means nothing is pending: every queued event has run and the counters were
				// reset.
				if (getProgress() == -4096) {
					changeState(1);
				}
				break;

			case 1:
			case 3:
			case 9:
				// Once loading is done, go to state 5; state 1 also waits
				// at least 2 seconds after stateStartTime.
				if (getProgress() == -4096) {
					boolean shouldAdvance = true;
					// State 1 keeps the logo up for at least 2 s, even when loading ends sooner.
					if (state == 1 && System.currentTimeMillis() - stateStartTime <= 2000L) {
						shouldAdvance = false;
					}
					if (shouldAdvance) {
						changeState(5);
					}
				}
				break;

			case 4:
				if (getProgress() == -4096) {
					changeState(6);
				}
				break;

			case 5:
			case 6:
				updateScreen(dt);
				break;

			case 2:
				// Advance after 2 seconds or on input 14, once loading is done
				idleTime += dt;
				// Forces a repaint every frame while state 2 counts idle time.
				redraw = true;
				if (getProgress() == -4096
				    && (idleTime > 2000 || isActive(14))) {
					changeState(5);
				}
				break;

			case 7:
			case 11:
				updateScreen(dt);
				break;

			case 8: {
				// Splash screen: mark finished after a timeout or input
				if (getProgress() == -4096) {
					boolean timedOut = System.currentTimeMillis()
						- stateStartTime > 10000L;
					boolean gotInput = isActive(5);
					// finished latches: once true it stays true while in state 8.
					if (finished || timedOut || gotInput) {
						finished = true;
					}
				}
				break;
			}

			case 10:
				// Go to state 5 once loading is done
				if (getProgress() == -4096) {
					changeState(5);
				}
				break;
		}
		System.currentTimeMillis();
	}

	/** Per-frame draw. Renders based on current state. */
	public final void drawState(Graphics g) {
		if (paused) return;
		int state = getState();
		switch (state) {
			case 0:
				return; // nothing to draw during early loading

			case 1:
			case 2:
			case 3:
			case 4:
			case 8:
			case 9:
			case 10:
				if (state == 2 || state == 1 || state == 8) {
					if (state == 1) {
						g.setColor(0xFFFFFF);
						// Anchor 20 is TOP|LEFT, so x and y are the image's top-left corner.
						g.fillRect(0, 0, 176, 208);
						if (splashImage != null) {
							int x = 88 - splashImage.getWidth() / 2;
							int y = 104 - splashImage.getHeight() / 2;
							g.drawImage(splashImage, x, y, 20);
						}
					} else if (state == 8) {
						if (splashGraphic != null) {
							if (splashGraphic.getWidth() < 176
							    || splashGraphic.getHeight() < 208) {
								g.setColor(0xA1C49B);
								g.fillRect(0, 0, 176, 208);
							}
							int x = 88 - splashGraphic.getWidth() / 2;
							g.drawImage(splashGraphic, x, 0, 20);
						} else {
							g.setColor(0x7992C5);
							g.fillRect(0, 0, 176, 208);
						}
					}
				} else {
					// Background image tiling
					Image bg = backgroundImage;
					if (bg != null) {
						int tw = bg.getWidth();
						int th = bg.getHeight();
						// Starting one tile before the origin means a positive offset of up to one
						// tile leaves no gap. For example, with tw = 32, columns -1..5 cover x
						// -32..191 before the offset.
						for (int x = -1; x <= 176 / tw; x++) {
							for (int y = -1; y <= 208 / th; y++) {
								g.drawImage(bg, bgOffsetX + x * tw,
								    bgOffsetY + y * th, 20);
							}
						}
					} else {
						g.setColor(0x7992C5); // fallback fill
						g.fillRect(0, 0, 176, 208);
					}
				}

				// Progress / label text
				int progress = getProgress();
				int labelY = 176;
				if (state == 8) {
					labelY = 20; // higher for splash state
				}
				boolean drawProgress = (progress != -4096)
				    && (state != 8 || splashImage == null);
				if (drawProgress) {
					boolean drawBar = true;
					int yBase = labelY;
					if (state == 8) {
						yBase = 104 + (font.height >> 1);
						drawBar = false;
					} else if (state == 3) {
						yBase = 104 + (font.height >> 1);
						drawBar = false;
					}

					// State 1 doesn't show text; others do
					if (state != 1) {
						char[] text = getText(22, textLines, 0);
						g.setColor(0);
						font.drawText(g, text, 0, text.length,
						    88 - font.textWidth(text, 0, text.length) / 2,
						    yBase - font.height, 20);
					}

					// Progress bar
					if (drawBar) {
						int barY = yBase + 1;
						g.setColor(0);
						g.drawRect(26, barY, 123, 8);
						int fillY = barY + 2;
						// 491520 is 120 << 12, so the fill is 120 * progress / 4096 px. Full
						// progress gives 120 px inside the 123 px frame, and 2048 gives 60 px.
						int fillW = MathUtil.fixedMul(491520, progress) >> 12;
						g.setColor(0xAB0009);
						g.fillRect(28, fillY, fillW, 5);
					}
				} else if (state == 8) {
					// Loading done: draw text entry 2 wrapped to the screen width
					char[][] lines = wrapText(font,
					    getText(2, textLines, 0), 176, null);
					drawLines(g, font, lines, 0, labelY, 176, 0, 10, true);
				}
				break;

			case 5:
			case 6:
				draw(g);
				break;

			case 7:
			case 11:
				draw(g);
				break;

			default:
				break;
		}
	}


	/**
	 * Opens the state-11 dialog from state 2 or from screens 1, 3 and 4;
	 * otherwise advances some screens while in state 5.
	 */
	public final void handleKeys() {
		int state = getState();

		if (state == 8) {
			return;
		}

		if (state == 2 || (state == 5
		    && (current == 4 || current == 3 || current == 1))) {
			// Remembered so that returning from state 11 to 5 restores this screen.
			returnState = current;
			pushState(11);
			return;
		}

		if (state == 5) {
			// frames counts calls in state 5. Screens 37 and 25 react only once it exceeds 1.
			frames += 1;

			if (current == 34) {
				finish();
				setScreen(33);
				return;
			}
			if (current == 35) {
				finish();
				setScreen(36);
				return;
			}
			if (current == 37 && frames > 1) {
				finish();
				setScreen(36);
				return;
			}
			if (current == 25
			    && VideoCaptureScreen.captureState == 2
			    && frames > 1) {
				// Stop the camera and go to screen 20
				stopCapture();
				paused = false;
				setScreen(20);
			}

			return;
		}
	}

	/** Returns the item limit for the menu drawing system. */
	public final int getLimit() {
		return 50;
	}

	/** Loads every sound effect that is not loaded yet. */
	public final void loadSounds() {
		for (int i = 0; i < soundFiles.length; i += 2) {
			// The first pair has an empty path, so sound index 0 is never loaded.
			if (soundFiles[i] != "") {
				if (!isLoaded(i / 2)) {
					loadSound(soundFiles[i], soundFiles[i + 1], i / 2);
				}
			}
		}
	}

	/** Changes the game state. Replaces the top of the state stack. */
	public final void changeState(int newState) {
		// Only changeState restarts stateStartTime; pushState and popState leave it alone.
		int old = stateStack[stateDepth];
		stateStack[stateDepth] = newState;
		stateStartTime = System.currentTimeMillis();
		onStateChange(old, newState);
	}

	/** Pushes a new state on top of the current one. */
	public final void pushState(int newState) {
		int old = stateStack[stateDepth];
		stateDepth++;
		stateStack[stateDepth] = newState;
		onStateChange(old, newState);
	}

	/** Pops the current state and returns to the one below. */
	public final int popState() {
		int old = stateStack[stateDepth];
		stateDepth--;
		int newState = stateStack[stateDepth];
		onStateChange(old, newState);
		return newState;
	}

	/** Returns the current game state. */
	public final int getState() {
		return stateStack[stateDepth];
	}

	/** Handles entering a state: queues loading events or picks a screen. */
	public final void onStateChange(int oldState, int newState) {
		switch (newState) {
			case 1:
				enqueueEvent(1); // title and splash images
				enqueueEvent(2);
				enqueueEvent(8); // hide
				enqueueEvent(7); // show
				enqueueEvent(9); // loadSprites
				enqueueEvent(3); // loadSounds
				enqueueEvent(11);
				enqueueEvent(4);
				break;
			case 2:
				pendingLabels = null;
				pendingMenu = null;
				break;
			case 5:
				if (oldState == 2) {
					splashImage = null;
					setScreen(3);
				} else if (oldState == 6) {
					setScreen(5);
				} else if (oldState == 3) {
					setScreen(savedScreen);
					// savedScreen is consumed once and reset to 5 for the next return from state
					// 3.
					savedScreen = 5;
				} else if (oldState == 1) {
					if (SaveData.exists()
					    && slot == -1) {
						setScreen(0);
					} else {
						setScreen(1);
					}
				} else if (oldState == 9) {
					setScreen(6);
				} else if (oldState == 10) {
					setScreen(1);
				} else if (oldState == 11) {
					// Leaving the state-11 dialog: back to the saved screen
					setScreen(returnState);
				}
				break;
			case 9:
			case 10:
				enqueueEvent(0); // load text
				enqueueEvent(4);
				enqueueEvent(9); // loadSprites
				break;
			case 11:
				setScreen(2);
				break;
			case 3:
			case 4:
				// Coming from states 7 or 8, clear() runs before new loading is queued.
				if (oldState == 7 || oldState == 8) {
					clear();
				}
				pendingLabels = null;
				pendingMenu = null;

				enqueueEvent(4);
				stopAll(0);
				break;
			case 8:
				// Returning from state 7 skips re-layout and reload; only the pending labels and
				// menu are cleared.
				if (oldState != 7) {
					releaseScreens();
					layout();
					if (oldState == 5) {
						resetGame();
					}
					enqueueEvent(5); // load text table 2
				}
				pendingLabels = null;
				pendingMenu = null;
				break;
			case 7:
				if (oldState == 8) {
					backgroundImage = ImageLoader.load("/pawMotif.png");
					setScreen(59);
				}
				break;
		}
	}

	/** Enqueues an asynchronous loading event. */
	public final void enqueueEvent(int eventId) {
		// Any new event ends a fill phase, so getProgress blends again.
		fillDone = false;
		if (queueCount == 0) {
			// The first event after the queue emptied starts a fresh 10-slot array and restarts
			// the progress count.
			eventQueue = new int[10];
			queueHead = 0;
			queuedTotal = 0;
		}
		int capacity = eventQueue.length;
		if (queueCount == capacity) {
			// Grow ring buffer: linearize and extend
			int tail = capacity - queueHead;
			int newCapacity = capacity + 10;
			int[] newQueue = new int[newCapacity];
			System.arraycopy(eventQueue, queueHead, newQueue, 0, tail);
			System.arraycopy(eventQueue, 0, newQueue, tail, queueHead);
			eventQueue = newQueue;
			queueHead = 0;
			capacity = newCapacity;
		}
		int index = (queueHead + queueCount) % capacity;
		eventQueue[index] = eventId;
		queueCount++;
		queuedTotal++;
	}

	/**
	 * Returns the loading progress in 12-bit fixed point (4096 = done),
	 * or -4096 when nothing has been queued.
	 */
	public final int getProgress() {
		// Returns -4096 only when nothing has been queued since the last reset.
		if (queuedTotal == 0) return -4096;
		int done = queuedTotal - queueCount;
		// Fraction of events done. With 3 of 8 done, this is 1536 (0.375 of 4096).
		int ratio = MathUtil.fixedDiv(done << 12, queuedTotal << 12);
		if (fillLevel == 0) return ratio;
		if (fillDone) return fillLevel;
		// Rescales progress to run from fillLevel up to 4096. With fillLevel 2048 and ratio 2048,
		// the result is 3072.
		return fillLevel + MathUtil.fixedMul(4096 - fillLevel, ratio);
	}

	/** Looks up the shared text entries. */
	public final void loadSprites() {
		hud = getText(8, textLines, 0);
		icons = getText(9, textLines, 0);
		board = getText(31, textLines, 0);
		tiles = getText(6, textLines, 0);
		cursor = getText(7, textLines, 0);
		getText(5, textLines, 0);
		getText(15, textLines, 0);
		overlay = getText(30, textLines, 0);
		getText(24, textLines, 0);
		banner = getText(25, textLines, 0);
	}

	/** Runs a single loading event. Returns false if it could not be loaded. */
	public final boolean loadEvent(int eventId) {
		boolean handled = true;
		switch (eventId) {
			case 0: // load text table
				textLines = loadText(0);
				break;
			case 1: // title and splash images, screens, save text
				new Random(System.currentTimeMillis());
				titleImage = ImageLoader.load("/title.png");
				splashGraphic = ImageLoader.load("/splash.png");
				initScreens();
				// Starts with an empty save text; it is replaced by readText or setSaveText.
				saveText = new char[0];
				setEnabled(true);
				break;
			case 2:
			case 4:
				handled = loadPart(eventId);
				break;
			case 3: // Pre-load sound effects
				// One slot per (path, mime) pair: 9 sounds.
				init(soundFiles.length / 2, soundFiles.length / 2);
				loadSounds();
				break;
			case 5: // load text table 2
				loadText(2);
				break;
			case 7:
				show();
				break;
			case 8:
				hide();
				break;
			case 9: // loadSprites
				loadSprites();
				labelsLeft = getText(28, textLines, 0);
				labelsRight = getText(29, textLines, 0);
				break;
			case 10: // load font
				reset();
				Font menuFont = new Font(
					"/menufont.png",
					"/menufont.dat",
					"0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00ba" +
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df" +
					"\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9" +
					"\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7" +
					"abcdefghijklmnopqrstuvwxyz" +
					"\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1" +
					"_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c\u2191\u2193",
					1);
				defaultFont = menuFont;
				font = menuFont;
				break;
			default:
				break;
		}
		return handled;
	}

	/** Creates the page for the current state and lays it out. */
	public final PageModel createActor(int param1, int param2) {
		int state = getState();
		PageModel item = null;
		int time = timer.elapsed();

		// States other than 1, 3–8 and 11 produce no page, and layoutPage receives null.
		if (state == 1 || state == 3 || state == 4
		    || state == 5 || state == 6) {
			item = makePage(param1, param2);
		} else if (state != 7 && state != 8) {
			if (state == 11) {
				// Two-entry dialog built from text entries 16 and 2
				addItem(2, -3, getText(16, textLines, 0), -3, -3, (Object) null, null);
				addItem(2, 0, getText(2, textLines, 0), (char[][]) null, -1);
				item = takeItem();
			}
		} else {
			item = spawn(param1);
		}

		layoutPage(item, time);

		return item;
	}

	/** Handles menu item interaction for the current state. */
	public final void onActorAction(PageModel item, int action) {
		int state = getState();
		if (state == 5 || state == 6) {
			onActor(item, action);
		} else if (state == 7) {
			onMenuAction(item, action);
		} else if (state == 11) {
			// Dialog closed: return to the previous state
			popState();
		}
	}

	/** Forwards a key press in states 5 and 6. */
	public final void onPress(int keyCode) {
		int state = getState();
		if (state == 5 || state == 6) {
			keyDown(keyCode);
		}
	}

	/** Forwards a key release in states 5 and 6. */
	public final void onRelease(int keyCode) {
		int state = getState();
		if (state == 5 || state == 6) {
			keyUp(keyCode);
		}
	}

	/** Sends an event to menu item listeners in the current state. */
	public final void sendToActor(PageModel listener, int eventType,
	    Object event) {
		int state = getState();
		if (state == 5 || state == 6) {
			onEvent(eventType, event);
		} else if (state == 7) {
			onMenuEvent(eventType, event);
		}
	}

	/**
	 * Maps key codes 14-18 to game actions; returns -1 when input is
	 * blocked or the code is not mapped.
	 */
	public final int mapKey(int keyCode) {
		int state = getState();
		int mappedKey = -1;

		// Input is blocked when Strings.mode is 5 (unless in state 7), and in state 5 on screens
		// 53, 55 and 18.
		if ((Strings.mode != 5 || state == 7)
				&& (state == 5 && current != 53 && current != 55 && current != 18
				|| state != 5)) {
			switch (keyCode) {
				case 14:                  mappedKey = 5;  break;
				case 15:                  mappedKey = 2;  break;
				case 16:                  mappedKey = 8;  break;
				case 17:                  mappedKey = 4;  break;
				case 18:                  mappedKey = 6;  break;
				default:
					break;
			}
		}
		return mappedKey;
	}

	/** Returns the header area height. */
	public final int getHeaderHeight() {
		return 0;
	}

	/** Draws soft-button labels at the bottom of the screen. */
	public final void drawLabels(Graphics g, char[] left, char[] right) {
		int y = 208 - font.height;
		g.setColor(0xFFFFFF);
		if (left != null) {
			font.drawText(g, left, 0, left.length, 1, y, 20);
		}
		if (right != null) {
			font.drawText(g, right, 0,
			    right.length,
			    176 - font.textWidth(right, 0, right.length) - 1, y, 20);
		}
	}

	/** Returns the app version from MIDlet properties. */
	public final String getVersion() {
		String version = AppContext.getInstance().getAppProperty("MIDlet-Version");
		return version != null ? version : "?.?.?";
	}

	/** Returns the vendor name from MIDlet properties. */
	public final String getVendor() {
		String vendor = AppContext.getInstance().getAppProperty("MIDlet-Vendor");
		return vendor != null ? vendor : "??";
	}

	/** Returns the app name from MIDlet properties. */
	public final String getAppName() {
		String name = AppContext.getInstance().getAppProperty("MIDlet-Name");
		return name != null ? name : "??";
	}

	/** Returns the text strings array. */
	public final char[][] getTextLines() {
		return textLines;
	}

	/** Returns the font. */
	public final Font getFont() {
		return font;
	}

	/** Returns the icons text entry. */
	public final Object getIcons() {
		return icons;
	}

	/** Returns the cursor text entry. */
	public final Object getCursor() {
		return cursor;
	}

	/** Returns the HUD text entry. */
	public final Object getHud() {
		return hud;
	}

	/** Returns the board text entry. */
	public final Object getBoard() {
		return board;
	}

	/** Sets the save text. */
	public final void setSaveText(char[] text) {
		saveText = text;
	}

	/** Returns the tiles text entry. */
	public final Object getTiles() {
		return tiles;
	}

	/** Returns the overlay text entry. */
	public final Object getOverlay() {
		return overlay;
	}

	/** Returns the banner text entry. */
	public final Object getBanner() {
		return banner;
	}

	/** Returns the title image. */
	public final Image getTitleImage() {
		return titleImage;
	}

	/** Sets the title image. */
	public final void setTitleImage(Image image) {
		titleImage = image;
	}

	/** Returns the right soft-button label strings. */
	public final char[] getLabelsRight() {
		return labelsRight;
	}

	/** Returns the left soft-button label strings. */
	public final char[] getLabelsLeft() {
		return labelsLeft;
	}

	/** Returns the splash image (from /splash.png). */
	public final Image getBackgroundImage() {
		return splashGraphic;
	}

	/**
	 * Wraps character data into lines that fit within a width constraint.
	 * Handles substitution of $N placeholders from the args array.
	 */
	public static char[][] wrapText(Font font, char[] text,
	    int maxWidth, char[][] args) {
		int length;
		int start;
		int index;
		int breakPos;
		int index1;
		char ch;

		// --- Substitution of $N placeholders ---
		if (args != null && args.length > 0) {
			length = text.length;
			boolean expectDigit = false;
			StringBuffer buffer = new StringBuffer();
			start = 0; // copy start position

			for (index1 = 0; index1 < length; index1++) {
				ch = text[index1];
				if (ch == '$') {
					expectDigit = true;
				} else if (expectDigit && ch >= '0' && ch <= '9') {
					int param = ch - '0';
					if (param < args.length) {
						// Append text up to (but not including) the $
						buffer.append(text, start, index1 - 1 - start);
						// Append the argument string
						char[] arg = args[param];
						buffer.append(arg, 0, arg.length);
						// Continue copying after the digit
						start = index1 + 1;
					}
					expectDigit = false;
				} else {
					expectDigit = false;
				}
			}
			// Append remainder
			buffer.append(text, start, length - start);
			// Convert StringBuffer to char array
			char[] newText = new char[buffer.length()];
			buffer.getChars(0, buffer.length(), newText, 0);
			text = newText;
		}

		// --- Text wrapping ---
		length = text.length;
		Vector lines = new Vector(10);

		// Empty text still yields one empty line.
		if (text.length == 0) {
			lines.addElement(text);
		} else {
			boolean atEnd = false;
			StringBuffer buffer = new StringBuffer();
			start = 0;
			breakPos = -1; // last known break position

			for (index = 0; index < length; index++) {
				ch = text[index];
				atEnd = ch == '\n';

				// If not a newline, append to current line buffer
				if (!atEnd) {
					buffer.append(ch);
				}

				// At word break, end-of-text, or newline → measure width
				if (ch == ' ' || index == length - 1 || ch == '\n') {
					// The measured range includes the trailing space or newline that triggered the
					// check.
					int width = font.textWidth(text, start, index + 1 - start);
					if (width > maxWidth) {
						// Line exceeds maxWidth — try to fit by trimming
						if (breakPos != -1) {
							buffer.delete(breakPos - start, index - start + 1);
							index = breakPos;
						} else if (ch == ' ') {
							// Drop the trailing space
							buffer.deleteCharAt(buffer.length() - 1);
						} else {
							// No known break position → try soft hyphens
							int maxLen = index - start;
							for (int j = 0; j < maxLen; j++) {
								if (buffer.charAt(j) == '\u00AD') {
									buffer.setCharAt(j, '-');
									buffer.delete(j + 1, index - start + 1);
									index = start + j;
									break;
								}
								if (font.textWidth(text, start, j + 1) >= maxWidth) {
									buffer.delete(j, index - start + 1);
									// Minus one because the loop increment moves index onto the
									// first character of the next line.
									index = start + j - 1;
									break;
								}
							}
						}
						atEnd = true; // force line completion
					} else {
						// Still within width limits
						atEnd = (index == length - 1 || ch == '\n');
						breakPos = index; // record as safe break point
					}
				}

				// Line break point found
				if (atEnd) {
					// Extract accumulated line as char[]
					int lineLength = buffer.length();
					char[] line = new char[lineLength];
					buffer.getChars(0, lineLength, line, 0);
					buffer = new StringBuffer();
					lines.addElement(line);
					breakPos = -1; // reset
					// The next line's measurement starts after the character that ended this one.
					start = index + 1; // start fresh after this line
				}
			}
		}

		// Convert Vector to char[][] array
		char[][] result = new char[lines.size()][];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = (char[]) lines.elementAt(i);
		}
		return result;
	}

	/** Returns the tiled background image. */
	public final Image getBackgroundImage2() {
		return backgroundImage;
	}

	/** Sets the background image. */
	public final void setBackgroundImage(Image image) {
		backgroundImage = image;
	}
}
