package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Methods cast this to TextBank, MenuScreen, GameScreen2, SoundPlayer, SoundPlayer2,
 * CaptureScreen, TextEntry, TextTable, KeyState and Activity, so the concrete object must be all
 * of them or the casts throw ClassCastException.
 */
public abstract class MenuScreen2 extends GameView implements PlayerListener {

	public boolean optionEnabled;
	public int count;
	public char[][] options;
	public Image banner;
	private int countdown;
	public int mode;
	private char[] blank;
	
	public MenuScreen2() {
		mode = 5;
		// Single-space text used as the only entry in scenes 20, 25, 26, 27, 28 and 30.
		blank = new char[] { ' ' };
	}
	
	/**
	 * A value of 2 reloads the image snapshot and restarts the countdown at 10; any other value
	 * loads text block 1, sets the title banner only if none is set, and the paw image unless mode
	 * is 65. Always returns true.
	 */
	public final boolean loadPart(int param) {
		if (param == 2) {
			grabSnapshot();
			countdown = 10;
		} else {
			// options holds text block 1; every lookup into it passes index 1.
			options = ((TextBank) this).loadTextBlock(1);
			if (getBanner() == null) {
				setBanner(ResourceLoader.loadImage("/title.png"));
			}
			if (mode != 65) {
				((MenuScreen) this).setImage(ResourceLoader.loadImage("/pawMotif.png"));
			}
		}
		return true;
	}
	
	public final void grabSnapshot() {
		((GameView) this).loadImages();
		// The loop is bounded by imagePaths, so maskPaths and maskImages must be at least that long.
		for (int i = 0; i < super.imagePaths.length; i++) {
			try {
				// Cleared first so a failed load leaves null rather than the previous image.
				super.maskImages[i] = null;
				super.maskImages[i] = ResourceLoader.loadImage(super.maskPaths[i]);
			} catch (Exception e) {
				super.maskImages[i] = null;
			}
		}
		super.scene2 = new FrameSet((AppMain) AppHolder.getMain());
		super.scene2.sheet = ResourceLoader.loadImage("/gS.png");
		super.scene2.loadFrames("/gS.dat");
		// Integer halves, e.g. a 41 by 30 frame is centred at 20, 15.
		super.scene2.offsetAll(super.scene2.tileWidth / 2, super.scene2.tileHeight / 2);
	}
	
	public final void onMoveLeft(int key) {
		if (key == 26) {
			// One percent of the screen width per press by integer division: 240 px moves 2 px,
			// and a screen under 100 px wide does not move. Left adds to offsetX, right subtracts.
			super.offsetX += 1 * ((SizedScreen) this).screenWidth / 100;
			((GameView) this).clampOffset();
		}
		if (key == 27) {
			((GameView) this).shrinkWidth();
		}
	}

	public final void onMoveRight(int key) {
		if (key == 26) {
			super.offsetX -= 1 * ((SizedScreen) this).screenWidth / 100;
			((GameView) this).clampOffset();
		}
		if (key == 27) {
			((GameView) this).growWidth();
		}
	}

	public final void onMoveUp(int key) {
		if (key == 26) {
			// One percent of the screen height per press; up adds to offsetY, down subtracts.
			super.offsetY += 1 * ((SizedScreen) this).screenHeight / 100;
			((GameView) this).clampOffset();
		}
		if (key == 28) {
			((GameView) this).increaseZoom();
		}
		if (key == 27) {
			((GameView) this).growHeight();
		}
	}

	public final void onMoveDown(int key) {
		if (key == 26) {
			super.offsetY -= 1 * ((SizedScreen) this).screenHeight / 100;
			((GameView) this).clampOffset();
		}
		if (key == 28) {
			((GameView) this).decreaseZoom();
		}
		if (key == 27) {
			((GameView) this).shrinkHeight();
		}
	}
	
	public final void onFire(int key) {
		if (key == 20) {
			super.imageIndex++;
			// Wraps past the end to the first image, e.g. with 3 paths index 2 goes to 0.
			if (super.imageIndex >= super.imagePaths.length) {
				super.imageIndex = 0;
			}
		}
	}

	public final void onSoftLeft(int key) {
		if (key == 20) {
			super.imageIndex--;
			// Wraps below zero to the last image, e.g. with 3 paths index 0 goes to 2.
			if (super.imageIndex < 0) {
				super.imageIndex = super.imagePaths.length - 1;
			}
		}
	}
	
	/* the menu type is not used; the current build is finished as it is */
	private PageNavigator createListMenu(int mode) {
		return ((GameScreen2) this).finishBuild();
	}
	
	public final PageNavigator buildMenu(int menuType, int selectedItem) {
		
		// Starts as the current navigator, so an unlisted type, or a language menu with only one
		// language, returns it unchanged.
		PageNavigator result = ((GameScreen2) this).scene;
		
		switch (menuType) {
		
		case 0:	/* language menu	*/
			
			if (!TextBank.hasMultipleLangs()) break;
			
			((GameScreen2) this).buildScene(menuType, -2, (char[]) null, -2, -3, 
					((MenuScreen) this).getMenuKey(), ((MenuScreen) this).getBackKey());
			
			for (int i = 0; i < TextBank.getLangCount(); i++) {
				((GameScreen2) this).addBuildEntry(menuType, i, ((TextBank) this).getLangName(i), null, -1);
			}
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 1:	/* sound prompt with countdown	*/
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -2, -1, 
					((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			
			char[][] text = new char[1][];
			text[0] = Integer.toString(countdown).toCharArray();
			
			if (((SoundPlayer) this).enabled) {
				((GameScreen2) this).addBuildEntry(menuType, 0, AppMain.getText(1), text, -1);
			} else {
				((GameScreen2) this).addBuildEntry(menuType, 0, AppMain.getText(0), text, -1);
			}
			
			result = ((GameScreen2) this).finishBuild();
			result.setCapacity(1000);
			break;
			
		case 3:
			
			((GameScreen2) this).buildScene(menuType, -6, (char[]) null, -3, -3, 
					((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			
			if (optionEnabled) {
				((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(2,  ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			} else {
				((GameScreen2) this).addBuildEntry(menuType, 0, "".toCharArray(), (char[][]) null, -1);
			}
			
			result = ((GameScreen2) this).finishBuild();
			result.setCapacity(600);
			result.setLimit(10000);
			break;
			
		case 5: /* main menu */
			
			((GameScreen2) this).buildScene(menuType, -2, ((TextTable) this).lookupEntry(33, ((MenuScreen) this).getTextTable(), 0), -2, 
					-1, ((MenuScreen) this).getMenuKey(), null);
			
			// Entry ids 0, 1, 3, 6 and 9 are fixed, so each entry keeps its id whether or not the
			// optional ones before it are shown.
			if (GameView.supportsVideoCapture()) {
				((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(34, ((MenuScreen) this).getTextTable(), 0), null, 20);
			}
			
			if (VideoCapture.isAudioCaptureSupported() || GameView.paused) {
				((GameScreen2) this).addBuildEntry(menuType, 1, ((TextTable) this).lookupEntry(35, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 21);
			}
			
			if (((TextBank) this).isMultiLanguage()) {
				((GameScreen2) this).addBuildEntry(menuType, 3, ((TextTable) this).lookupEntry(3, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 6);
			}
			
			((GameScreen2) this).addBuildEntry(menuType, 6, ((TextTable) this).lookupEntry(4, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 11);
			((GameScreen2) this).addBuildEntry(menuType, 9, ((TextTable) this).lookupEntry(5, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 15);
			result = ((GameScreen2) this).finishBuild();
			
			((MenuScreen) this).setImage(ResourceLoader.loadImage("/pawMotif.png"));
			break;
			
		case 6: /* settings menu */
			
			((GameScreen2) this).buildScene(menuType, -2, ((TextTable) this).lookupEntry(3, ((MenuScreen) this).getTextTable(), 0), -2, 
					5, ((MenuScreen) this).getMenuKey(), ((MenuScreen) this).getBackKey());
			
			if (((TextBank) this).isMultiLanguage()) {
				((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(84, options, 1), (char[][]) null, -1);
			}
			
			((GameScreen2) this).addBuildEntry(5, 2, ((TextTable) this).lookupEntry(36, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 22);
			result = ((GameScreen2) this).finishBuild();
			break;
		case 11:
			result = createItem(menuType, 5);
			break;
		case 12:
		case 13:
			result = createItem(menuType, 11);
			break;
		case 14:
			
			char[][] categories = new char[3][];
			
			categories[0] = ((MenuScreen) this).getTitle().toCharArray();
			categories[1] = ((MenuScreen) this).getSubtitle().toCharArray();
			categories[2] = ((MenuScreen) this).getFooter().toCharArray();
			
			result = createLayout(menuType, -10, ((TextTable) this).lookupEntry(13, ((MenuScreen) this).getTextTable(), 0), 
					((MenuScreen) this).getTextTable(), 0, 14, categories, 11);
			break;
		case 15: /* exit confirmation */
			
			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(5, ((MenuScreen) this).getTextTable(), 0), -2, 
					5, ((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(44, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			result = ((GameScreen2) this).finishBuild();
			
			break;
		case 16: /* language settings */
			
			if (!TextBank.hasMultipleLangs()) break;
			
			((GameScreen2) this).buildScene(menuType, -2, ((TextTable) this).lookupEntry(84, options, 1), -2, 
					6, ((MenuScreen) this).getMenuKey(), ((MenuScreen) this).getBackKey());
			
			for (int i = 0; i < TextBank.getLangCount(); i++) {
				((GameScreen2) this).addBuildEntry(menuType, i, ((TextBank) this).getLangName(i), (char[][]) null, -1);
			}
			
			((GameScreen2) this).addBuildEntry(menuType, TextBank.getLangCount() + 1, ((TextTable) this).lookupEntry(9, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 6);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 17:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -1, 5, 
					((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getLabelB());
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(83, options, 1), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			/*	text entry	*/
		case 18:
			
			// T shares the live text array unless a copy with a trailing underscore is made below.
			// With empty text the scene gets no left key and Back on the right; once text exists
			// it gets Ok and Select, and Select deletes a character.
			char[] T = ((TextEntry) this).text;
			
			/* show a cursor while more input is accepted */
			if (!((TextEntry) this).canAcceptMore()) {
				// Copies into an array one longer, so the underscore is appended without changing
				// TextEntry.text, e.g. "AB" is shown as "AB_".
				T = new char[((TextEntry) this).text.length + 1];
				System.arraycopy(((TextEntry) this).text, 0, T, 0, ((TextEntry) this).text.length);
				T[T.length - 1] = '_';
			}
			
			((GameScreen2) this).buildScene(menuType, -4, (char[]) null, (((TextEntry) this).text.length != 0) ? -1 : -3, 
					-1, (((TextEntry) this).text.length != 0) ? ((MenuScreen) this).getOkKey() : null, 
							(((TextEntry) this).text.length != 0) ? ((MenuScreen) this).getSelectKey() : ((MenuScreen) this).getBackKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(82, options, 1), (char[][]) null, -1);
			((GameScreen2) this).addBuildEntry(menuType, 1, T, (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 19:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -2, -3, 
					((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(85, options, 1), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			/*	take a photo menu */
		case 20:
			
			((GameScreen2) this).buildScene(menuType, -11, ((TextTable) this).lookupEntry(64, ((MenuScreen) this).getTextTable(), 0), -2, 
					5, ((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, blank, (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			((MenuScreen) this).setImage(ResourceLoader.loadImage("/cameraMotif.png"));
			break;
			/*	notes menu */
		case 21:
			
			((GameScreen2) this).buildScene(menuType, -2, ((TextTable) this).lookupEntry(35, ((MenuScreen) this).getTextTable(), 0), -2, 
					5, ((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(49, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			((GameScreen2) this).addBuildEntry(menuType, 1, ((TextTable) this).lookupEntry(50, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			((GameScreen2) this).addBuildEntry(menuType, 2, ((TextTable) this).lookupEntry(51, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			((GameScreen2) this).addBuildEntry(menuType, 3, ((TextTable) this).lookupEntry(52, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			((GameScreen2) this).addBuildEntry(menuType, 4, ((TextTable) this).lookupEntry(53, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			
			((MenuScreen) this).setImage(ResourceLoader.loadImage("/notesMotif.png"));
			break;
			
		case 22: /* warning dialog */
			
			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(36, ((MenuScreen) this).getTextTable(), 0), -1, 
					6, ((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(45, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 23:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -2, 20, ((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(80,  ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 24:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -4, -4, null, null);
			((GameScreen2) this).addBuildEntry(25, 0, ((TextTable) this).lookupEntry(22, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 25: /* progress dialog	*/
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -2, -1, 
					((MenuScreen) this).getOkKey(), null);
			
			((GameScreen2) this).addBuildEntry(menuType, 0, blank, (char[][]) null, -1);
			result = ((GameScreen2) this).finishBuild();
			
			// suspended is set before the capture starts; onFrame clears it again only when the
			// capture state reaches 4 or 5 while in scene 25.
			GameScreen.suspended = true;
			((CaptureScreen) this).startCapture();
			break;
			
		case 26:
			
			((GameView) this).reset2();
			((GameScreen2) this).buildScene(menuType, -13, ((TextTable) this).lookupEntry(68, ((MenuScreen) this).getTextTable(), 0), 28, 24, 
					((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, blank, (char[][]) null, -1);

			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 27:
			
			((GameView) this).reset2();
			((GameScreen2) this).buildScene(menuType, -13, ((TextTable) this).lookupEntry(69, ((MenuScreen) this).getTextTable(), 0), 28, 24, 
					((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, blank, (char[][]) null, -1);

			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 28:
			
			// Called with selectedItem 29 the view is not reset, so its state is kept; any other
			// value resets it first.
			if (selectedItem != 29) ((GameView) this).reset2();
			
			((GameScreen2) this).buildScene(menuType, -12, ((TextTable) this).lookupEntry(72, ((MenuScreen) this).getTextTable(), 0), 29, 26, 
					((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, blank, (char[][]) null, -1);

			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 29:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, 30, 28, 
					((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			((GameScreen2) this).addBuildEntry(29, 0, ((TextTable) this).lookupEntry(73, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 30:
			
			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(74, ((MenuScreen) this).getTextTable(), 0), -1, 5, 
					((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, blank, (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 31: /* save error */
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, 5, -1, 
					((MenuScreen) this).getOkKey(), null);
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(78, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 32:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, 5, -1, 
					((MenuScreen) this).getOkKey(), null);
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(77, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 33: /* sound menu */
			
			((GameScreen2) this).buildScene(menuType, -2, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), -2, 21, ((MenuScreen) this).getOkKey(), ((MenuScreen) this).getBackKey());

			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(54, ((MenuScreen) this).getTextTable(), 0), null, 34);
			((GameScreen2) this).addBuildEntry(menuType, 1, ((TextTable) this).lookupEntry(55, ((MenuScreen) this).getTextTable(), 0), null, 36);

			if (GameView.active) {
				((GameScreen2) this).addBuildEntry(menuType, 2, ((TextTable) this).lookupEntry(57, ((MenuScreen) this).getTextTable(), 0), null, 38);
			}
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 34:
		case 35:

			((GameScreen2) this).buildScene(menuType, -14, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), -1, -1, null, ((MenuScreen) this).getCancelKey());
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 36:

			((GameScreen2) this).buildScene(menuType, -14, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), -1, 33, ((TextTable) this).lookupEntry(55,  ((MenuScreen) this).getTextTable(), 0), 	
					((MenuScreen) this).getBackKey());
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 37: /* playing sound */

			((GameScreen2) this).buildScene(menuType, -14, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), -1, -4, ((TextTable) this).lookupEntry(60,  ((MenuScreen) this).getTextTable(), 0), 
					null);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 38:

			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(57, ((MenuScreen) this).getTextTable(), 0), -1, 
					33, ((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(58, ((MenuScreen) this).getTextTable(), 0), null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;

		case 39:

			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), -1, 36, ((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(56, ((MenuScreen) this).getTextTable(), 0), null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;

		case 41:

			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), 42, 36, ((TextTable) this).lookupEntry(61,  
							((MenuScreen) this).getTextTable(), 0), ((MenuScreen) this).getBackKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(62, ((MenuScreen) this).getTextTable(), 0), null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;

		case 42:

			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(((GameView) this).keyCodes[((GameView) this).counter], 
					((MenuScreen) this).getTextTable(), 0), -1, 36, ((MenuScreen) this).getQuitKey(), ((MenuScreen) this).getHelpKey());
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(63, ((MenuScreen) this).getTextTable(), 0), null, -1);

			result = ((GameScreen2) this).finishBuild();
			break;

		case 43:
			
			((GameScreen2) this).buildScene(menuType, -3, ((TextTable) this).lookupEntry(75, ((MenuScreen) this).getTextTable(), 0), 33, -1, 
					((MenuScreen) this).getOkKey(), null);
			
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(76, ((MenuScreen) this).getTextTable(), 0), null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 44:
			
			((GameScreen2) this).buildScene(menuType, -3, (char[]) null, -1, 33, ((TextTable) this).lookupEntry(55, ((MenuScreen) this).getTextTable(), 0), 
					((MenuScreen) this).getBackKey());
			((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(81, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 46:
		case 47:
			
			((GameScreen2) this).buildScene(43, -3, ((TextTable) this).lookupEntry(75, ((MenuScreen) this).getTextTable(), 0), 
					(menuType == 47) ? 33 : 41, -1, ((MenuScreen) this).getOkKey(), null);
			
			((GameScreen2) this).addBuildEntry(43, 0, ((TextTable) this).lookupEntry(79, ((MenuScreen) this).getTextTable(), 0), null, -1);
			
			result = ((GameScreen2) this).finishBuild();
			break;
			
		case 65:	/* list menus	*/
		case 66:
		case 67:
			result = createListMenu(menuType);
			break;
		case 48:
		case 49:
		case 50:
			result = createItem(menuType, 11);
			break;
		}
		
		return result;
	}
	
	public final PageNavigator createItem(int menuType, int param) {
		PageNavigator result = null;
		
		// Only types 11, 61, 13 and 48 are built here; any other type returns null.
		switch (menuType) {
			case 11:
			case 61:
				((GameScreen2) this).buildScene(menuType, -2, ((TextTable) this).lookupEntry(4, ((MenuScreen) this).getTextTable(), 0), -2,
						param, ((MenuScreen) this).getMenuKey(), ((MenuScreen) this).getBackKey());
				
				if (GameView.supportsVideoCapture()) {
					((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(34, ((MenuScreen) this).getTextTable(), 0), null, 13);
				}
				
				if (VideoCapture.isAudioCaptureSupported() || GameView.paused) {
					((GameScreen2) this).addBuildEntry(menuType, 1, ((TextTable) this).lookupEntry(35, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 48);
				}
				
				((GameScreen2) this).addBuildEntry(menuType, 8, ((TextTable) this).lookupEntry(13, ((MenuScreen) this).getTextTable(), 0), (char[][]) null, 14);
				result = ((GameScreen2) this).finishBuild();
				break;
			case 13:
				result = createLayout(menuType, -10, ((TextTable) this).lookupEntry(34, ((MenuScreen) this).getTextTable(), 0), 
						((MenuScreen) this).getTextTable(), 0, 46, null, param);
				break;
			case 48:
				result = createLayout(menuType, -10, ((TextTable) this).lookupEntry(35, ((MenuScreen) this).getTextTable(), 0), 
						((MenuScreen) this).getTextTable(), 0, 47, null, param);
				break;
		}
		
		return result;
	}
	
	/**
	 * Builds a one-entry scene with no left key and Back on the right; the entry text is entry
	 * icon of text at index.
	 */
	public final PageNavigator createLayout(int menuType, int param0, char[] title, char[][] text, int index, int icon, char[][] category, int index2) {
		((GameScreen2) this).buildScene(menuType, param0, title, -1, index2, null, ((MenuScreen) this).getBackKey());
		((GameScreen2) this).addBuildEntry(menuType, 0, ((TextTable) this).lookupEntry(icon, text, index), category, -1);

		return ((GameScreen2) this).finishBuild();
	}
	
	public final void releaseResources() {
		// Drops the text, banner and image references and resets the scene.
		options = null;
		banner = null;
		
		setBanner(null);
		((MenuScreen) this).setImage(null);
		((GameScreen2) this).resetScene();
	}
	
	public abstract void setTitle(final char[] str);
	public abstract Image getBanner();
	public abstract void setBanner(final Image image);
	
	public final void onFrame(final int count) {
		
		// Scene 24 moves on to 25 on a frame where sceneChanged is false.
		if (count == 24 && !((GameScreen2) this).sceneChanged) {
			((GameScreen2) this).changeScene(25);
		}
		
		if (count == 25) {
			
			// State 4 restores the canvas size and offset and leads to scene 26, state 5 leads to
			// scene 32; both stop the capture and put the state back to 1. Any other state waits
			// for a later frame.
			if (CaptureScreen.state == 4) {
				((CaptureScreen) this).stopCapture();
				((GameView) this).resetCanvasSize();
				((GameView) this).centerOffset();
				GameScreen.suspended = false;
				CaptureScreen.state = 1;
				((GameScreen2) this).changeScene(26);
			} else if (CaptureScreen.state == 5) {
				((CaptureScreen) this).stopCapture();
				GameScreen.suspended = false;
				CaptureScreen.state = 1;					
				((GameScreen2) this).changeScene(32);
			} else {
				// Lets other threads run while this frame only polls the capture state.
				Thread.yield();
			}
			
		}
		
		if (count == 26) {
			if (((KeyState) this).isKeyDown(11)) {
				((GameScreen2) this).changeScene(27);
			}
		} else if (count == 27) {
			if (((KeyState) this).isKeyDown(11)) {
				((GameScreen2) this).changeScene(26);
			}
		}
		
		// Playback starts only on a frame with sceneChanged set; if it cannot start, scene 47 is
		// shown.
		if (count == 34 && ((GameScreen2) this).sceneChanged) {
			((Canvas) this).repaint();
			
			if (((SoundPlayer2) this).playResource(((GameView) this).soundPaths[((GameView) this).counter], this)) {
				((GameView) this).lastTick = System.currentTimeMillis() + ((GameView) this).getDuration(((GameView) this).counter);
			} else {
				((GameScreen2) this).changeScene(47);
			}
		}
		
		// In scene 41, key 5 switches to 35 and plays the loaded data; if that fails, scene 46 is
		// shown.
		if (count == 41 && ((KeyState) this).isKeyDown(5)) {
			((GameScreen2) this).changeScene(35);
			((Canvas) this).repaint();
			
			if (((SoundPlayer2) this).playData(this)) {
				((GameView) this).lastTick = System.currentTimeMillis() + ((GameView) this).getDuration(((GameView) this).counter);
			} else {
				((GameScreen2) this).changeScene(46);
			}
		}
		
		if (count == 37) {
			// Nothing happens until the deadline set when playback began has passed.
			if (System.currentTimeMillis() > ((GameView) this).lastTick) {
				advance();
			}
		}
	}
	
	/**
	 * The next scene is chosen from readData before the player is released; release runs on both
	 * paths.
	 */
	public final void advance() {
		if (((SoundPlayer2) this).readData()) {
			((GameScreen2) this).changeScene(41);
		} else {
			((GameScreen2) this).changeScene(43);
		}
		
		((SoundPlayer2) this).release();
	}
	
	public final void onItemChosen(final PageNavigator navigation, final int count) {
		final int item = navigation.getCurrentEntry();
		
		switch (count) {
		case 1:
			handleAction(count, ((MenuScreen) this).getQuitKey());
			return;
		case 3:
			((GameScreen2) this).changeScene(5);
			return;
		case 5:
			return;
		case 6:
			
			// Entry 0 opens the language list only when more than one language exists.
			if (TextBank.hasMultipleLangs() && item == 0) {
				((GameScreen2) this).changeScene(16);
				return;
			}
			
			// Toggles sound and saves; sound 5 is played only when sound is now on.
			if (item == 1) {
				
				((SoundPlayer) this).setEnabled(!((SoundPlayer) this).enabled);
				((Activity) this).saveSettings(-1);
				
				if (((SoundPlayer) this).enabled) {
					((SoundPlayer) this).play(5, 0);
				}
				
				// The page is read from the old navigator before changeScene(6) rebuilds the
				// settings menu and is set again afterwards, so toggling sound keeps the list on
				// the same page.
				final int p = ((GameScreen2) this).scene.getPage();
				
				((GameScreen2) this).changeScene(6);
				((GameScreen2) this).scene.setPage(p);
			}
			
			break;
		case 15:
			((MenuScreen) this).exitApp(item == 0);
			return;
		case 16:
			
			if (TextBank.hasMultipleLangs()) {
				((TextBank) this).langIndex = item;
				((MenuScreen) this).setMode(9);
				((Activity) this).saveSettings(-1);
			}
			
			return;
		case 19:
			returnToMenu();
			return;
		case 23:
			((GameScreen2) this).changeScene(24);
			return;
		case 25:
			
			if (CaptureScreen.state == 2) {
				((CaptureScreen) this).resetCapture();
			}
			
			return;
		case 20:
			((GameScreen2) this).changeScene(23);
			return;
		case 21:
			((GameView) this).counter = item;
			((GameScreen2) this).changeScene(33);
			return;
		case 0:
			
			if (TextBank.hasMultipleLangs()) {
				((TextBank) this).langIndex = item;
				((Activity) this).saveSettings(-1);
				((MenuScreen) this).setMode(10);
				return;
			}
			
			break;
		}
	}
	
	public final void onKeyClose(final int key) {
		switch (key) {
		case 3:
			((GameScreen2) this).changeScene(5);
			break;
		}
	}
	
	public final void onKeyBack(final int key) {
		
		if (key == 3) {
			// Flips the option and rebuilds scene 3, which shows entry 2 when on and empty text
			// when off.
			optionEnabled = !optionEnabled;
			buildMenu(key, -1);
		} else if (key == 1) {
			// countdown starts at 10 in init(2), so ten calls only rerun buildMenu with type 1,
			// and the eleventh, taking it to -1, saves settings and returns to the menu; a failed
			// save shows scene 19 instead.
			if (--countdown < 0) {
				if (!((Activity) this).saveSettings(-1)) {
					((GameScreen2) this).changeScene(19);
				} else {
					returnToMenu();
				}
			} else {
				buildMenu(key, -1);
			}
		}
	}
	
	public final void handleAction(final int type, final Object event) {
		
		switch (type) {
		
		case 1:
			
			// The quit key (Yes) turns sound on and the help key (No) turns it off; any other event
			// leaves it, and settings are saved in every case.
			if (event == ((MenuScreen) this).getQuitKey()) {
				((SoundPlayer) this).setEnabled(true);
			} else if (event == ((MenuScreen) this).getHelpKey()) {
				((SoundPlayer) this).setEnabled(false);
			}
			
			if (!((Activity) this).saveSettings(-1)) {
				((GameScreen2) this).changeScene(19);
			} else {
				returnToMenu();
			}
			return;
			
		case 17:
			
			if (event == ((MenuScreen) this).getQuitKey()) {
				((GameScreen2) this).changeScene(18);
			} else if (event == ((MenuScreen) this).getLabelB()) {
				((GameScreen2) this).changeScene(5);
			}
			return;
			
		case 18: /* text entry	*/
			
			if (event == ((MenuScreen) this).getOkKey() || event == ((MenuScreen) this).getMenuKey()) {
				
				// Ok or Menu with empty text does nothing.
				if (((TextEntry) this).text.length <= 0) return;
				
				setTitle(((TextEntry) this).text);
				((MenuScreen) this).setMode(8);
				return;
			} else if (event == ((MenuScreen) this).getSelectKey()) {
				((TextEntry) this).deleteChar();
				return;
			} else if (event == ((MenuScreen) this).getBackKey()) {
				((GameScreen2) this).changeScene(5);
				return;
			}
			
			return;
			
		case 22: /* warning dialog	*/
		
			if (event == ((MenuScreen) this).getQuitKey()) {
				((GameView) this).clearData();
				((GameScreen2) this).changeScene(5);
			}
			
			return;
			
		case 30:
		
			if (event == ((MenuScreen) this).getQuitKey()) {
				// Images are reloaded only after a successful save; a failed save goes to scene
				// 31.
				if (((GameView) this).saveCurrentFrame()) {
					((GameView) this).loadImages();
					((GameScreen2) this).changeScene(5);
					return;
				}
				
				((GameScreen2) this).changeScene(31);
			}
			
			return;
			
		case 34:
			((SoundPlayer2) this).release();
			((GameScreen2) this).changeScene(33);
			return;
			
		case 35:
			((SoundPlayer2) this).release();
			((GameScreen2) this).changeScene(41);
			return;
			
		case 36:
			
			// If opening fails the player is still released before scene 43. This deadline reads
			// durations directly rather than getDuration.
			if (((SoundPlayer2) this).open(((GameView) this).soundPaths[((GameView) this).counter])) {
				((GameScreen2) this).changeScene(37);
				((Canvas) this).repaint();
				((GameView) this).lastTick = System.currentTimeMillis() + ((GameView) this).durations[((GameView) this).counter];
			} else {
				((SoundPlayer2) this).release();
				((GameScreen2) this).changeScene(43);
			}
			
			return;
			
		case 37: /* checking duration */
			advance();
			return;
			
		case 38:
			((GameView) this).loadSound(((GameView) this).counter);
			((GameScreen2) this).changeScene(33);
			return;
			
		case 39:
			
			((SoundPlayer2) this).loadPlayer();
			((GameView) this).soundLoaded[((GameView) this).counter] = true;
			
			((GameScreen2) this).changeScene(21);
			return;
		case 42:
			
			// A sound already loaded goes through scene 39 first; otherwise it is loaded and
			// marked at once, both paths ending in scene 21.
			if (((GameView) this).soundLoaded[((GameView) this).counter]) {
				((GameScreen2) this).changeScene(39);
				return;
			}
			
			((SoundPlayer2) this).loadPlayer();
			((GameView) this).soundLoaded[((GameView) this).counter] = true;
			
			((GameScreen2) this).changeScene(21);
			return;
		case 44:
			advance();
			return;
		}
	}
	
	/**
	 * Rebuilds whatever scene sceneId currently names.
	 */
	public final void onTextChanged() {
		((GameScreen2) this).changeScene(((GameScreen2) this).sceneId);
	}
	
	public final void returnToMenu() {
		((MenuScreen) this).setMode(5);
		((GameScreen2) this).changeScene(5);
	}

}
