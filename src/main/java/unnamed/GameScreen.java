/*
 * Runs the game canvas through numbered modes kept on a small stack, and shows a loading screen
 * while resources load. setMode, pushMode and popMode all report to onModeChange, which posts
 * resource ids to a ring-buffer queue or opens the scene that fits the previous mode. updateFrame
 * drains that queue in time-boxed slices and moves to the next mode once getProgress reports that
 * loading has settled; drawContent, loadScene and the input callbacks branch on the same current
 * mode. Settings and a saved text are written and read as data-stream records whose field order
 * must match on both sides, and wrapText fills in $n placeholders and breaks text into lines for
 * the bitmap font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mode, loading and key logic for the game canvas.
 */
public abstract class GameScreen extends MenuScreen3 {
  /**
   * While true, drawContent returns before painting anything; onPause clears it when it leaves
   * capture scene 25.
   */
  public static boolean suspended = false;

  /**
   * While true, updateFrame leaves the queue alone and zeroes eventsPosted instead, so getProgress
   * reports -4096.
   */
  private boolean eventsBlocked = false;
  /**
   * Ring buffer of resource ids: eventHead indexes the next id and eventCount counts pending ids;
   * the array is set to null once drained and rebuilt by enqueueEvent.
   */
  private int[] eventQueue;
  private int eventHead;
  private int eventCount;
  /**
   * Ids posted since the queue was last empty; it is the denominator in getProgress, and zero
   * makes getProgress return -4096.
   */
  private int eventsPosted;
  /**
   * When non-zero, getProgress scales its fraction into the range from carryOver up to full;
   * hasCarry, which every enqueueEvent clears, makes it return carryOver unchanged.
   */
  private int carryOver;
  private boolean hasCarry;

  /**
   * modeStack[modeDepth] is the current mode; with 10 slots, a tenth push past the base slot
   * throws ArrayIndexOutOfBoundsException.
   */
  private int[] modeStack = new int[10];
  private int modeDepth = 0;

  /**
   * Text table filled by resource id 0 and read through lookupEntry; loadTexts and id 9 depend on
   * it being loaded first.
   */
  public char[][] strings;
  public BitmapFont font;
  public Image playLogo;
  public Image titleImage;
  public Object okLabel;
  public Object backLabel;
  public Object selectLabel;
  public Object yesLabel;
  public Object noLabel;
  public Object deleteLabel;
  public Object cancelLabel;
  public char[] upMarker;
  public char[] downMarker;
  public char[] savedText;
  /**
   * Milliseconds spent in mode 2; updateFrame leaves that mode once it passes 2000.
   */
  private int idleTime;
  /**
   * Scene that was showing when onPause pushed the mode 11 overlay.
   */
  private int pausedScene;
  public Image splashImage;
  /**
   * Pairs of resource path and MIME type; pair index i/2 is the sound slot, and a pair with an
   * empty path is skipped by loadSounds.
   */
  private static String[] soundSpecs = { "", "audio/midi", "/bark.wav", "audio/x-wav", "/whistle.wav", "audio/x-wav", "/hifi.mid", "audio/midi", "/negEvent.mid", "audio/midi", "/posEvent.mid", "audio/midi", "/drink.wav", "audio/x-wav", "/eat.wav", "audio/x-wav", "/squeak.wav", "audio/x-wav" };
  public Image backgroundImage;
  public boolean warned = false;
  /**
   * Set by setMode and compared against the clock for the 2 s wait in modes 1, 3 and 9 and the 10
   * s wait in mode 8.
   */
  public long lastEventTime;

  static {
    String[] labels = { "Switch to Portrait", "Passe en mode portrait", "Passa a display verticale", "Ins Hochformat wechseln", "Cambiar a vertical" };
  }

  /**
   * Reads the single modified-UTF-8 string that writeText stores.
   */
  public final void readText(DataInputStream dis) throws IOException {
    savedText = dis.readUTF().toCharArray();
  }

  /**
   * Reads back in writeState order: enabled flag, language index, then one flag per soundLoaded
   * slot, so the slot count must match the one that was written.
   */
  public final void readState(DataInputStream dis) throws IOException {
    setEnabled(dis.readBoolean());
    langIndex = dis.readInt();
    for (int i = 0; i < soundLoaded.length; i++) {
      soundLoaded[i] = dis.readBoolean();
    }
  }

  /**
   * Throws before writing anything when AppMain.engine is null, so the caller sees the record
   * fail.
   */
  public final void writeText(DataOutputStream dos) throws IOException {
    if (AppMain.engine == null) {
      throw new IOException();
    }
    dos.writeUTF(new String(savedText));
  }

  public final void writeState(DataOutputStream dos) throws IOException {
    dos.writeBoolean(enabled);
    dos.writeInt(langIndex);
    for (int i = 0; i < soundLoaded.length; i++) {
      dos.writeBoolean(soundLoaded[i]);
    }
  }

  /**
   * Each call first loads queued ids, then runs the step for the current mode.
   */
  public final void updateFrame(int dt) {
    int state;
    if (!eventsBlocked && eventCount > 0) {
      // Process queued load events for up to 100 ms per tick
      int limitTime = 100;
      long startTime = System.currentTimeMillis();
      // The do-while loads at least one id per tick even if the clock check would fail, then keeps
      // going while less than 100 ms have passed.
      do {
        boolean success = loadResource(eventQueue[eventHead]);
        if (!success) {
          // A failed load stops the game with the id in the message rather than skipping it.
          throw new IllegalArgumentException(new StringBuffer().append("Unable to load event id = ").append(eventQueue[eventHead]).toString());
        }
        eventHead = (eventHead + 1) % eventQueue.length;
        eventCount -= 1;
        // eventsPosted is kept here, so getProgress reports full for the rest of this tick; on the
        // next tick the else branch zeroes it and the -4096 checks below pass.
        if (eventCount <= 0) {
          eventCount = 0;
          eventQueue = null;
          break;
        }
      } while (System.currentTimeMillis() - startTime < limitTime);
    } else {
      eventsPosted = 0;
    }

    // In cases 3 and 9, state is not 1, so the clock test is always satisfied and only loading
    // matters; case 1 also waits more than 2000 ms after setMode.
    switch (state = getMode()) {
      case 0:
        // The null check makes the first tick in mode 0 the only one that loads the logo and posts
        // the font (10), settings (8) and strings (0).
        if (playLogo == null) {
          playLogo = ResourceLoader.loadImage("/iplay.png");
          enqueueEvent(10);
          enqueueEvent(8);
          enqueueEvent(0);
        }
        if (getProgress() == -4096) {
          setMode(1);
        }
        break;
      case 1:
        if (getProgress() == -4096 && (state == 1 && System.currentTimeMillis() - lastEventTime > 2000L || state != 1)) {
          setMode(5);
        }
        break;
      case 3:
        if (getProgress() == -4096 && (state == 1 && System.currentTimeMillis() - lastEventTime > 2000L || state != 1)) {
          setMode(5);
        }
        break;
      case 2:
        idleTime += dt;
        optionEnabled = true;
        if (getProgress() == -4096 && (idleTime > 2000 || isKeyDown(14))) {
          setMode(5);
        }
        break;
      case 4:
        if (getProgress() == -4096) {
          setMode(6);
        }
        break;
      case 9:
        if (getProgress() == -4096 && (state == 1 && System.currentTimeMillis() - lastEventTime > 2000L || state != 1)) {
          setMode(5);
        }
        break;
      case 10:
        if (getProgress() == -4096) {
          setMode(5);
        }
        break;
      case 5:
        updateScene(dt);
        break;
      case 6:
        updateScene(dt);
        break;
      case 7:
        updateScene(dt);
        break;
      case 8:
        if (getProgress() == -4096) {
          // Only sets warned, once 10 s have passed since the mode was set or key 5 is held, after
          // loading has settled; the mode itself does not change here.
          boolean timedOut = System.currentTimeMillis() - lastEventTime > 10000L;
          boolean squashKey = isKeyDown(5);
          if (warned || timedOut || squashKey) {
            warned = true;
          }
        }
        break;
      case 11:
        updateScene(dt);
    }
  }

  /**
   * Scene modes paint the scene; loading modes fall through to the background, label and bar code
   * below, and mode 0 draws nothing.
   */
  public final void drawContent(Graphics g) {
    if (suspended) {
      return;
    }
    int mode = getMode();
    switch (mode) {
      case 0:
        return;
      case 1:
      case 2:
      case 3:
      case 4:
      case 10:
      case 8:
      case 9:
        break;
      case 5:
      case 6:
      case 7:
      case 11:
        paintScene(g);
        return;
      default:
        return;
    }

    // Mode 1 shows the logo centred on white, and mode 8 shows the splash top-centred over a solid
    // fill when it is smaller than the screen; mode 2 adds no backdrop.
    if (mode == 2 || mode == 1  || mode == 8) {
      if (mode == 1) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (playLogo != null) {
          g.drawImage(playLogo, screenWidth / 2 - playLogo.getWidth() / 2, screenHeight / 2 - playLogo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
      } else if (mode == 8) {
        if (splashImage != null) {
          if (splashImage.getWidth() < screenWidth || splashImage.getHeight() < screenHeight) {
            g.setColor(10601627);
            g.fillRect(0, 0, screenWidth, screenHeight);
          }
          g.drawImage(splashImage, screenWidth / 2 - splashImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setColor(7967429);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
      }
    } else if (backgroundImage != null) {
      int imgW = backgroundImage.getWidth();
      int imgH = backgroundImage.getHeight();
      // Tiles run from -1 to cols inclusive so that bgOffsetX/Y shifts leave no gap; for a
      // 240-wide screen and 64-wide tile, cols is 3 and tiles cover x from -64 to 256 before the
      // offset.
      int cols = screenWidth / imgW;
      int rows = screenHeight / imgH;
      for (int col = -1; col <= cols; col++) {
        for (int row = -1; row <= rows; row++) {
          g.drawImage(backgroundImage, col * imgW + bgOffsetX, row * imgH + bgOffsetY, Graphics.TOP | Graphics.LEFT);
        }
      }
    } else {
      g.setColor(7967429);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }

    int progress = getProgress();
    // Percentages are taken through ×1000/100 then ×pct/1000; on a 320-high screen logoBottom is
    // 3200×85/1000 = 272 and logoTop is 32.
    int logoBottom = (screenHeight * 1000 / 100) * 85 / 1000;
    int logoTop = (screenHeight * 1000 / 100) * 10 / 1000;
    // Once loading has settled nothing more is drawn, except that mode 8 with a logo loaded draws
    // wrapped entry 2 at the top and returns even while loading.
    if (progress == -4096 || (mode == 8 && playLogo != null)) {
      if (mode == 8) {
        char[][] lines = wrapText(font, lookupEntry(2, strings, 0), screenWidth, null);
        drawLines(g, font, lines, 0, logoTop, screenWidth, 0, 10, true);
      }
      return;
    }

    boolean useProgressBar = true;
    int logoY;
    // Modes 8 and 3 centre the label vertically with no bar; the other modes place it above the
    // bar at 85% height.
    if (mode == 8) {
      logoY = screenHeight / 2 + font.lineHeight / 2;
      useProgressBar = false;
    } else if (mode == 3) {
      logoY = screenHeight / 2 + font.lineHeight / 2;
      useProgressBar = false;
    } else {
      logoY = logoBottom;
    }

    // Mode 1 shows the bar with no label over the logo.
    if (mode != 1) {
      char[] loadingText = lookupEntry(22, strings, 0);
      g.setColor(0);
      font.drawText(g, loadingText, 0, loadingText.length, screenWidth / 2 - font.measure(loadingText, 0, loadingText.length) / 2, logoY - font.lineHeight, Graphics.TOP | Graphics.LEFT);
    }

    if (useProgressBar) {
      // Bar at 15% from the left, 70% wide and 4% high; on 240×320 that is x 36, width 168, height
      // 12, with an inner area of 165×9 inset by 2 pixels.
      int barLeft = (screenWidth * 1000 / 100) * 15 / 1000;
      int barW = (screenWidth * 1000 / 100) * 70 / 1000;
      int barH = (screenHeight * 1000 / 100) * 4 / 1000;
      int barTop = logoY + 1;
      int vBorder = 2;
      int hBorder = 2;
      int innerW = barW - hBorder - 1;
      int innerH = barH - vBorder - 1;
      g.setColor(0);
      g.drawRect(barLeft, barTop, barW, barH);
      g.setColor(11206665);
      // Scales innerW by the 20.12 progress fraction, so the fill grows from zero to innerW as
      // loading completes.
      int fillW = FixedMath.multiply(innerW << 12, progress) >> 12;
      g.fillRect(barLeft + hBorder, barTop + vBorder, fillW, innerH);
    }
  }

  /**
   * Mode 8 ignores pauses. Mode 2, and mode 5 on scenes 1, 3 or 4, push the mode 11 overlay; other
   * mode 5 scenes count pause steps and may switch scene.
   */
  public final void onPause() {
    int state;
    if ((state = getMode()) == 8) {
      return;
    }
    if (state != 2 && (state != 5 || sceneId != 4 && sceneId != 3 && sceneId != 1)) {
      if (state == 5) {
        stepCount += 1;
        switch (sceneId) {
          case 34:
            release();
            changeScene(33);
            break;
          case 35:
            release();
            changeScene(41);
          case 36:
          case 38:
          case 39:
          case 40:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
          case 47:
          case 48:
          case 49:
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
          case 57:
          default:
            break;
          case 37:
            // Scene 37 leaves for 36 only from the second counted pause step onward, since
            // stepCount must pass 1.
            if (stepCount > 1) {
              release();
              changeScene(36);
            }
            break;
          case 25:
            // Capture scene 25 stops capturing and resumes drawing only while CaptureScreen.state
            // is 2 and after more than one pause step.
            if (CaptureScreen.state == 2) {
              if (stepCount > 1) {
                stopCapture();
                suspended = false;
                changeScene(20);
              }
            }
        }
      }
    } else {
      // pausedScene is read back when mode 11 is popped and mode 5 is re-entered.
      pausedScene = sceneId;
      pushMode(11);
    }
  }

  public final int getFrameInterval() {
    return 50;
  }

  /**
   * Walks the table two entries at a time; for example, i = 2 loads "/bark.wav" into slot 1. Slots
   * that already hold a sound are skipped, so a second call only fills the missing ones.
   */
  public final void loadSounds() {
    for (int i = 0; i < soundSpecs.length; i += 2) {
      if (!soundSpecs[i].equals("") && !hasSound(i / 2)) {
        loadSound(soundSpecs[i], soundSpecs[i + 1], i / 2);
      }
    }
  }

  public final void setMode(int newMode) {
    // Replaces the top mode without changing depth and restarts the lastEventTime clock used by
    // the 2 s and 10 s waits in update. pushMode does not restart it.
    int oldMode = modeStack[modeDepth];
    modeStack[modeDepth] = newMode;
    lastEventTime = System.currentTimeMillis();
    onModeChange(oldMode, newMode);
  }

  /**
   * Keeps the previous mode in the slot below for popMode to return to.
   */
  public final void pushMode(int newMode) {
    int oldMode = modeStack[modeDepth];
    modeDepth++;
    modeStack[modeDepth] = newMode;
    onModeChange(oldMode, newMode);
  }

  /**
   * Reports the old top and the newly exposed mode, then returns the latter; popping at depth 0
   * reads index -1 and throws.
   */
  public final int popMode() {
    onModeChange(modeStack[modeDepth], modeStack[--modeDepth]);
    return modeStack[modeDepth];
  }

  /**
   * Reads the current mode without firing onModeChange.
   */
  public final int getMode() {
    return modeStack[modeDepth];
  }

  /**
   * Called on every mode change with the old and new top; it posts the loads the new mode needs,
   * clears soft keys or picks the scene to open.
   */
  public final void onModeChange(int oldMode, int newMode) {
    switch (newMode) {
      case 0:
        return;
      case 1:
        // Mode 1 posts the rest of the startup loads: setup and images, parts, settings, text,
        // labels, sounds, then part 4.
        enqueueEvent(1);
        enqueueEvent(2);
        enqueueEvent(8);
        enqueueEvent(7);
        enqueueEvent(9);
        enqueueEvent(3);
        enqueueEvent(11);
        enqueueEvent(4);
        return;
      case 3:
        // Leaving modes 7 or 8 for 3 or 4 resets the screen first; both then reload part 4 and
        // call stop(0).
        if (oldMode == 7 || oldMode == 8) {
          resetScreen();
        }
        leftCommand = null;
        rightCommand = null;
        enqueueEvent(4);
        stop(0);
        return;
      case 4:
        if (oldMode == 7 || oldMode == 8) {
          resetScreen();
        }
        leftCommand = null;
        rightCommand = null;
        enqueueEvent(4);
        stop(0);
        return;
      case 2:
        leftCommand = null;
        rightCommand = null;
        return;
      case 5:
        // The scene opened on entering mode 5 depends on the mode just left; any previous mode not
        // matched below falls through to case 6 and opens none.
        if (oldMode == 2) {
          playLogo = null;
          changeScene(3);
          return;
        }
        if (oldMode == 6) {
          changeScene(5);
          return;
        }
        // Returning from mode 3 opens the scene held in MenuScreen2.nextScene, then resets that field
        // to 5.
        if (oldMode == 3) {
          changeScene(nextScene);
          nextScene = 5;
          return;
        }
        if (oldMode == 1) {
          // With several languages and no language chosen yet (langIndex -1), startup goes to
          // scene 0 before scene 1.
          if (TextBank.hasMultipleLangs() && langIndex == -1) {
            changeScene(0);
            return;
          }
          changeScene(1);
          return;
        }
        if (oldMode == 9) {
          changeScene(6);
          return;
        }
        if (oldMode == 10) {
          changeScene(1);
          return;
        }
        // Closing the mode 11 overlay restores the scene that onPause saved.
        if (oldMode == 11) {
          changeScene(pausedScene);
          return;
        }
      case 6:
        return;
      case 7:
        if (oldMode == 8) {
          backgroundImage = ResourceLoader.loadImage("/pawMotif.png");
          changeScene(59);
          return;
        }
        return;
      case 8:
        // Entering mode 8 from anything but 7 clears the scene, pops the scroll state, frees
        // resources when coming from mode 5, and posts text block 2.
        if (oldMode != 7) {
          resetScene();
          popScroll();
          if (oldMode == 5) {
            releaseResources();
          }
          enqueueEvent(5);
        }
        leftCommand = null;
        rightCommand = null;
        return;
      case 9:
        // Modes 9 and 10 reload the strings, part 4 and the labels and markers, in that order,
        // since labels read strings.
        enqueueEvent(0);
        enqueueEvent(4);
        enqueueEvent(9);
        return;
      case 10:
        enqueueEvent(0);
        enqueueEvent(4);
        enqueueEvent(9);
        return;
      case 11:
        changeScene(2);
        return;
    }
  }

  /**
   * Posting to an empty queue starts a fresh 10-slot buffer and resets eventsPosted, so progress
   * counts only the current batch.
   */
  public final void enqueueEvent(int code) {
    hasCarry = false;
    if (eventCount == 0) {
      eventQueue = new int[10];
      eventHead = 0;
      eventsPosted = 0;
    }
    int capacity = eventQueue.length;
    // Grow the ring buffer, unrolling it so the head starts at index 0
    if (eventCount == capacity) {
      int tailLen = capacity - eventHead;
      int newCap = capacity + 10;
      int[] expanded = new int[newCap];
      System.arraycopy(eventQueue, eventHead, expanded, 0, tailLen);
      System.arraycopy(eventQueue, 0, expanded, tailLen, eventHead);
      eventQueue = expanded;
      eventHead = 0;
      capacity = newCap;
    }
    int tail = (eventHead + eventCount) % capacity;
    eventQueue[tail] = code;
    eventCount++;
    eventsPosted++;
  }

  // Share of posted load events already done, in 20.12 fixed point; -4096 when nothing was posted
  public final int getProgress() {
    if (eventsPosted == 0) {
      return -4096;
    }
    int done = eventsPosted - eventCount;
    int total = eventsPosted;
    int result = FixedMath.divide(done << 12, total << 12);
    if (carryOver == 0) {
      return result;
    }
    if (hasCarry) {
      return carryOver;
    }
    // Maps the fraction into the range from carryOver to 4096; with carryOver 2048 and a half-done
    // queue (2048), the result is 2048 + 1024 = 3072.
    int scaled = FixedMath.multiply(4096 - carryOver, result);
    return carryOver + scaled;
  }

  /**
   * Requires strings to be loaded; the label fields are later handed out by the get…Key methods.
   */
  public final void loadTexts() {
    okLabel = lookupEntry(8, strings, 0);
    backLabel = lookupEntry(9, strings, 0);
    selectLabel = lookupEntry(31, strings, 0);
    yesLabel = lookupEntry(6, strings, 0);
    noLabel = lookupEntry(7, strings, 0);
    lookupEntry(5, strings, 0);
    lookupEntry(15, strings, 0);
    deleteLabel = lookupEntry(30, strings, 0);
    lookupEntry(24, strings, 0);
    cancelLabel = lookupEntry(25, strings, 0);
  }

  /**
   * Only ids 2 and 4 can report failure, through loadPart; other ids, including unknown ones,
   * return true.
   */
  public final boolean loadResource(int resId) {
    boolean result = true;
    switch (resId) {
      case 0:
        strings = loadTextBlock(0);
        break;
      case 1:
        titleImage = ResourceLoader.loadImage("/title.png");
        splashImage = ResourceLoader.loadImage("/splash.png");
        initScene();
        // A fresh game starts with an empty saved text and enabled set to true.
        savedText = new char[0];
        setEnabled(true);
        break;
      case 2:
        result = loadPart(resId);
        break;
      case 3:
        // Reserves one slot per path/type pair, nine here, before loadSounds fills them.
        init(soundSpecs.length / 2);
        loadSounds();
        break;
      case 4:
        result = loadPart(resId);
        break;
      case 5:
        loadTextBlock(2);
        break;
      case 6:
        break;
      case 7:
        loadText();
        break;
      case 8:
        loadSettings();
        break;
      case 9:
        loadTexts();
        upMarker = lookupEntry(28, strings, 0);
        downMarker = lookupEntry(29, strings, 0);
        break;
      case 10:
        loadLanguages();
        // The glyph string lists characters in the order the font data expects; the cast also
        // stores the same font in DebugOverlay's font field.
        BitmapFont fnt = new BitmapFont("/menufont.png", "/menufont.dat", "0123456789'\",()/\\?\u00BF.:!\u00A1+-#%$@\u00A9\u00BAABCDEFGHIJKLMNOPQRSTUVWXYZ\u00DF\u00C2\u00CA\u00CE\u00D4\u00DB\u00C1\u00C9\u00CD\u00D3\u00DA\u00C0\u00C8\u00CC\u00D2\u00D9\u00C4\u00CB\u00CF\u00D6\u00DC\u00D1\u00C7\u00E7abcdefghijklmnopqrstuvwxyz\u00E2\u00EA\u00EE\u00F4\u00FB\u00E1\u00E9\u00ED\u00F3\u00FA\u00E0\u00E8\u00EC\u00F2\u00F9\u00E4\u00EB\u00EF\u00F6\u00FC\u00F1_;\u00AB\u00BB\u201E\u00AE\u2019\u201D\u00A3&\u20AC\u201C\u2191\u2193", 1);
        ((DebugOverlay)this).font = fnt;
        font = fnt;
        return result;
      default:
    }
    return result;
  }

  /**
   * The cursor is read before building so layoutMenu can put it back on the new menu; mode 2
   * builds nothing and passes a null menu.
   */
  public final PageNavigator loadScene(int target, int previous) {
    int mode = getMode();
    PageNavigator menu = null;
    int previousCursor = scene.getCursor();
    switch (mode) {
      case 11:
        // The pause overlay is a one-entry menu titled by entry 16.
        buildScene(2, -3, lookupEntry(16, strings, 0), -3, -3, null, null);
        addBuildEntry(2, 0, lookupEntry(2, strings, 0), null, -1);
        menu = finishBuild();
        break;
      case 2:
        break;
      case 1:
      case 3:
      case 4:
      case 5:
        menu = buildMenu(target, previous);
        break;
      case 6:
        menu = buildMenu(target, previous);
        break;
      case 7:
        menu = createMenu(target);
        break;
      case 8:
        menu = createMenu(target);
    }
    layoutMenu(menu, previousCursor);
    return menu;
  }

  /**
   * A choice in mode 11 pops the overlay; popMode then runs onModeChange, which restores
   * pausedScene when mode 5 comes back.
   */
  public final void onEnterScene(PageNavigator page, int id) {
    int mode;
    if ((mode = getMode()) == 5 || mode == 6) {
      onItemChosen(page, id);
    }
    if (mode == 7) {
      handleAction(page, id);
    }
    if (mode == 11) {
      popMode();
    }
  }

  public final void onTimeout(int id) {
    int mode;
    if ((mode = getMode()) == 5 || mode == 6) {
      onSceneTimeout(id);
    }
  }

  public final void onIdle(int id) {
    int mode;
    if ((mode = getMode()) == 5 || mode == 6) {
      onSceneIdle(id);
    }
  }

  public final void onTransition(PageNavigator page, int id, Object target) {
    int mode;
    if ((mode = getMode()) == 5 || mode == 6) {
      handleAction(id, target);
    }
    if (mode == 7) {
      handleCommand(id, target);
    }
  }

  /**
   * Returns -1 unless the key is one of 14–18 and mapping is allowed. When AppMain.mode is 5, only
   * mode 7 maps keys, and mode 5 scenes 18, 53 and 55 get no mapping.
   */
  public final int mapKey(int key) {
    int mode = getMode();
    int mapped = -1;
    if ((AppMain.mode != 5 || mode == 7)
        && (mode == 5 && sceneId != 53 && sceneId != 55 && sceneId != 18 || mode != 5)) {
      switch (key) {
        case 14:
          mapped = 5;
          break;
        case 15:
          mapped = 2;
          break;
        case 16:
          mapped = 8;
          break;
        case 17:
          mapped = 4;
          break;
        case 18:
          mapped = 6;
      }
    }
    return mapped;
  }

  /**
   * Draws white labels on the bottom text line: the left one at x 1, the right one ending 1 pixel
   * from the right edge; a null side is skipped.
   */
  public final void drawSoftKeys(Graphics g, char[] left, char[] right) {
    int h = font.lineHeight;
    int y = screenHeight - h;
    g.setColor(16777215);
    if (left != null) {
      font.drawText(g, left, 0, left.length, 1, y, Graphics.TOP | Graphics.LEFT);
    }
    if (right != null) {
      int x = screenWidth - font.measure(right, 0, right.length) - 1;
      font.drawText(g, right, 0, right.length, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final int getHeaderHeight() {
    return 0;
  }

  public final String getAppVersion() {
    // getAppProperty returns null when the descriptor has no such attribute, so a placeholder is
    // returned instead.
    String version = AppHolder.getInstance().getAppProperty("MIDlet-Version");
    if (version == null) {
      version = "?.?.?";
    }
    return version;
  }

  public final String getAppVendor() {
    String vendor = AppHolder.getInstance().getAppProperty("MIDlet-Vendor");
    if (vendor == null) {
      vendor = "??";
    }
    return vendor;
  }

  public final String getAppName() {
    String name = AppHolder.getInstance().getAppProperty("MIDlet-Name");
    if (name == null) {
      name = "??";
    }
    return name;
  }

  public final char[][] getTextTable() {
    return strings;
  }

  public final BitmapFont getFont() {
    return font;
  }

  public final Object getBackKey() {
    return backLabel;
  }

  public final Object getNoKey() {
    return noLabel;
  }

  public final Object getOkKey() {
    return okLabel;
  }

  public final Object getSelectKey() {
    return selectLabel;
  }

  public final Object getYesKey() {
    return yesLabel;
  }

  public final void setSavedText(char[] text) {
    savedText = text;
  }

  public final Object getDeleteKey() {
    return deleteLabel;
  }

  public final Object getCancelKey() {
    return cancelLabel;
  }

  public final Image getLogo() {
    return splashImage;
  }

  public final Image getBanner() {
    return titleImage;
  }

  public final void setBanner(Image img) {
    titleImage = img;
  }

  public final char[] getDownMarker() {
    return downMarker;
  }

  public final char[] getUpMarker() {
    return upMarker;
  }

  public final Image getBackground() {
    return backgroundImage;
  }

  public final void setImage(Image img) {
    backgroundImage = img;
  }

  // Replaces $n placeholders with params[n], then breaks the text into lines no wider than width
  public static char[][] wrapText(BitmapFont font, char[] text, int width, char[][] params) {
    // For example, "Hi $0!" with params {"Bo"} becomes "Hi Bo!"; with null or empty params the
    // text is used unchanged.
    if (params != null && params.length > 0) {
      int len = text.length;
      boolean readParam = false;
      StringBuffer resolved = new StringBuffer();
      int start = 0;
      for (int i = 0; i < len; i++) {
        char c = text[i];
        // A '$' arms a placeholder. A following digit below params.length replaces the character
        // before it and the digit with params[n]. Digits out of range stay as text, so at most 10
        // params are usable. Any other character disarms it.
        if (c == 36) {
          readParam = true;
        } else if (readParam && c >= 48 && c <= 57 && c - 48 < params.length) {
          // stretchStart is the index of the '$', so the copy stops just before it.
          int stretchStart = i - 1;
          resolved.append(text, start, stretchStart - start);
          char[] p = params[c - 48];
          resolved.append(p, 0, p.length);
          start = i + 1;
          readParam = false;
        } else {
          readParam = false;
        }
      }

      // Copies the tail after the last placeholder, or the whole text if none matched.
      resolved.append(text, start, len - start);
      char[] temp = new char[resolved.length()];
      resolved.getChars(0, temp.length, temp, 0);
      text = temp;
    }

    int totalLen = text.length;
    Vector lines = new Vector(10);
    // Empty text still yields one empty line.
    if (text.length == 0) {
      lines.addElement(text);
    } else {
      StringBuffer line = new StringBuffer();
      int lineStart = 0;
      int lastBreak = -1;
      for (int i = 0; i < totalLen; i++) {
        char c = text[i];
        // A newline ends the line and is not copied into it.
        boolean shouldEmit = c == 10;
        if (!shouldEmit) {
          line.append(c);
        }
        // Width is checked only at a space, a newline or the last character, measuring the source
        // text from lineStart.
        if (c == 32 || i == totalLen - 1 || c == 10) {
          int lineWidth = font.measure(text, lineStart, i + 1 - lineStart);
          if (lineWidth > width) {
            // Cuts the line back to the last space that fitted and rewinds i to it; for "aaa bbb"
            // too wide, the line becomes "aaa" and the next starts at "bbb".
            if (lastBreak != -1) {
              line.delete(lastBreak - lineStart, i - lineStart + 1);
              i = lastBreak;
            } else if (c == 32) {
              // A single word wider than the line ends at this space and is emitted overlong,
              // without its trailing space.
              line.deleteCharAt(line.length() - 1);
            } else {
              // No space to break at: break at a soft hyphen or where the width runs out
              for (int j = 0; j < i - lineStart; j++) {
                char lc = line.charAt(j);
                if (lc == 173) {
                  // A soft hyphen becomes a visible '-' and the rest of the line moves to the next
                  // one.
                  line.setCharAt(j, '-');
                  line.delete(j + 1, i - lineStart + 1);
                  i = lineStart + j;
                } else {
                  int w = font.measure(text, lineStart, j + 1);
                  if (w >= width) {
                    line.delete(j, i - lineStart + 1);
                    i = lineStart + j - 1;
                  }
                }
              }
            }
            shouldEmit = true;
          } else if (i == totalLen - 1 || c == 10) {
            shouldEmit = true;
          } else {
            lastBreak = i;
          }
        }

        if (shouldEmit) {
          char[] lineChars = new char[line.length()];
          line.getChars(0, lineChars.length, lineChars, 0);
          line = new StringBuffer();
          lines.addElement(lineChars);
          lastBreak = -1;
          // The next line starts after the character that ended this one, which after a rewind is
          // the space at lastBreak.
          lineStart = i + 1;
        }
      }
    }

    char[][] result = new char[lines.size()][];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = (char[])lines.elementAt(i);
    }

    return result;
  }
}
