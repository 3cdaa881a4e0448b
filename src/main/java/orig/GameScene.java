/*
 * Drives the game scene each frame and paints it, and keeps a five-slot message queue whose
 * entries are shown one at a time as dialogs. runFrame handles an open message first, then opens
 * the next queued one, and only with an empty queue runs the real update: queuing event messages,
 * checking for a new calendar day, then dispatching on GameBase.currentMode (0 play, 2 shop, 3
 * move to the next scene group). stockShop and restockShop refill the shop categories of ItemGrid;
 * restockShop runs on resets and on each day change. paintGame draws the play area with entities
 * split around the dog by depth, or the shop view in mode 2.
 */
package orig;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends MainMenuScreen {
	/**
	 * Set by showMessage; while it is true, runFrame only pages the dialog and does no game
	 * update.
	 */
	public static boolean messageVisible;
	/**
	 * Commands in place when the first message of a batch opened; restored once the queue is empty
	 * and the last dialog is dismissed.
	 */
	private static int savedPrimaryCommand;
	private static int savedSecondaryCommand;
	/**
	 * When set, the next frame with an empty queue calls queueEventMessages once and then clears
	 * it.
	 */
	public static boolean eventsPending;
	public static boolean page256IntroShown;
	public static boolean page512IntroShown;
	public static boolean page768IntroShown;
	public static boolean outdoorIntroShown;
	public static boolean messHintShown;
	public static boolean welcomeShown;
	public static boolean debugToggle;
	/**
	 * Position in queueNextText's id list; wraps back to 0 after the last id.
	 */
	public static int cycleIndex;
	/**
	 * The calendars and dates are reused by updateDayNight on every frame rather than allocated
	 * per call.
	 */
	public final Calendar currentCalendar = Calendar.getInstance();
	public final Calendar lastCalendar = Calendar.getInstance();
	public Date currentDate = new Date();
	public Date lastDate = new Date();
	// pending messages, kept as a ring buffer of five entries
	private static int[] messageIds = new int[5];
	private static char[][][] messageArgs = new char[5][][];
	private static String[] messageImages = new String[5];
	/**
	 * The queue counts as empty whenever readIndex equals writeIndex.
	 */
	private static int readIndex;
	private static int writeIndex;

	/**
	 * Stores the dog and controller in GameBase's static fields, which every method here reads.
	 */
	public GameScene(GameScreen2 dog) {
		GameBase.dog = dog;
		GameBase.controller = (DogGame) DogGame.instance;
	}

	/**
	 * Wall-clock milliseconds; resetGame adds one minute to it.
	 */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * sceneReady is set last, because paintGame draws nothing and the welcome message is held back
	 * until it is true.
	 */
	public static void loadUi() {
		GameBase.loadUiSheet();
		GameBase.loadAnimationPlayer();
		GameBase.sceneReady = true;
	}

	public static void resetWorld() {
		ItemGrid.initCells();
		EntityManager.init();
		GameScene2.bindTypes(1024, 0);
	}

	/**
	 * Three exclusive branches each frame: page an open message, open the next queued one, or run
	 * the normal update.
	 */
	public final void runFrame() {
		DogGame.updateClock(DogGame.clockReset);
		if (messageVisible) {
			// Only a fresh press of key 21 counts. When nextPage returns true, the next queued
			// message replaces the dialog, or, with none left, the clock flag and saved commands
			// are restored.
			if (GameBase.controller.isNewlyPressed(21)) {
				if (GameBase.controller.nextPage()) {
					if (readIndex != writeIndex) {
						showMessage(messageIds[readIndex], messageArgs[readIndex], messageImages[readIndex]);
						dropMessage();
						// Command 12 on the last page, 166 otherwise; the same choice is made
						// wherever a message opens or advances.
						if (GameBase.controller.isLastPage()) {
							DogGame.setCommands(12, DogGame.unsetValue);
						} else {
							DogGame.setCommands(166, DogGame.unsetValue);
						}

						return;
					}

					DogGame.clockReset = false;
					messageVisible = false;
					DogGame.setCommands(savedPrimaryCommand, savedSecondaryCommand);
				} else if (GameBase.controller.isLastPage()) {
					DogGame.setCommands(12, DogGame.unsetValue);
				}
			}

		} else if (readIndex != writeIndex) {
			// Commands are saved before setCommands overwrites them, so the dismissal branch can
			// put them back.
			DogGame.clockReset = true;
			savedPrimaryCommand = DogGame.leftCommandId;
			savedSecondaryCommand = DogGame.rightCommandId;
			showMessage(messageIds[readIndex], messageArgs[readIndex], messageImages[readIndex]);
			dropMessage();
			if (GameBase.controller.isLastPage()) {
				DogGame.setCommands(12, DogGame.unsetValue);
			} else {
				DogGame.setCommands(166, DogGame.unsetValue);
			}

		} else {
			// Messages queued here open on the next frame, since the queue was empty this frame.
			if (eventsPending) {
				queueEventMessages();
				eventsPending = false;
			}

			// Passes true so a day change also adds the 40 bonus.
			updateDayNight(true);
			switch (GameBase.currentMode) {
				case 0:
					// With debugToggle set, each frame queues one text from the test list and
					// skips play; the queued text then blocks further cycling until dismissed.
					if (debugToggle) {
						queueNextText();
						return;
					}

					GameBase.dog.advanceFrame();
					if (showHelp) {
						updateHelp(false);
						return;
					}

					if (isRunning()) {
						updateLevel();
						return;
					}

					updatePlay();
					// After play updates, scene group 0 also runs changeLevel(false).
					int sceneType = GameScene2.sceneGroup(GameBase.dog.shownScene);
					switch (sceneType) {
						case 0:
							changeLevel(false);
							return;
					}
					break;
				case 2:
					updateShop();
					break;
				case 3:
					// The exit (GameMenu.useItem 46) leads to the first room of the next group, as a
					// door leads to the next room of its cycle: house → garden → shop → house. The
					// dog's room is shown by the loading screens 31 to 33, or by the shop's entry 29.
					GameBase.dog.nextScene = -1;
					// Worked example: shownScene in group 1 gives (1 + 1) % 3 * 3 = 6, so mode 2
					// and screen 29; group 2 gives (2 + 1) % 3 * 3 = 0, so mode 0 and screen 31.
					GameBase.dog.scene = (GameScene2.sceneGroup(GameBase.dog.shownScene) + 1) % 3 * 3;
					GameBase.currentMode = GameBase.dog.scene == 6 ? 2 : 0;
					DogGame.setScreen(GameBase.currentMode == 2 ? 29 : 31);
			}

		}
	}

	/**
	 * Per-frame update for mode 2, chosen by ItemGrid.gridMessage. Key 21 confirms, and key 22
	 * closes the dialog and sets overlay 2.
	 */
	private void updateShop() {
		// state is reused below to hold the buySelected result.
		int state = ItemGrid.gridMessage;
		switch (state) {
			// Grid messages 0 and 1 both just run the normal play update.
			case 0:
				updatePlay();
				break;
			case 1:
				updatePlay();
				break;
			case 2:
				if (GameBase.controller.isNewlyPressed(21)) {
					if (GameBase.controller.isLastPage()) {
						// buySelected results 1 and 2 each show their own message. Any other result
						// takes the purchase path below.
						if ((state = ItemGrid.buySelected()) == 1) {
							GameBase.controller.closeDialog();
							ItemGrid.showGridMessage(4);
						} else if (state == 2) {
							GameBase.controller.closeDialog();
							ItemGrid.showGridMessage(5);
						} else {
							GameBase.controller.closeDialog();
							ItemGrid.showGridMessage(0);
							// Item 55 adds 100 to timeLimit with text 117 when randomInt(15)
							// returns 0, otherwise shows text 118.
							if (ItemGrid.boughtItem == 55) {
								if (MathUtil.randomInt(15) == 0) {
									DogGame.timeLimit += 100;
									char[][] args = new char[][]{DogGame.ownerName, Integer.toString(100).toCharArray()};
									enqueueMessage(117, args, null);
									GameBase.controller.play(5, 1);
								} else {
									char[][] args = new char[][]{DogGame.ownerName};
									enqueueMessage(118, args, null);
									GameBase.controller.play(4, 1);
								}
							} else if (ItemGrid.boughtItem == 57) {
								// Item 57 steps flowerIndex through 0 to 4, so 4 wraps back to 0.
								GameScene2.flowerIndex = (GameScene2.flowerIndex + 1) % 5;
								enqueueMessage(120, null, null);
							} else if (ItemGrid.boughtItem == 54 || ItemGrid.boughtItem == 56 || ItemGrid.boughtItem == -15 || ItemGrid.boughtItem == -16 || ItemGrid.boughtItem == -17) {
								enqueueMessage(119, null, null);
							}
						}
					} else if (GameBase.controller.isNewlyPressed(21)) {
						GameBase.controller.nextPage();
						if (GameBase.controller.isLastPage()) {
							// On the dialog's last page the commands become 105 and 13.
							DogGame.setCommands(105, 13);
						} else {
							DogGame.setCommands(166, DogGame.unsetValue);
						}
					}
				}

				// Key 22 is checked on every frame in this state, after any key 21 handling; it
				// closes the dialog, shows grid message 1 and sets overlay 2.
				if (GameBase.controller.isNewlyPressed(22)) {
					GameBase.controller.closeDialog();
					ItemGrid.showGridMessage(1);
					GameBase.setOverlay(2);
				}
				break;
			case 3:
				if (GameBase.controller.isNewlyPressed(21)) {
					if (GameBase.controller.isLastPage()) {
						// When refundSelected returns false the dialog stays open.
						if (ItemGrid.refundSelected()) {
							GameBase.controller.closeDialog();
							ItemGrid.showGridMessage(0);
						}
					} else if (GameBase.controller.isNewlyPressed(21)) {
						GameBase.controller.nextPage();
						if (GameBase.controller.isLastPage()) {
							// On the dialog's last page the commands become 106 and 13.
							DogGame.setCommands(106, 13);
						} else {
							DogGame.setCommands(166, DogGame.unsetValue);
						}
					}
				}

				if (GameBase.controller.isNewlyPressed(22)) {
					GameBase.controller.closeDialog();
					ItemGrid.showGridMessage(1);
					GameBase.setOverlay(2);
				}
				break;
			case 6:
				// Grid message 6 is turned into 0 on the next frame.
				ItemGrid.showGridMessage(0);
		}

		// Entities update every frame whatever the grid message is.
		EntityManager.updateAll();
	}

	/**
	 * Stocks categories 7, 6 and 8 with every entry, specials included. Categories 6 and 8 are
	 * always cleared and refilled. Entries 21 to 24 in category 7 are added only when findItem
	 * finds no match in category 1, and entries 54 and 56 only when it finds none in category 2.
	 */
	public static final void stockShop() {
		// Each category is cleared before refilling, so calling this again does not duplicate
		// entries.
		ItemGrid.clearCategory(7);
		if (ItemGrid.findItem(1, 21) == -1) {
			ItemGrid.addCell(7, 513, 7, 21, 10);
		}

		if (ItemGrid.findItem(1, 22) == -1) {
			ItemGrid.addCell(7, 513, 7, 22, 20);
		}

		if (ItemGrid.findItem(1, 23) == -1) {
			ItemGrid.addCell(7, 513, 7, 23, 15);
		}

		if (ItemGrid.findItem(1, 24) == -1) {
			ItemGrid.addCell(7, 513, 7, 24, 12);
		}

		ItemGrid.clearCategory(6);
		ItemGrid.addCell(6, 512, 1, -1, 12);
		ItemGrid.addCell(6, 512, 1, -2, 15);
		ItemGrid.addCell(6, 512, 1, -3, 20);
		ItemGrid.addCell(6, 512, 1, -4, 7);
		ItemGrid.addCell(6, 512, 1, -5, 5);
		ItemGrid.addCell(6, 512, 1, -6, 10);
		ItemGrid.addCell(6, 512, 1, -7, 9);
		ItemGrid.addCell(6, 512, 1, -8, 9);
		ItemGrid.addCell(6, 512, 1, -9, 5);
		ItemGrid.addCell(6, 512, 1, -10, 15);
		ItemGrid.addCell(6, 512, 1, -11, 8);
		ItemGrid.addCell(6, 512, 2, -12, 8);
		ItemGrid.addCell(6, 512, 2, -13, 10);
		ItemGrid.addCell(6, 512, 2, -14, 9);
		ItemGrid.addCell(6, 512, 1, -15, 6);
		ItemGrid.addCell(6, 512, 1, -16, 5);
		ItemGrid.addCell(6, 512, 1, -17, 5);
		ItemGrid.clearCategory(8);
		ItemGrid.addCell(8, 515, 7, 0, 15);
		ItemGrid.addCell(8, 515, 7, 1, 20);
		ItemGrid.addCell(8, 515, 7, 2, 8);
		ItemGrid.addCell(8, 515, 7, 3, 12);
		ItemGrid.addCell(8, 515, 7, 4, 2);
		ItemGrid.addCell(8, 515, 7, 5, 45);
		ItemGrid.addCell(8, 515, 7, 7, 70);
		ItemGrid.addCell(8, 515, 7, 8, 60);
		ItemGrid.addCell(8, 515, 7, 9, 20);
		ItemGrid.addCell(8, 1280, 7, 16, 10);
		ItemGrid.addCell(8, 516, 7, 10, 15);
		ItemGrid.addCell(8, 516, 7, 11, 5);
		ItemGrid.addCell(8, 516, 7, 12, 20);
		ItemGrid.addCell(8, 515, 7, 55, 1);
		if (ItemGrid.findItem(2, 54) == -1) {
			ItemGrid.addCell(8, 515, 7, 54, 25);
		}

		if (ItemGrid.findItem(2, 56) == -1) {
			ItemGrid.addCell(8, 515, 7, 56, 35);
		}

		ItemGrid.addCell(8, 515, 7, 57, 10);
	}

	/**
	 * Daily restock. It matches stockShop except that the six specials are left out unless the
	 * roll picks one, so at most one special is added.
	 */
	public static void restockShop() {
		// -1 means no special is offered today.
		int pick = -1;
		int[] specials = new int[]{-15, -16, -17, 54, 56, 57};
		// one day in three a single special item is offered
		if (MathUtil.randomInt(3) == 0) {
			// For example, pick 3 selects 54 from specials.
			pick = MathUtil.randomInt(specials.length);
		}

		ItemGrid.clearCategory(7);
		if (ItemGrid.findItem(1, 21) == -1) {
			ItemGrid.addCell(7, 513, 7, 21, 10);
		}

		if (ItemGrid.findItem(1, 22) == -1) {
			ItemGrid.addCell(7, 513, 7, 22, 20);
		}

		if (ItemGrid.findItem(1, 23) == -1) {
			ItemGrid.addCell(7, 513, 7, 23, 15);
		}

		if (ItemGrid.findItem(1, 24) == -1) {
			ItemGrid.addCell(7, 513, 7, 24, 12);
		}

		ItemGrid.clearCategory(6);
		ItemGrid.addCell(6, 512, 1, -1, 12);
		ItemGrid.addCell(6, 512, 1, -2, 15);
		ItemGrid.addCell(6, 512, 1, -3, 20);
		ItemGrid.addCell(6, 512, 1, -4, 7);
		ItemGrid.addCell(6, 512, 1, -5, 5);
		ItemGrid.addCell(6, 512, 1, -6, 10);
		ItemGrid.addCell(6, 512, 1, -7, 9);
		ItemGrid.addCell(6, 512, 1, -8, 9);
		ItemGrid.addCell(6, 512, 1, -9, 5);
		ItemGrid.addCell(6, 512, 1, -10, 15);
		ItemGrid.addCell(6, 512, 1, -11, 8);
		ItemGrid.addCell(6, 512, 2, -12, 8);
		ItemGrid.addCell(6, 512, 2, -13, 10);
		ItemGrid.addCell(6, 512, 2, -14, 9);
		// Picks 0 to 2 add to category 6 and picks 3 to 5 add to category 8, so each roll adds at
		// most one cell.
		if (pick != -1) {
			if (specials[pick] == -15) {
				ItemGrid.addCell(6, 512, 1, -15, 6);
			} else if (specials[pick] == -16) {
				ItemGrid.addCell(6, 512, 1, -16, 5);
			} else if (specials[pick] == -17) {
				ItemGrid.addCell(6, 512, 1, -17, 5);
			}
		}

		ItemGrid.clearCategory(8);
		ItemGrid.addCell(8, 515, 7, 0, 15);
		ItemGrid.addCell(8, 515, 7, 1, 20);
		ItemGrid.addCell(8, 515, 7, 2, 8);
		ItemGrid.addCell(8, 515, 7, 3, 12);
		ItemGrid.addCell(8, 515, 7, 4, 2);
		ItemGrid.addCell(8, 515, 7, 5, 45);
		ItemGrid.addCell(8, 515, 7, 7, 70);
		ItemGrid.addCell(8, 515, 7, 8, 60);
		ItemGrid.addCell(8, 515, 7, 9, 20);
		ItemGrid.addCell(8, 1280, 7, 16, 10);
		ItemGrid.addCell(8, 516, 7, 10, 15);
		ItemGrid.addCell(8, 516, 7, 11, 5);
		ItemGrid.addCell(8, 516, 7, 12, 20);
		ItemGrid.addCell(8, 515, 7, 55, 1);
		if (pick != -1) {
			// Entries 54 and 56 still need findItem to find no match. If it finds one, no
			// special is added that day.
			if (specials[pick] == 54 && ItemGrid.findItem(2, 54) == -1) {
				ItemGrid.addCell(8, 515, 7, 54, 25);
			} else if (specials[pick] == 56 && ItemGrid.findItem(2, 56) == -1) {
				ItemGrid.addCell(8, 515, 7, 56, 35);
			} else if (specials[pick] == 57) {
				ItemGrid.addCell(8, 515, 7, 57, 10);
			}

		}
	}

	/**
	 * Nothing is drawn before sceneReady, and mode 3 draws nothing here.
	 */
	public final void paintGame(Graphics g) {
		if (GameBase.sceneReady) {
			if (showHelp) {
				renderHelp(g);
			} else if (GameBase.currentMode == 0 || GameBase.currentMode == 2) {
				// When the game area is smaller than the device screen, the margins are filled in
				// a colour picked by scene group; a group other than 0 to 2 returns without
				// drawing anything.
				if (GameBase.screenWidth < DogGame.screenWidth || GameBase.screenHeight < DogGame.screenHeight) {
					switch (GameScene2.sceneGroup(GameBase.dog.shownScene)) {
						case 0:
							g.setColor(16039564);
							break;
						case 1:
							g.setColor(8179340);
							break;
						case 2:
							g.setColor(9725463);
							break;
						default:
							return;
					}

					g.setClip(0, 0, DogGame.screenWidth, DogGame.screenHeight);
					// Two side bars, each originX wide, and one bar below the game area.
					if (GameBase.screenWidth < DogGame.screenWidth) {
						g.fillRect(0, 0, GameBase.originX, GameBase.screenHeight);
						g.fillRect(DogGame.screenWidth - GameBase.originX, 0, GameBase.originX, GameBase.screenHeight);
					}

					if (GameBase.screenHeight < DogGame.screenHeight) {
						g.fillRect(0, GameBase.screenHeight, DogGame.screenWidth, DogGame.screenHeight - GameBase.screenHeight);
					}
				}

				// Clips to the game area before the background so nothing spills into the margins.
				g.setClip(GameBase.originX, 0, GameBase.screenWidth, GameBase.screenHeight);
				g.drawImage(background, GameBase.originX, 0, Graphics.TOP | Graphics.LEFT);
				if (GameBase.currentMode == 2) {
					renderShop(g);
				} else {
					int sceneId = GameBase.dog.shownScene;

					// entities behind the layer line are drawn before the screen's actors
					for (byte index = EntityManager.headIndex[sceneId]; index != -1; index = EntityManager.nextIndex[sceneId][index]) {
						// posY >> 8 gives the dog's row in whole pixels; for example posY 12800
						// gives 50, so an entity with baseZ 60 is drawn here. Flag 4 forces this
						// first pass and flag 8 excludes it.
						if ((EntityManager.objects[sceneId][index].baseZ > (GameBase.dog.posY >> 8) || (EntityManager.objects[sceneId][index].flags & 4) != 0) && (EntityManager.objects[sceneId][index].flags & 8) == 0) {
							EntityManager.objects[sceneId][index].render(g);
						}
					}

					GameBase.dog.paint(g);
					sceneId = GameBase.dog.shownScene;

					for (int slot = EntityManager.headIndex[sceneId]; slot != -1; slot = EntityManager.nextIndex[sceneId][slot]) {
						// The exact complement of the first pass, so the entity with baseZ 60 is
						// skipped here. An entity with both flags 4 and 8 is drawn in neither
						// pass.
						if ((EntityManager.objects[sceneId][slot].baseZ <= (GameBase.dog.posY >> 8) || (EntityManager.objects[sceneId][slot].flags & 8) != 0) && (EntityManager.objects[sceneId][slot].flags & 4) == 0) {
							EntityManager.objects[sceneId][slot].render(g);
						}
					}

					GameBase.drawDogBubble(g);
					if (DogGame.cheatFlags[9]) {
						// The clip is widened so the debug drawing can cover the whole screen.
						g.setClip(0, 0, DogGame.screenWidth, DogGame.screenHeight);
						GameBase.dog.drawDebug(g);
					}

					// Scene group 1 with a running level draws the level view instead of the usual
					// overlays.
					if (GameScene2.sceneGroup(GameBase.dog.shownScene) == 1 && isRunning()) {
						drawLevel(g);
					} else {
						render(g);
						if (GameBase.overlay == 2) {
							ItemGrid.paint(g);
						}

						if (!GameBase.controller.dialogVisible) {
							renderHint(g);
						}

						if (GameBase.dog.shownScene == 4) {
							drawGoldCounter(g);
						}
					}

					paintPopup(g);
					GameBase.controller.drawDialog(g);
					DogGame.drawCommands(g);
					if (DogGame.cheatFlags[8]) {
						char[] text = (new StringBuffer()).append("").append(GameBase.dog.currentAnimation).toString().toCharArray();
						int textWidth = DogGame.measureText(text, 1);
						// Subtraction binds before the shift: screen 240 and text 40 give x = 100,
						// centring the animation id at the bottom.
						int x = DogGame.screenWidth - textWidth >> 1;
						int y = DogGame.screenHeight - DogGame.fonts[1].height;
						DogGame.drawText(g, text, 1, x, y);
					}

				}
			}
		}
	}

	private void renderShop(Graphics g) {
		int sceneId = GameBase.dog.shownScene;

		// Unlike the play view, the shop draws every entity in list order without depth sorting.
		for (byte index = EntityManager.headIndex[sceneId]; index != -1; index = EntityManager.nextIndex[sceneId][index]) {
			EntityManager.objects[sceneId][index].render(g);
		}

		GameScene2.movingThing.drawFrame(g, 0, 0, 0, false);
		drawGoldCounter(g);
		// The grid is drawn only for grid message 1, and the hint only for 0 or 1 with no dialog
		// open.
		if (ItemGrid.gridMessage == 1) {
			ItemGrid.paint(g);
		}

		if (ItemGrid.gridMessage == 0 || ItemGrid.gridMessage == 1) {
			if (!GameBase.controller.dialogVisible) {
				renderHint(g);
			}
		}

		GameBase.controller.drawDialog(g);
		DogGame.drawCommands(g);
	}

	private static void drawGoldCounter(Graphics g) {
		// timeLimit is passed as the argument of text 207, and only the first wrapped line is
		// drawn.
		char[][] lines = new char[][]{Integer.toString(DogGame.timeLimit).toCharArray()};
		lines = TextResource.wrapText(DogGame.fonts[1], DogGame.textFor(207), DogGame.screenWidth, lines);
		char[] line = lines[0];
		int width = DogGame.measureText(line, 1);
		int height = DogGame.fonts[1].height;
		// Right-aligned with a 1 px border: screen 240 and width 50 give left 189, and the border
		// spans x 188 to 240.
		int left = DogGame.screenWidth - width - 1;
		g.setColor(13226705);
		g.fillRect(left - 1, 0, width + 2, height + 2);
		g.setColor(8165520);
		g.fillRect(left, 1, width, height);
		DogGame.drawText(g, line, 1, left, 1);
	}

	/**
	 * Compares the calendar day of gameTime with that of lastTime; lastTime is not changed here.
	 * Calendar.MONTH counts from 0.
	 */
	public final void updateDayNight(boolean addBonus) {
		// Both times are taken as epoch milliseconds by Date.setTime.
		currentDate.setTime(DogGame.gameTime);
		lastDate.setTime(DogGame.lastTime);
		currentCalendar.setTime(currentDate);
		lastCalendar.setTime(lastDate);
		// a new calendar day restocks the shop
		if (currentCalendar.get(Calendar.DAY_OF_MONTH) != lastCalendar.get(Calendar.DAY_OF_MONTH) || currentCalendar.get(Calendar.MONTH) != lastCalendar.get(Calendar.MONTH) || currentCalendar.get(Calendar.YEAR) != lastCalendar.get(Calendar.YEAR)) {
			restockShop();
			if (addBonus) {
				DogGame.timeLimit += 40;
			}
		}

		GameBase.daysPlayed = DogGame.getDaysPlayed();
		int month = currentCalendar.get(Calendar.MONTH);
		GameBase.hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
		// night stays 1 outside daylight hours. It becomes 0 for hours 6 to 21 from April to
		// September, and for hours 7 to 17 otherwise.
		GameBase.night = 1;
		// daylight hours are longer from April to September
		if (month >= 3 && month <= 8) {
			// For example July (month 6) at hour 20 gives night 0, while January at hour 20 keeps
			// night 1.
			if (GameBase.hour > 5 && GameBase.hour < 22) {
				GameBase.night = 0;
				return;
			}
		} else if (GameBase.hour > 6 && GameBase.hour < 18) {
			GameBase.night = 0;
		}

	}

	/**
	 * Queues one-off event messages. The welcome text appears only while welcomeShown is false.
	 * The other texts depend on the screen phase, and messLeft is always cleared on exit.
	 */
	private void queueEventMessages() {
		int layer;
		char[][] args;
		// Plays sound 5 with the welcome, and it waits for sceneReady.
		if (!welcomeShown && GameBase.sceneReady) {
			char[][] welcomeArgs = new char[][]{DogGame.dogName};
			enqueueMessage(135, welcomeArgs, "/li.png");
			GameBase.controller.play(5, 1);
			welcomeShown = true;
		}

		if (GameBase.dog.sceneGroup == 0) {
			// awayState is reset as it is read, so each away message is queued once; the away
			// messages and mess handling are exclusive within one call.
			if (GameBase.controller.awayState == 1) {
				GameBase.controller.awayState = 0;
				args = new char[][]{DogGame.ownerName, DogGame.dogName};
				enqueueMessage(121, args, "/ni.png");
			} else if (GameBase.controller.awayState == 2) {
				GameBase.controller.awayState = 0;
				args = new char[][]{DogGame.dogName};
				enqueueMessage(122, args, "/ni.png");
			} else if (messLeft) {
				boolean removed = false;

				for (layer = 3; layer <= 5; ++layer) {
					// findSlot is called again after each removal, so every entity of type 49 on
					// layers 3 to 5 is removed.
					for (int slot = EntityManager.findSlot(49, layer); slot != -1; slot = EntityManager.findSlot(49, layer)) {
						EntityManager.removeEntry(slot, layer);
						removed = true;
					}
				}

				if (removed) {
					enqueueMessage(130, null, "/pi.png");
					GameBase.controller.play(4, 1);
					if (DogGame.timeLimit > 0) {
						// The penalty is at most 30: timeLimit 75 becomes 45, while 12 becomes 0
						// with a penalty of 12.
						int penalty = DogGame.timeLimit >= 30 ? 30 : DogGame.timeLimit;
						DogGame.timeLimit -= penalty;
						char[][] penaltyArgs = new char[][]{Integer.toString(penalty).toCharArray()};
						enqueueMessage(131, penaltyArgs, "/pi.png");
					} else {
						// With nothing to charge, one item is taken instead: category 2 is tried
						// before 4, and the first cell whose first value is not -1 is released.
						int countA = ItemGrid.countCells(2);
						int countB = ItemGrid.countCells(4);
						if (countA != 0 || countB != 0) {
							int category = countA != 0 ? 2 : 4;

							for (layer = 0; layer < ItemTable.categorySizes[category]; ++layer) {
								if (ItemGrid.cells[category][layer * 4 + 0] != -1) {
									ItemGrid.releaseCell(category, layer);
									break;
								}
							}

							enqueueMessage(132, null, "/pi.png");
						} else {
							enqueueMessage(133, null, "/pi.png");
						}
					}
				}
			}
		} else if (GameBase.dog.sceneGroup == 1) {
			// The intro text shows the first time. Afterwards, when messLeft is set, there is one
			// chance in 10 of repeating it; otherwise there is one chance in 8 of the hint, if
			// hints are enabled.
			if (outdoorIntroShown && (!messLeft || MathUtil.randomInt(10) != 0)) {
				if (messHintShown && messLeft && MathUtil.randomInt(8) == 0) {
					enqueueMessage(129, null, "/pi.png");
				}
			} else {
				args = new char[][]{DogGame.ownerName, DogGame.dogName};
				enqueueMessage(128, args, "/pi.png");
				outdoorIntroShown = true;
			}
		}

		// Cleared whether or not any message was queued.
		messLeft = false;
	}

	/**
	 * Writes at writeIndex, overwriting whatever that slot holds, then advances with 4 wrapping to
	 * 0. args and imagePath may be null.
	 */
	public static void enqueueMessage(int textId, char[][] args, String imagePath) {
		messageIds[writeIndex] = textId;
		messageArgs[writeIndex] = args;
		messageImages[writeIndex] = imagePath;
		if (writeIndex == 4) {
			writeIndex = 0;
		} else {
			++writeIndex;
		}
	}

	/**
	 * Clears the slot so its references go, then advances readIndex with the same wrap; it runs
	 * right after showMessage copies the entry out.
	 */
	private static void dropMessage() {
		messageIds[readIndex] = -1;
		messageArgs[readIndex] = null;
		messageImages[readIndex] = null;
		if (readIndex == 4) {
			readIndex = 0;
		} else {
			++readIndex;
		}
	}

	/**
	 * Empties the queue by resetting both indices to 0, and clears the clock flag and
	 * messageVisible.
	 */
	public static void clearMessages() {
		for (int i = 0; i < 5; ++i) {
			messageIds[i] = -1;
			messageArgs[i] = null;
			messageImages[i] = null;
		}

		writeIndex = 0;
		readIndex = 0;
		DogGame.clockReset = false;
		messageVisible = false;
	}

	/**
	 * The dialog sits at (5, 5) with width screen minus 10: a 240 x 320 screen gives 230 x 160, or
	 * 230 x 74 when a 64 px image loads.
	 */
	private static void showMessage(int textId, char[][] args, String imagePath) {
		int width = DogGame.screenWidth - 10;
		int height = DogGame.screenHeight >> 1;
		char[] text = DogGame.textFor(textId);
		Image image = ImageLoader.loadImage(imagePath);
		if (image != null) {
			height = image.getHeight() + 10;
		}

		GameBase.controller.showDialog(text, args, 5, 5, width, height, image, 16);
		messageVisible = true;
	}

	private static void queueNextText() {
		// 36 ids; each is queued with the owner and dog names as arguments, whether or not its
		// text uses them.
		int[] textIds = new int[]{135, 121, 122, 130, 131, 132, 133, 128, 129, 117, 118, 120, 119, 99, 100, 96, 97, 192, 95, 192, 178, 95, 112, 113, 108, 92, 93, 94, 129, 182, 136, 98, 203, 204, 205, 206};
		char[][] args = new char[][]{DogGame.ownerName, DogGame.dogName};
		enqueueMessage(textIds[cycleIndex], args, "/pi.png");
		++cycleIndex;
		if (cycleIndex >= textIds.length) {
			cycleIndex = 0;
		}

	}

	/**
	 * Clears the notice, resets state and restocks the shop, then sets nextLevelTime one minute
	 * (60000 ms) ahead.
	 */
	public final void resetGame() {
		GameBase.controller.awayState = 0;
		// Disables the controller before the world is rebuilt and the shop restocked.
		GameBase.controller.setEnabled(false);
		resetWorld();
		restockShop();
		nextLevelTime = currentTime() + 60000L;
		level = -1;
		levelRead = false;
	}
}
