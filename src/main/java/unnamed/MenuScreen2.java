/*
 * An abstract menu screen on top of GameView that turns a numeric scene id into a page and moves
 * between those pages as the user acts. buildMenu and createItem build each page with buildScene,
 * then addBuildEntry calls, then finishBuild. onItemChosen, handleAction, onFrame, onSceneIdle and
 * onSceneTimeout read the current scene id and call changeScene or act on the capture and sound
 * state. The class keeps state across these callbacks: countdown, optionEnabled, the options text
 * block, and playbackEnd together with soundIndex. loadPart must fill options before any scene
 * that reads text with property 1 is built, and loadPart(2) sets the countdown that scene 1 shows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Subclasses supply setSavedText, getBanner and setBanner. This instance is passed as the listener
 * to playResource and playRecording.
 */
public abstract class MenuScreen2 extends GameView implements PlayerListener {

	/**
	 * Flipped on every idle tick of scene 3, so that scene's single entry switches between text 2
	 * and an empty string.
	 */
	public boolean optionEnabled;
	public int count;
	/**
	 * Text block 1, read with property 1 by scenes 6, 16, 17, 18 and 19. loadPart fills it and
	 * releaseResources sets it to null.
	 */
	public char[][] options;
	public Image banner;
	/**
	 * Scene 1 shows this as its entry parameter. loadPart(2) sets it to 10 and each idle tick of
	 * scene 1 lowers it by one.
	 */
	private int countdown;
	/**
	 * Starts at 5. A value of 65 stops loadPart from loading the paw image.
	 */
	public int nextScene;
	/**
	 * A one-space text used as the entry for scenes 20, 25, 26, 27, 28 and 30, which have no
	 * message of their own.
	 */
	private char[] blank;
	
	public MenuScreen2() {
		nextScene = 5;
		blank = new char[] { ' ' };
	}
	
	/**
	 * A value of 2 reloads the image snapshot and restarts the countdown at 10; any other value
	 * loads text block 1, sets the title banner only if none is set, and the paw image unless nextScene
	 * is 65. Always returns true.
	 */
	public final boolean loadPart(int part) {
		if (part == 2) {
			loadFrameImages();
			countdown = 10;
		} else {
			options = loadTextBlock(1);
			if (getBanner() == null) {
				setBanner(ResourceLoader.loadImage("/title.png"));
			}
			if (nextScene != 65) {
				setImage(ResourceLoader.loadImage("/pawMotif.png"));
			}
		}
		return true;
	}
	
	/**
	 * Each mask is loaded inside its own try block, so a path that fails leaves only its own slot
	 * null and the other masks still load.
	 */
	public final void loadFrameImages() {
		loadImages();
		// The loop is bounded by imagePaths, so maskPaths and maskImages must be at least that long.
		for (int i = 0; i < imagePaths.length; i++) {
			try {
				maskImages[i] = null;
				maskImages[i] = ResourceLoader.loadImage(maskPaths[i]);
			} catch (Exception e) {
				maskImages[i] = null;
			}
		}
		arrows = new FrameSet(AppHolder.getMain());
		arrows.sheet = ResourceLoader.loadImage("/gS.png");
		arrows.loadFrames("/gS.dat");
		// Every frame is shifted by half a tile. With a 16x16 tile, each frame moves by 8 in both
		// directions.
		arrows.offsetAll(arrows.tileWidth / 2, arrows.tileHeight / 2);
	}
	
	/**
	 * In scene 26 this moves offsetX by one percent of the screen width, then clamps it. A
	 * 240-pixel width gives a step of 2, and integer division gives a step of 0 on screens
	 * narrower than 100 pixels. In scene 27 it narrows the width instead.
	 */
	public final void onMoveLeft(int id) {
		if (id == 26) {
			offsetX += 1 * screenWidth / 100;
			clampOffset();
		}
		if (id == 27) {
			shrinkWidth();
		}
	}

	public final void onMoveRight(int id) {
		if (id == 26) {
			offsetX -= 1 * screenWidth / 100;
			clampOffset();
		}
		if (id == 27) {
			growWidth();
		}
	}

	/**
	 * Scene 26 moves offsetY by one percent of the screen height, scene 28 raises brightness and
	 * scene 27 grows the height. onMoveDown does the opposite of each.
	 */
	public final void onMoveUp(int id) {
		if (id == 26) {
			offsetY += 1 * screenHeight / 100;
			clampOffset();
		}
		if (id == 28) {
			increaseBrightness();
		}
		if (id == 27) {
			growHeight();
		}
	}

	public final void onMoveDown(int id) {
		if (id == 26) {
			offsetY -= 1 * screenHeight / 100;
			clampOffset();
		}
		if (id == 28) {
			decreaseBrightness();
		}
		if (id == 27) {
			shrinkHeight();
		}
	}
	
	/**
	 * In scene 20 this steps imageIndex forward and wraps it. With 3 paths, index 2 goes to 0.
	 * onSoftLeft steps back, so 0 goes to 2.
	 */
	public final void onFire(int id) {
		if (id == 20) {
			imageIndex++;
			if (imageIndex >= imagePaths.length) {
				imageIndex = 0;
			}
		}
	}

	public final void onSoftLeft(int id) {
		if (id == 20) {
			imageIndex--;
			if (imageIndex < 0) {
				imageIndex = imagePaths.length - 1;
			}
		}
	}
	
	/* the menu type is not used; the current build is finished as it is */
	private PageNavigator createListMenu(int mode) {
		return finishBuild();
	}
	
	/**
	 * Returns the current scene unchanged when menuType matches no case, or when a language case
	 * stops early. Each buildScene call passes its return scene as the fifth argument, as
	 * createLayout does. The last addBuildEntry argument is the scene id the entry leads to, and
	 * -1 means it leads nowhere. selectedItem is read only by case 28.
	 */
	public final PageNavigator buildMenu(int menuType, int selectedItem) {
		
		PageNavigator result = scene;
		
		switch (menuType) {
		
		case 0:	/* language menu	*/
			
			// With a single language the break leaves result set to the current scene.
			if (!TextBank.hasMultipleLangs()) break;
			
			buildScene(menuType, -2, null, -2, -3, 
					getSelectKey(), getBackKey());
			
			for (int i = 0; i < TextBank.getLangCount(); i++) {
				addBuildEntry(menuType, i, getLangName(i), null, -1);
			}
			
			result = finishBuild();
			break;
			
		case 1:	/* sound prompt with countdown	*/
			
			buildScene(menuType, -3, null, -2, -1, 
					getYesKey(), getNoKey());
			
			char[][] text = new char[1][];
			// The countdown is shown as decimal text, so 7 becomes "7". onSceneIdle rebuilds this
			// page on each tick so the number updates.
			text[0] = Integer.toString(countdown).toCharArray();
			
			// The message depends on whether sound is on: text 1 when it is, text 0 when it is
			// not.
			if (enabled) {
				addBuildEntry(menuType, 0, AppMain.getText(1), text, -1);
			} else {
				addBuildEntry(menuType, 0, AppMain.getText(0), text, -1);
			}
			
			result = finishBuild();
			result.setCapacity(1000);
			break;
			
		case 3:
			
			buildScene(menuType, -6, null, -3, -3, 
					getOkKey(), getBackKey());
			
			// onSceneIdle flips optionEnabled and rebuilds this page, so the entry switches
			// between text 2 and an empty array.
			if (optionEnabled) {
				addBuildEntry(menuType, 0, lookupEntry(2,  getTextTable(), 0), null, -1);
			} else {
				addBuildEntry(menuType, 0, "".toCharArray(), null, -1);
			}
			
			result = finishBuild();
			result.setCapacity(600);
			result.setLimit(10000);
			break;
			
		case 5: /* main menu */
			
			buildScene(menuType, -2, lookupEntry(33, getTextTable(), 0), -2, 
					-1, getSelectKey(), null);
			
			// The capture and notes entries appear only when the device or state allows them. The
			// other entries keep their fixed item indices.
			if (GameView.supportsVideoCapture()) {
				addBuildEntry(menuType, 0, lookupEntry(34, getTextTable(), 0), null, 20);
			}
			
			if (VideoCapture.isAudioCaptureSupported() || GameView.paused) {
				addBuildEntry(menuType, 1, lookupEntry(35, getTextTable(), 0), null, 21);
			}
			
			if (isMultiLanguage()) {
				addBuildEntry(menuType, 3, lookupEntry(3, getTextTable(), 0), null, 6);
			}
			
			addBuildEntry(menuType, 6, lookupEntry(4, getTextTable(), 0), null, 11);
			addBuildEntry(menuType, 9, lookupEntry(5, getTextTable(), 0), null, 15);
			result = finishBuild();
			
			setImage(ResourceLoader.loadImage("/pawMotif.png"));
			break;
			
		case 6: /* settings menu */
			
			buildScene(menuType, -2, lookupEntry(3, getTextTable(), 0), -2, 
					5, getSelectKey(), getBackKey());
			
			if (isMultiLanguage()) {
				addBuildEntry(menuType, 0, lookupEntry(84, options, 1), null, -1);
			}
			
			addBuildEntry(5, 2, lookupEntry(36, getTextTable(), 0), null, 22);
			result = finishBuild();
			break;
		// Scene 11 returns to 5. Scenes 12 and 13 return to 11.
		case 11:
			result = createItem(menuType, 5);
			break;
		case 12:
		case 13:
			result = createItem(menuType, 11);
			break;
		case 14:
			
			char[][] appInfo = new char[3][];
			
			// The application's name, version and vendor are passed as parameters to text 14.
			appInfo[0] = getAppName().toCharArray();
			appInfo[1] = getAppVersion().toCharArray();
			appInfo[2] = getAppVendor().toCharArray();
			
			result = createLayout(menuType, -10, lookupEntry(13, getTextTable(), 0), 
					getTextTable(), 0, 14, appInfo, 11);
			break;
		case 15: /* exit confirmation */
			
			buildScene(menuType, -3, lookupEntry(5, getTextTable(), 0), -2, 
					5, getYesKey(), getNoKey());
			
			addBuildEntry(menuType, 0, lookupEntry(44, getTextTable(), 0), null, -1);
			result = finishBuild();
			
			break;
		case 16: /* language settings */
			
			if (!TextBank.hasMultipleLangs()) break;
			
			buildScene(menuType, -2, lookupEntry(84, options, 1), -2, 
					6, getSelectKey(), getBackKey());
			
			for (int i = 0; i < TextBank.getLangCount(); i++) {
				addBuildEntry(menuType, i, getLangName(i), null, -1);
			}
			
			// The final entry leads back to scene 6. Its index is one past the last language
			// index.
			addBuildEntry(menuType, TextBank.getLangCount() + 1, lookupEntry(9, getTextTable(), 0), null, 6);
			
			result = finishBuild();
			break;
			
		case 17:
			
			buildScene(menuType, -3, null, -1, 5, 
					getYesKey(), getDownMarker());
			addBuildEntry(menuType, 0, lookupEntry(83, options, 1), null, -1);
			
			result = finishBuild();
			break;
			/*	text entry	*/
		case 18:
			
			// shown shares the live text array unless a copy with a trailing underscore is made below.
			// With empty text the scene gets no left key and Back on the right; once text exists
			// it gets Ok and Delete, and Delete deletes a character.
			char[] shown = this.text;
			
			/* show a cursor while more input is accepted */
			if (!canAcceptMore()) {
				// The copy is one character longer so the live text is never changed. For example,
				// "AB" is shown as "AB_".
				shown = new char[this.text.length + 1];
				System.arraycopy(this.text, 0, shown, 0, this.text.length);
				shown[shown.length - 1] = '_';
			}
			
			buildScene(menuType, -4, null, (this.text.length != 0) ? -1 : -3, 
					-1, (this.text.length != 0) ? getOkKey() : null, 
							(this.text.length != 0) ? getDeleteKey() : getBackKey());
			
			addBuildEntry(menuType, 0, lookupEntry(82, options, 1), null, -1);
			addBuildEntry(menuType, 1, shown, null, -1);
			
			result = finishBuild();
			break;
			
		case 19:
			
			buildScene(menuType, -3, null, -2, -3, 
					getOkKey(), getBackKey());
			
			addBuildEntry(menuType, 0, lookupEntry(85, options, 1), null, -1);
			
			result = finishBuild();
			break;
			/*	take a photo menu */
		case 20:
			
			buildScene(menuType, -11, lookupEntry(64, getTextTable(), 0), -2, 
					5, getOkKey(), getBackKey());
			addBuildEntry(menuType, 0, blank, null, -1);
			
			result = finishBuild();
			// The camera image replaces the paw image used by the main menu.
			setImage(ResourceLoader.loadImage("/cameraMotif.png"));
			break;
			/*	notes menu */
		case 21:
			
			buildScene(menuType, -2, lookupEntry(35, getTextTable(), 0), -2, 
					5, getOkKey(), getBackKey());
			
			addBuildEntry(menuType, 0, lookupEntry(49, getTextTable(), 0), null, -1);
			addBuildEntry(menuType, 1, lookupEntry(50, getTextTable(), 0), null, -1);
			addBuildEntry(menuType, 2, lookupEntry(51, getTextTable(), 0), null, -1);
			addBuildEntry(menuType, 3, lookupEntry(52, getTextTable(), 0), null, -1);
			addBuildEntry(menuType, 4, lookupEntry(53, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			
			setImage(ResourceLoader.loadImage("/notesMotif.png"));
			break;
			
		case 22: /* warning dialog */
			
			buildScene(menuType, -3, lookupEntry(36, getTextTable(), 0), -1, 
					6, getYesKey(), getNoKey());
			addBuildEntry(menuType, 0, lookupEntry(45, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;
			
		case 23:
			
			buildScene(menuType, -3, null, -2, 20, getOkKey(), getBackKey());
			addBuildEntry(menuType, 0, lookupEntry(80,  getTextTable(), 0), null, -1);
			result = finishBuild();
			break;
			
		case 24:
			
			buildScene(menuType, -3, null, -4, -4, null, null);
			addBuildEntry(25, 0, lookupEntry(22, getTextTable(), 0), null, -1);
			result = finishBuild();
			break;
			
		case 25: /* progress dialog	*/
			
			buildScene(menuType, -3, null, -2, -1, 
					getOkKey(), null);
			
			addBuildEntry(menuType, 0, blank, null, -1);
			result = finishBuild();
			
			// Normal screen activity stays suspended until onFrame sees capture state 4 or 5 while
			// in scene 25.
			GameScreen.suspended = true;
			startCapture();
			break;
			
		case 26:
			
			// Entering scene 26 or 27 always resets brightness.
			resetBrightness();
			buildScene(menuType, -13, lookupEntry(68, getTextTable(), 0), 28, 24, 
					getOkKey(), getBackKey());
			addBuildEntry(menuType, 0, blank, null, -1);

			result = finishBuild();
			break;
			
		case 27:
			
			resetBrightness();
			buildScene(menuType, -13, lookupEntry(69, getTextTable(), 0), 28, 24, 
					getOkKey(), getBackKey());
			addBuildEntry(menuType, 0, blank, null, -1);

			result = finishBuild();
			break;
			
		case 28:
			
			// Coming back from confirmation scene 29 keeps the brightness set so far. Any other
			// entry resets it.
			if (selectedItem != 29) resetBrightness();
			
			buildScene(menuType, -12, lookupEntry(72, getTextTable(), 0), 29, 26, 
					getOkKey(), getBackKey());
			
			addBuildEntry(menuType, 0, blank, null, -1);

			result = finishBuild();
			break;
			
		case 29:
			
			buildScene(menuType, -3, null, 30, 28, 
					getYesKey(), getNoKey());
			addBuildEntry(29, 0, lookupEntry(73, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;
			
		case 30:
			
			buildScene(menuType, -3, lookupEntry(74, getTextTable(), 0), -1, 5, 
					getYesKey(), getNoKey());
			addBuildEntry(menuType, 0, blank, null, -1);
			
			result = finishBuild();
			break;
			
		case 31: /* save error */
			
			buildScene(menuType, -3, null, 5, -1, 
					getOkKey(), null);
			addBuildEntry(menuType, 0, lookupEntry(78, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;
			
		case 32:
			
			buildScene(menuType, -3, null, 5, -1, 
					getOkKey(), null);
			addBuildEntry(menuType, 0, lookupEntry(77, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;
			
		case 33: /* sound menu */
			
			// soundIndex is set when a notes entry is chosen (onItemChosen, scene 21). It selects
			// the title of every sound scene.
			buildScene(menuType, -2, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), -2, 21, getOkKey(), getBackKey());

			addBuildEntry(menuType, 0, lookupEntry(54, getTextTable(), 0), null, 34);
			addBuildEntry(menuType, 1, lookupEntry(55, getTextTable(), 0), null, 36);

			// The entry that leads to scene 38 is offered only while GameView.active is set.
			if (GameView.active) {
				addBuildEntry(menuType, 2, lookupEntry(57, getTextTable(), 0), null, 38);
			}
			
			result = finishBuild();
			break;
			
		case 34:
		case 35:

			buildScene(menuType, -14, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), -1, -1, null, getCancelKey());
			
			result = finishBuild();
			break;
			
		case 36:

			buildScene(menuType, -14, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), -1, 33, lookupEntry(55,  getTextTable(), 0), 	
					getBackKey());
			
			result = finishBuild();
			break;
			
		case 37: /* playing sound */

			buildScene(menuType, -14, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), -1, -4, lookupEntry(60,  getTextTable(), 0), 
					null);
			
			result = finishBuild();
			break;
			
		case 38:

			buildScene(menuType, -3, lookupEntry(57, getTextTable(), 0), -1, 
					33, getYesKey(), getNoKey());
			
			addBuildEntry(menuType, 0, lookupEntry(58, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;

		case 39:

			buildScene(menuType, -3, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), -1, 36, getYesKey(), getNoKey());
			
			addBuildEntry(menuType, 0, lookupEntry(56, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;

		case 41:

			buildScene(menuType, -3, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), 42, 36, lookupEntry(61,  
							getTextTable(), 0), getBackKey());
			
			addBuildEntry(menuType, 0, lookupEntry(62, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;

		case 42:

			buildScene(menuType, -3, lookupEntry(soundNameIds[soundIndex], 
					getTextTable(), 0), -1, 36, getYesKey(), getNoKey());
			
			addBuildEntry(menuType, 0, lookupEntry(63, getTextTable(), 0), null, -1);

			result = finishBuild();
			break;

		case 43:
			
			buildScene(menuType, -3, lookupEntry(75, getTextTable(), 0), 33, -1, 
					getOkKey(), null);
			
			addBuildEntry(menuType, 0, lookupEntry(76, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;
			
		case 44:
			
			buildScene(menuType, -3, null, -1, 33, lookupEntry(55, getTextTable(), 0), 
					getBackKey());
			addBuildEntry(menuType, 0, lookupEntry(81, getTextTable(), 0), null, -1);
			
			result = finishBuild();
			break;
			
		case 46:
		case 47:
			
			// Scenes 46 and 47 are built under id 43, so they reuse scene 43's handling. They
			// differ only in the fourth argument: 33 for 47, which follows a failed sound
			// playback, and 41 for 46, which follows a failed recording playback.
			buildScene(43, -3, lookupEntry(75, getTextTable(), 0), 
					(menuType == 47) ? 33 : 41, -1, getOkKey(), null);
			
			addBuildEntry(43, 0, lookupEntry(79, getTextTable(), 0), null, -1);
			
			result = finishBuild();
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
	
	/**
	 * Builds scenes 11 and 61 as a submenu and scenes 13 and 48 as one-text layouts that return to
	 * backScene. Any other menuType returns null.
	 */
	public final PageNavigator createItem(int menuType, int backScene) {
		PageNavigator result = null;
		
		switch (menuType) {
			case 11:
			case 61:
				buildScene(menuType, -2, lookupEntry(4, getTextTable(), 0), -2,
						backScene, getSelectKey(), getBackKey());
				
				if (GameView.supportsVideoCapture()) {
					addBuildEntry(menuType, 0, lookupEntry(34, getTextTable(), 0), null, 13);
				}
				
				if (VideoCapture.isAudioCaptureSupported() || GameView.paused) {
					addBuildEntry(menuType, 1, lookupEntry(35, getTextTable(), 0), null, 48);
				}
				
				addBuildEntry(menuType, 8, lookupEntry(13, getTextTable(), 0), null, 14);
				result = finishBuild();
				break;
			case 13:
				result = createLayout(menuType, -10, lookupEntry(34, getTextTable(), 0), 
						getTextTable(), 0, 46, null, backScene);
				break;
			case 48:
				result = createLayout(menuType, -10, lookupEntry(35, getTextTable(), 0), 
						getTextTable(), 0, 47, null, backScene);
				break;
		}
		
		return result;
	}
	
	/**
	 * Builds a one-entry scene with no left key and Back on the right; the entry text is entry
	 * textId of table at property.
	 */
	public final PageNavigator createLayout(int menuType, int cursor, char[] title, char[][] table, int property, int textId, char[][] params, int backScene) {
		buildScene(menuType, cursor, title, -1, backScene, null, getBackKey());
		addBuildEntry(menuType, 0, lookupEntry(textId, table, property), params, -1);

		return finishBuild();
	}
	
	/**
	 * After this, options is null, so loadPart must run again before building any scene that reads
	 * text with property 1.
	 */
	public final void releaseResources() {
		options = null;
		banner = null;
		
		setBanner(null);
		setImage(null);
		resetScene();
	}
	
	public abstract void setSavedText(final char[] str);
	public abstract Image getBanner();
	public abstract void setBanner(final Image image);
	
	/**
	 * Called each frame with the current scene id. Each block below checks for its own scene.
	 */
	public final void onFrame(final int id) {
		
		// Scene 24 moves on to 25 on a frame where sceneChanged is false.
		if (id == 24 && !sceneChanged) {
			changeScene(25);
		}
		
		if (id == 25) {
			
			// Capture state 4 leads to adjustment scene 26, after resetting the canvas size and
			// centring the offset. State 5 leads to scene 32. Both set the state back to 1 and end
			// the suspension. Any other state yields and waits.
			if (CaptureScreen.state == 4) {
				stopCapture();
				resetCanvasSize();
				centerOffset();
				GameScreen.suspended = false;
				CaptureScreen.state = 1;
				changeScene(26);
			} else if (CaptureScreen.state == 5) {
				stopCapture();
				GameScreen.suspended = false;
				CaptureScreen.state = 1;					
				changeScene(32);
			} else {
				Thread.yield();
			}
			
		}
		
		// Key 11 switches between scenes 26 and 27.
		if (id == 26) {
			if (isKeyDown(11)) {
				changeScene(27);
			}
		} else if (id == 27) {
			if (isKeyDown(11)) {
				changeScene(26);
			}
		}
		
		// Playback starts only on the frame where the scene has just changed, so it runs once per
		// entry into scene 34.
		if (id == 34 && sceneChanged) {
			repaint();
			
			if (playResource(soundPaths[soundIndex], this)) {
				// The end time is the current time plus the clip length. A start at t with a 3000
				// ms clip gives t+3000, which scene 37 checks.
				playbackEnd = System.currentTimeMillis() + getDuration(soundIndex);
			} else {
				changeScene(47);
			}
		}
		
		// In scene 41, key 5 plays the recording in scene 35. If playback fails, the page goes to
		// error scene 46.
		if (id == 41 && isKeyDown(5)) {
			changeScene(35);
			repaint();
			
			if (playRecording(this)) {
				playbackEnd = System.currentTimeMillis() + getDuration(soundIndex);
			} else {
				changeScene(46);
			}
		}
		
		// Once the current time passes playbackEnd, advance leaves scene 37.
		if (id == 37) {
			if (System.currentTimeMillis() > playbackEnd) {
				advance();
			}
		}
	}
	
	/**
	 * The next scene is chosen from stopRecording before the player is released; release runs on both
	 * paths.
	 */
	public final void advance() {
		if (stopRecording()) {
			changeScene(41);
		} else {
			changeScene(43);
		}
		
		release();
	}
	
	public final void onItemChosen(final PageNavigator page, final int id) {
		// The index of the highlighted entry. Which entry each value means depends on the scene.
		final int item = page.getCurrentEntry();
		
		switch (id) {
		case 1:
			handleAction(id, getYesKey());
			return;
		case 3:
			changeScene(5);
			return;
		case 5:
			return;
		case 6:
			
			// Entry 0 opens the language list only when more than one language exists.
			if (TextBank.hasMultipleLangs() && item == 0) {
				changeScene(16);
				return;
			}
			
			if (item == 1) {
				
				setEnabled(!enabled);
				saveSettings(-1);
				
				if (enabled) {
					play(5, 0);
				}
				
				// changeScene(6) rebuilds the page, so the page number is saved first and restored
				// afterwards, which keeps the list where it was.
				final int p = scene.getPage();
				
				changeScene(6);
				scene.setPage(p);
			}
			
			break;
		case 15:
			// The first entry, Yes, passes true to exitApp.
			exitApp(item == 0);
			return;
		case 16:
			
			if (TextBank.hasMultipleLangs()) {
				langIndex = item;
				setMode(9);
				saveSettings(-1);
			}
			
			return;
		case 19:
			returnToMenu();
			return;
		case 23:
			changeScene(24);
			return;
		case 25:
			
			if (CaptureScreen.state == 2) {
				resetCapture();
			}
			
			return;
		case 20:
			changeScene(23);
			return;
		case 21:
			soundIndex = item;
			changeScene(33);
			return;
		case 0:
			
			// With only one language, the break leaves the selection unhandled.
			if (TextBank.hasMultipleLangs()) {
				langIndex = item;
				saveSettings(-1);
				setMode(10);
				return;
			}
			
			break;
		}
	}
	
	/**
	 * Only scene 3 has a timeout action, which is to go to the main menu.
	 */
	public final void onSceneTimeout(final int id) {
		switch (id) {
		case 3:
			changeScene(5);
			break;
		}
	}
	
	public final void onSceneIdle(final int id) {
		
		if (id == 3) {
			optionEnabled = !optionEnabled;
			buildMenu(id, -1);
		} else if (id == 1) {
			// Starting from 10, the first ten ticks rebuild the page with 9 down to 0. The
			// eleventh tick drops the count to -1 and saves, going to scene 19 if the save fails.
			if (--countdown < 0) {
				if (!saveSettings(-1)) {
					changeScene(19);
				} else {
					returnToMenu();
				}
			} else {
				buildMenu(id, -1);
			}
		}
	}
	
	/**
	 * Handles soft-key events for the current scene id. Events are compared by reference against
	 * the key objects that buildMenu passed to buildScene.
	 */
	public final void handleAction(final int id, final Object event) {
		
		switch (id) {
		
		case 1:
			
			// The Yes key (getYesKey) turns sound on and the No key (getNoKey) turns it off; any other event
			// leaves it, and settings are saved in every case.
			if (event == getYesKey()) {
				setEnabled(true);
			} else if (event == getNoKey()) {
				setEnabled(false);
			}
			
			if (!saveSettings(-1)) {
				changeScene(19);
			} else {
				returnToMenu();
			}
			return;
			
		case 17:
			
			if (event == getYesKey()) {
				changeScene(18);
			} else if (event == getDownMarker()) {
				changeScene(5);
			}
			return;
			
		case 18: /* text entry	*/
			
			if (event == getOkKey() || event == getSelectKey()) {
				
				// Ok on empty text is ignored, so setSavedText never receives an empty array.
				if (text.length <= 0) return;
				
				setSavedText(text);
				setMode(8);
				return;
			} else if (event == getDeleteKey()) {
				deleteChar();
				return;
			} else if (event == getBackKey()) {
				changeScene(5);
				return;
			}
			
			return;
			
		case 22: /* warning dialog	*/
		
			if (event == getYesKey()) {
				clearData();
				changeScene(5);
			}
			
			return;
			
		case 30:
		
			if (event == getYesKey()) {
				// After a successful save the images are reloaded so the new frame appears, then
				// the main menu opens. A failed save goes to error scene 31.
				if (saveCurrentFrame()) {
					loadImages();
					changeScene(5);
					return;
				}
				
				changeScene(31);
			}
			
			return;
			
		case 34:
			release();
			changeScene(33);
			return;
			
		case 35:
			release();
			changeScene(41);
			return;
			
		case 36:
			
			// If recording starts, scene 37 ends at playbackEnd, which is set from durations. If
			// it fails, the player is released and the page goes to error scene 43.
			if (startRecording(soundPaths[soundIndex])) {
				changeScene(37);
				repaint();
				playbackEnd = System.currentTimeMillis() + durations[soundIndex];
			} else {
				release();
				changeScene(43);
			}
			
			return;
			
		case 37: /* checking duration */
			advance();
			return;
			
		case 38:
			loadSound(soundIndex);
			changeScene(33);
			return;
			
		case 39:
			
			saveRecording();
			// Marks this slot as holding a saved recording. Scene 42 checks this flag later.
			soundLoaded[soundIndex] = true;
			
			changeScene(21);
			return;
		case 42:
			
			// A slot that already holds a recording goes to confirmation scene 39 first. Otherwise
			// the recording is saved straight away.
			if (soundLoaded[soundIndex]) {
				changeScene(39);
				return;
			}
			
			saveRecording();
			soundLoaded[soundIndex] = true;
			
			changeScene(21);
			return;
		case 44:
			advance();
			return;
		}
	}
	
	/**
	 * Rebuilds the current scene so the text entry page shows the changed text.
	 */
	public final void onTextChanged() {
		changeScene(sceneId);
	}
	
	public final void returnToMenu() {
		setMode(5);
		changeScene(5);
	}

}
