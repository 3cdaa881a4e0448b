/*
 * Runs the game's top level from shared static state. updateGame and paintGame act each frame on
 * currentScreen. Screens ask for a change through setScreen, which only stores nextScreen; the end
 * of updateGame applies it and sets the soft-key labels. Screen 3 starts a startup sequence that
 * screen 18 steps through one frame at a time, creating the world first and later resetting and
 * loading progress. Save and load write and read one fixed-order record of these statics and of
 * fields on dog, world and other classes. The class also drives the game clock, loads the model
 * resource, draws bitmap-font text and keeps a paged dialog box.
 */
package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DogGame
    extends TextFactory
    implements RegionDrawer
{
    /**
     * Lets checkScore skip recording on its first call only. checkScore clears it, and nothing
     * here sets it again.
     */
    private boolean firstCheck = true;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    /**
     * Set by startup step 6. While it is set, a later run of startup that reaches step 12 jumps
     * straight to step 4.
     */
    public static boolean restoring = false;
    /**
     * loadModel checks this between sections. When it is set, loading stops, closes the stream and
     * reports false.
     */
    public static boolean loadAborted = false;
    /**
     * Counts down from 12 to 0 while screen 18 calls advanceStartup once per frame. It ends at -1.
     */
    private static int startupStep;
    public static GameScene world = null;
    /**
     * When set, load discards a saved started game: gameStarted stays false and this flag is
     * cleared.
     */
    public static boolean dropSavedGame = false;
    public static boolean gameStarted = false;
    /**
     * Saved as ten chars padded with zero chars, so only the first ten characters survive a save
     * and load.
     */
    public static char[] dogName = {'R', 'e', 'x'};
    public static char[] ownerName = { 'P', 'l', 'a', 'y', 'e', 'r' };
    /**
     * Game start in milliseconds, set by initClock. buildCode and getDaysPlayed divide it into
     * whole days of 86,400,000 ms.
     */
    public static long startTime = 0L;
    public static int score = 0;
    public static int bestScore = 0;
    public static int timeLimit = 60;
    /**
     * Real-time stamp. onShow sets it, load overwrites it with the time the save was written, and
     * resumeTime measures the time away from it.
     */
    public static long lastRealTime = 0L;

    /**
     * Registers one command per cheat code, "#" followed by the number, which onCodeEntered
     * matches.
     */
    public DogGame() {
        // instance must be set before any static helper uses it. The loop registers one command
        // per array entry, so a code listed twice is registered twice.
        instance = this;
        for (int i = 0; i < cheatCodes.length; i++) {
            addCode("#" + cheatCodes[i]);
        }
    }

    public final void onShow() {
        // load later replaces this stamp with the one stored in the save.
        lastRealTime = System.currentTimeMillis();
    }

    /**
     * Set by the constructor. Static helpers such as setCommands and textFor reach instance fields
     * through it, so a DogGame must exist before they are called.
     */
    public static TextFactory instance;
    /**
     * Saved and loaded. resumeTime reads it to choose awayState and the decay path, and it is
     * always true when resumeTime returns.
     */
    public static boolean liveWhileAway;
    /**
     * Set only by resumeTime, to 0, 1 or 2 as described there.
     */
    public byte awayState;

    /**
     * Copies the screen size into statics, starts the startup screen (3) with no change pending
     * (19), and creates the dog. The world is created later by the startup steps.
     */
    public final void initGame() {
        // Static copies of the inherited screen size, so static code such as fillScreen and the
        // text centering can read it.
        screenWidth = super.screenWidth;
        screenHeight = super.screenHeight;
        halfWidth = super.screenWidth / 2;
        System.currentTimeMillis();
        currentScreen = 3;
        nextScreen = 19;
        System.gc();
        loadFonts();
        dog = new GameScreen2();
    }

    /**
     * 19 means no change is pending. setScreen stores a request in nextScreen, and updateGame
     * applies it only after the whole frame's update has run.
     */
    public static int currentScreen = 19;
    public static int nextScreen = 19;

    /**
     * Only records the request. The last call in a frame wins, and passing 19 cancels a pending
     * change.
     */
    public static void setScreen(int screenIndex) {
        nextScreen = screenIndex;
    }

    /**
     * Runs at most once per frame, from the end of updateGame.
     */
    private static void applyNextScreen() {
        currentScreen = nextScreen;
        // Screens not listed keep whatever soft-key labels they had. Screen 18 removes both
        // labels, and screens 9 and 21 show the same pair.
        switch (currentScreen) {
            case 5:
                setCommands(12, -1);
                break;
            case 9:
                setCommands(62, 30);
                break;
            case 18:
                setCommands(-1, -1);
                break;
            case 21:
                setCommands(62, 30);
                break;
            case 27:
                setCommands(171, -1);
                break;
        }
        // Resets the request, so the same switch is not applied again on the next frame.
        setScreen(19);
    }

    public static GameScreen2 dog = null;
    /**
     * Model arrays filled by loadModel. vertexData holds ten rows per model, so attribute k of
     * model m for vertex v is vertexData[m * 10 + k][v].
     */
    public static int[][] vertexData = null;
    public static int[] drawOrder = null;
    public static int[] colorSets = null;
    public static byte[] keyPoses = null;
    public static byte[] animData = null;
    public static int[] animOffsets = null;
    public static short[] vertexFlags = null;
    public static int[] animTypes = null;
    public static byte[] sequenceTable = null;
    public static int colorSetCount = 0;
    public static int drawOrderCount = 0;
    public static int vertexCount = 0;
    public static int typeCount = 0;
    public static int modelCount = 0;
    public static int animCount = 0;
    public static int outlineWidth = 0;
    /**
     * Clock fields advanced by updateClock. gameTime runs timeScale times faster than real time,
     * while realElapsed and timerClock add the real step.
     */
    public static long gameTime;
    public static long lastTime;
    public static long realElapsed;
    public static long lastTick;
    public static long thisTick;
    public static long tickDelta;
    /**
     * Multiplier from real time to game time. Codes at indices 1, 2 and 3 set it to 3, 500 or
     * 5000.
     */
    public static int timeScale = 3;
    public static int timerClock;
    public static boolean clockReset;
    // set while ItemGrid shows the item grid
    public static boolean menuOpen;
    /**
     * Text ids of the current soft-key labels, recorded by setCommands next to the labels
     * themselves.
     */
    public static int leftCommandId = 62;
    public static int rightCommandId = 30;
    public static Date now = new Date();
    public static final Calendar calendar = Calendar.getInstance();
    /**
     * Special ids for setCommands: keepValue leaves a side unchanged and unsetValue removes its
     * label.
     */
    public static int keepValue = -2;
    public static int unsetValue = -1;
    public static final int[] cheatCodes = {8463, 8460, 8461, 8462, 2274, 7667, 8477, 2733, 2646, 6333, 3328, 3426,
            3386, 9274, 2273, 6330, 6331, 9999, 4743, 8742, 6666, 3000, 9376, 8888, 2727, 2433, 6736, 9333, 7462,
            7862, 8398, 8946, 3442, 6244, 3441, 3442, 3443, 3444};
    /**
     * One toggle per entry of cheatCodes, at the same index. onCodeEntered flips them, and
     * applyCheats applies and clears most of them.
     */
    public static final boolean[] cheatFlags = new boolean[38];

    public final void updateGame() {
        // Codes entered since the last frame take effect before any screen logic runs.
        applyCheats();
        // The pause menu opens only in play (screen 9), with no help shown, no overlay 2 or 3, and
        // key 22 newly pressed.
        if (
            currentScreen == 9
            && (world == null || !world.showHelp)
            && (GameBase.overlay != 3)
            && (GameBase.overlay != 2)
            && isNewlyPressed(22))
        {
            openPauseMenu();
        }
        switch (currentScreen) {
            case 3:
                // Only the first frame here starts startup: it sets step 12 and moves to screen
                // 18. Later frames that find step 12 do nothing.
                if (startupStep != 12) {
                    setScreen(18);
                    startupStep = 12;
                }
                break;
            case 5:
                world.updateMainMenu();
                break;
            case 9:
                if (gameStarted) {
                    world.textStamp = langIndex;
                    world.runFrame();
                    // A door (GameMenu.useItem 47/48) names the room the view moves on to.
                    if (dog.isMoving()) {
                        world.enterScene(dog.nextScene);
                    }
                }
                break;
            case 18:
                // advanceStartup returns true only on the frame that runs step 0. This branch then
                // picks the next screen from the state that was loaded.
                if (advanceStartup()) {
                    // A loaded save with a started game goes to screen 28, which tears the game
                    // down and saves before it shows screen 27.
                    if (gameStarted) {
                        setScreen(28);
                    } else if (TextField.isDemoMode()) {
                        // Demo mode skips the menu and sets up a fresh game at stage 0. It then
                        // enters the loading chain 20, 31, 32, 33 and 21 and ends in play on
                        // screen 9, one screen per frame.
                        GameBase.daysPlayed = 9;
                        GameBase.dirty = true;
                        GameScene.welcomeShown = true;
                        dog.configureStage(0, false);
                        dog.startGame();
                        setScreen(20);
                    } else {
                        // Without a started game or demo mode, the world is reloaded and the main
                        // menu (screen 5) follows.
                        world.reload(false);
                        setScreen(5);
                    }
                }
                break;
            case 20:
                setScreen(31);
                break;
            case 21: {
                // Removes the first entry of type 51, if there is one, before play starts. A
                // result of -1 means none was found.
                int slot = EntityManager.findFirstSlot(51);
                if (slot != -1) {
                    EntityManager.removeEntry(slot, EntityManager.lastList);
                }
                dog.playing = false;
                setScreen(9);
                break;
            }
            case 27:
                if (gameStarted) {
                    world.updateResume();
                }
                break;
            case 28:
                // Stops the running game, clears messages and the dialog, saves options and
                // progress, reloads the world and checks the score, then shows screen 27.
                stopPlaying();
                world.requestExit();
                world.clearState();
                closeDialog();
                GameScene.clearMessages();
                saveOptions(-1);
                saveProgress(-1);
                world.reload(false);
                checkScore();
                clearKeys();
                setScreen(27);
                break;
            case 29:
                // Saves progress and re-enters the dog's current scene with grid message 6. Screen
                // 30 then runs world frames.
                world.clearState();
                saveProgress(-1);
                world.enterScene(dog.scene);
                ItemGrid.showGridMessage(6);
                stopPlaying();
                clearKeys();
                setScreen(30);
                break;
            case 30:
                world.runFrame();
                break;
            case 31:
                // Screens 31, 32 and 33 split stopping, saving and scene entry over three frames.
                // paintGame shows text 224 during 31 and 32.
                stopPlaying();
                world.clearState();
                setScreen(32);
                break;
            case 32:
                saveProgress(-1);
                setScreen(33);
                break;
            case 33:
                world.enterScene(dog.scene);
                setScreen(21);
                break;
        }
        // Only a request made during this frame is applied. A screen chosen by one case therefore
        // runs its own update from the next frame on.
        if (nextScreen != 19) {
            applyNextScreen();
        }
    }

    private boolean advanceStartup() {
        boolean done = false;
        // On a repeat run of startup, after step 6 has set restoring, world creation, dog.start
        // and the sine table are skipped, and the count goes from 12 straight to 4.
        if (restoring && startupStep == 12) {
            startupStep = 4;
        }
        // Even steps do work. Step 12 and the odd steps above 0 only collect garbage. From 12 the
        // work runs as 10 (world), 8 (sine table), 6 (dog start), 4 (UI), 2 (reset and load) and 0
        // (done). Step 2 uses the world made at step 10.
        switch (startupStep) {
            case 0:
                done = true;
                break;
            case 2:
                GameBase.setOverlay(0);
                // resetGame clears progress before loadProgress reads the stored copy, and the
                // result is saved straight back.
                resetGame(true);
                GameScene.resetWorld();
                GameScene.restockShop();
                loadProgress();
                saveProgress(-1);
                dog.decay();
                dog.resetState();
                world.groupCount++;
                world.groupCount++;
                world.groupCount++;
                world.unlockedCount = 0;
                // Only every seventh unlock flag counts, starting at index 0. With 21 flags,
                // indices 0, 7 and 14 are checked.
                for (int i = 0; i < GameMenu.unlocked.length; i += 7) {
                    if (GameMenu.unlocked[i]) {
                        world.unlockedCount++;
                    }
                }
                world.page = 256;
                break;
            case 4:
                GameScene.loadUi();
                break;
            case 6:
                dog.start();
                restoring = true;
                break;
            case 8:
                MathUtil.loadSinTable();
                break;
            case 10:
                world = new GameScene(dog);
                break;
            default:
                System.gc();
                break;
        }
        // Decrementing after step 0 leaves startupStep at -1, so screen 3 would start the sequence
        // again.
        startupStep--;
        return done;
    }

    public final void paintGame(Graphics graphics) {
        // Screens not handled here draw nothing apart from the optional date overlay.
        switch (currentScreen) {
            case 3:
            case 18:
            case 20:
            case 21:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33: {
                // Loading and transition screens tile menuImage over the whole screen. A flat fill
                // is used when there is no image.
                Image bg = menuImage;
                if (bg != null) {
                    int tileW = bg.getWidth();
                    int tileH = bg.getHeight();
                    // Tiling starts at -1 so the strip uncovered by the offset is filled.
                    for (int tx = -1; tx <= super.screenWidth / tileW; tx++) {
                        for (int ty = -1; ty <= super.screenHeight / tileH; ty++) {
                            graphics.drawImage(bg,
                                tx * tileW + bgOffsetX,
                                ty * tileH + bgOffsetY,
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Each paint moves the tiles one pixel right and down and wraps at the tile
                    // size, so the pattern scrolls diagonally.
                    if (++bgOffsetX >= tileW) bgOffsetX = 0;
                    if (++bgOffsetY >= tileH) bgOffsetY = 0;
                } else {
                    fillScreen(graphics, 0x7992C5);
                }
                // Screens 20, 31 and 32 show text 224, and the others here show text 162. Both are
                // centered, because the subtraction binds before the shift: on a 176-pixel screen
                // an 80-pixel text starts at (176 - 80) >> 1 = 48.
                if (currentScreen == 31
                    || currentScreen == 32
                    || currentScreen == 20)
                {
                    drawText(graphics,
                        textFor(224), 1,
                        screenWidth - measureText(textFor(224), 1) >> 1,
                        (screenHeight >> 1) - (menuFont.height >> 1));
                } else {
                    drawText(graphics,
                        textFor(162), 1,
                        screenWidth - measureText(textFor(162), 1) >> 1,
                        (screenHeight >> 1) - (menuFont.height >> 1));
                }
                break;
            }
            // The main menu draws the world background first, then any dialog box, then the soft
            // keys on top.
            case 5:
                world.renderBackground(graphics);
                drawDialog(graphics);
                drawCommands(graphics);
                break;
            case 9:
            case 30:
                world.paintGame(graphics);
                break;
            case 27:
                // Screen 27 draws nothing until a game has started.
                if (gameStarted) {
                    world.renderScene(graphics);
                    drawCommands(graphics);
                }
                break;
        }
        // Months are zero-based, so the shown month is one below the calendar month.
        if (cheatFlags[0]) {
            // A full-screen clip keeps the date lines from being cut by a clip left by earlier
            // drawing.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // Shows gameTime, the accelerated game clock, not the device time.
            now.setTime(gameTime);
            calendar.setTime(now);
            String dateStr = "date: "
                + calendar.get(Calendar.DAY_OF_MONTH) + "/"
                + calendar.get(Calendar.MONTH) + "/"
                + calendar.get(Calendar.YEAR);
            String timeStr = "time: "
                + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + calendar.get(Calendar.MINUTE) + ":"
                + calendar.get(Calendar.SECOND);
            graphics.drawString(dateStr, 60, 5, 0);
            graphics.drawString(timeStr, 60, 20, 0);
        }
    }

    public static void setCommands(
        int leftId, int rightId)
    {
        // setCommands(12, -1), for example, sets the left label to text 12 and removes the right
        // one. Passing -2 on either side leaves that side and its id as they were.
        if (leftId != keepValue) {
            if (leftId == unsetValue) {
                instance.leftCommand = null;
            } else {
                instance.leftCommand = textFor(leftId);
            }
            leftCommandId = leftId;
        }
        if (rightId != keepValue) {
            if (rightId == unsetValue) {
                instance.rightCommand = null;
            } else {
                instance.rightCommand = textFor(rightId);
            }
            rightCommandId = rightId;
        }
    }

    public static void drawCommands(Graphics g) {
        // setCommands stores the labels as char[] values, or null when a side is removed.
        // drawSoftKeys receives both.
        char[] left = (char[]) instance.leftCommand;
        char[] right =
            (char[]) instance.rightCommand;
        instance.drawSoftKeys(g, left, right);
    }

    public final void onCodeEntered(String cmd) {
        // The base class handles the entry first. Only the first code that matches is toggled, and
        // entering the same code again toggles it back.
        super.onCodeEntered(cmd);
        for (int i = 0; i < 38; i++) {
            if (cmd.equals("#" + cheatCodes[i])) {
                cheatFlags[i] = !cheatFlags[i];
                return;
            }
        }
    }

    private static void applyCheats() {
        // Almost every flag is cleared once it is applied, so one entry acts once. Flags 0 and 26
        // stay set: the date overlay keeps showing, and every unlock flag is set again each frame
        // until the code is entered again.
        if (cheatFlags[1]) {
            cheatFlags[1] = false;
            timeScale = 3;
        }
        if (cheatFlags[2]) {
            cheatFlags[2] = false;
            timeScale = 500;
        }
        if (cheatFlags[3]) {
            cheatFlags[3] = false;
            timeScale = 5000;
        }
        if (cheatFlags[7]) {
            cheatFlags[7] = false;
            // Stage cycles through 0 to 5, so from 5 it wraps to 0.
            dog.stage++;
            dog.stage %= 6;
            dog.configureStage(dog.stage, dog.autoPlay);
        }
        if (cheatFlags[10]) {
            cheatFlags[10] = false;
            // Each entry raises the level by 6553, clamped at 32767, and a full level wraps to 0.
            // From 0 the steps are 6553, 13106, 19659, 26212, 32765, 32767 and then 0. Levels B to
            // E follow the same rule below.
            if (dog.levelA == 32767) {
                dog.levelA = 0;
            } else {
                dog.levelA += 6553;
                dog.levelA = MathUtil.min(dog.levelA, 32767);
            }
        }
        if (cheatFlags[11]) {
            cheatFlags[11] = false;
            if (dog.levelB == 32767) {
                dog.levelB = 0;
            } else {
                dog.levelB += 6553;
                dog.levelB = MathUtil.min(dog.levelB, 32767);
            }
        }
        if (cheatFlags[12]) {
            cheatFlags[12] = false;
            if (dog.levelC == 32767) {
                dog.levelC = 0;
            } else {
                dog.levelC += 6553;
                dog.levelC = MathUtil.min(dog.levelC, 32767);
            }
        }
        if (cheatFlags[13]) {
            cheatFlags[13] = false;
            if (dog.levelD == 32767) {
                dog.levelD = 0;
            } else {
                dog.levelD += 6553;
                dog.levelD = MathUtil.min(dog.levelD, 32767);
            }
        }
        if (cheatFlags[14]) {
            cheatFlags[14] = false;
            if (dog.levelE == 32767) {
                dog.levelE = 0;
            } else {
                dog.levelE += 6553;
                dog.levelE = MathUtil.min(dog.levelE, 32767);
            }
        }
        // Zeroing runs before maxing, so when both codes arrive in the same frame the levels end
        // at 32767.
        if (cheatFlags[16]) {
            cheatFlags[16] = false;
            dog.levelA = 0;
            dog.levelB = 0;
            dog.levelC = 0;
            dog.levelD = 0;
            dog.levelE = 0;
        }
        if (cheatFlags[15]) {
            cheatFlags[15] = false;
            dog.levelA = 32767;
            dog.levelB = 32767;
            dog.levelC = 32767;
            dog.levelD = 32767;
            dog.levelE = 32767;
        }
        if (cheatFlags[17]) {
            cheatFlags[17] = false;
            dog.wantsRest = true;
        }
        if (cheatFlags[24]) {
            dog.firstAlarmTime = 0L;
            dog.droppingsDue = true;
            cheatFlags[24] = false;
        }
        if (cheatFlags[27]) {
            dog.secondAlarmTime = 0L;
            dog.weeDue = true;
            cheatFlags[27] = false;
        }
        if (cheatFlags[25]) {
            dog.autoPlay = !dog.autoPlay;
            dog.configureStage(dog.stage, dog.autoPlay);
            cheatFlags[25] = false;
        }
        if (cheatFlags[29]) {
            // Actions that need a world are skipped when none exists yet, but their flags are
            // still cleared.
            if (world != null) {
                GameScene.restockShop();
            }
            cheatFlags[29] = false;
        }
        if (cheatFlags[28]) {
            // cycleValue toggles between -1 and 6. Any value other than -1 becomes -1.
            if (dog.cycleValue == -1) {
                dog.cycleValue = 6;
            } else {
                dog.cycleValue = -1;
            }
            cheatFlags[28] = false;
        }
        if (cheatFlags[19]) {
            dog.requestLevel(257);
            cheatFlags[19] = false;
        }
        if (cheatFlags[20]) {
            dog.requestLevel(262);
            cheatFlags[20] = false;
        }
        if (cheatFlags[21]) {
            dog.requestLevel(518);
            cheatFlags[21] = false;
        }
        if (cheatFlags[23]) {
            dog.requestLevel(774);
            cheatFlags[23] = false;
        }
        if (cheatFlags[22]) {
            dog.clearMove();
            cheatFlags[22] = false;
        }
        if (cheatFlags[4]) {
            cheatFlags[4] = false;
            timeLimit += 100;
        }
        if (cheatFlags[5]) {
            cheatFlags[5] = false;
            timeLimit = 0;
        }
        if (cheatFlags[26]) {
            for (int i = 0; i < GameMenu.unlocked.length; i++) {
                GameMenu.unlocked[i] = true;
            }
            if (world != null) {
                // With every flag unlocked, unlockedCount is set to groupCount instead of being
                // recounted.
                world.unlockedCount = world.groupCount;
            }
        }
        if (cheatFlags[30]) {
            if (world != null) {
                // When help is showing, this code updates help and changes level. Otherwise it
                // toggles debugToggle.
                if (world.showHelp) {
                    world.updateHelp(true);
                    world.changeLevel(true);
                } else {
                    GameScene.debugToggle = !GameScene.debugToggle;
                }
            }
            cheatFlags[30] = false;
        }
        if (cheatFlags[31]) {
            if (world != null) {
                world.completeLevel();
            }
            cheatFlags[31] = false;
        }
        if (cheatFlags[32]) {
            cheatFlags[32] = false;
            dog.giveAnyGift = !dog.giveAnyGift;
        }
        if (cheatFlags[33]) {
            cheatFlags[33] = false;
            GameScene.stockShop();
        }
        if (cheatFlags[34]) {
            cheatFlags[34] = false;
            dog.giveGift2 = !dog.giveGift2;
        }
        if (cheatFlags[35]) {
            cheatFlags[35] = false;
            dog.giveGift1 = !dog.giveGift1;
        }
        if (cheatFlags[36]) {
            cheatFlags[36] = false;
            dog.giveGift54 = !dog.giveGift54;
        }
        if (cheatFlags[37]) {
            cheatFlags[37] = false;
            dog.giveGift58 = !dog.giveGift58;
        }
    }

    private void loadFonts() {
        // Fonts 0 and 1 are the same menuFont object. Font 2 is a bitmap font built from two
        // resources, and its character set holds only digits and a colon.
        fonts[1] = menuFont;
        fonts[0] = fonts[1];
        fonts[2] = new BitmapFont(
            "/nF.png",
            "/nF.dat",
            "0123456789:", 0);
    }

    public static int drawText(
        Graphics graphics, char[] chars,
        int fontIndex, int x, int y)
    {
        // Draws the whole array with the chosen font and returns the font's result. measureText
        // reuses this with a null Graphics and takes that result as the text width.
        return fonts[fontIndex].drawText(
            graphics, chars, 0, chars.length, x, y, 0);
    }

    public static void drawSpaced(
        Graphics graphics, char[] chars, int fontIndex,
        int x, int y, int pixelsToDraw,
        char replaceCharacter)
    {
        // fixedWidth goes back to 0 after drawing, but fixedCharacter keeps the value passed here.
        fonts[fontIndex].fixedCharacter = replaceCharacter;
        fonts[fontIndex].fixedWidth = pixelsToDraw;
        drawText(graphics, chars, fontIndex, x, y);
        fonts[fontIndex].fixedWidth = 0;
    }

    public static int measureText(char[] chars, int fontIndex) {
        return drawText(null, chars, fontIndex, 0, 0);
    }

    public static int measureGlyph(char c, int fontIndex) {
        // Uses the same null-Graphics approach as measureText, for a single character.
        return fonts[fontIndex].drawGlyph(null, c, 0, 0);
    }

    /**
     * Indexed by the fontIndex argument of the text helpers, and filled by loadFonts from
     * initGame.
     */
    public static BitmapFont[] fonts = new BitmapFont[3];

    // alphabet of the 12-character code
    private static char[] letters = new char[] {
        'A','B','C','D','F','G','H','J','K','L','M','N','P','Q','R','S','T','V','W','X','Y','Z'
    };

    /**
     * Used only by getDaysPlayed, to compare the day of month of startDate and endDate.
     */
    public static final Calendar startCalendar = Calendar.getInstance();
    public static final Calendar endCalendar = Calendar.getInstance();
    public static Date startDate = new Date();
    public static Date endDate = new Date();

    /**
     * Needs both dog and world, because world arrays are cleared. With demoMode the dog is
     * configured for stage 0 with autoPlay; otherwise only autoPlay is set.
     */
    public static final void resetGame(boolean demoMode) {
        // The started flag and the clocks are cleared first, so a save made after this records no
        // running game.
        gameStarted = false;
        startTime = 0L;
        timeLimit = 60;
        lastRealTime = 0L;
        GameBase.currentMode = 0;
        for (int i = 0; i < GameMenu.unlocked.length; i++) {
            GameMenu.unlocked[i] = false;
        }
        dog.shownScene = 0;
        dog.previousScene = 0;
        dog.scene = 0;
        dog.sceneGroup = 0;
        dog.lives = 0;
        dog.pendingKey = -1;
        dog.pendingSlot = -1;
        dog.resetToDefaults();
        liveWhileAway = false;
        if (demoMode) {
            dog.configureStage(0, true);
        } else {
            dog.autoPlay = true;
        }
        GameScene2.flowerIndex = 0;
        RhythmGame.page256Rewarded = false;
        RhythmGame.page512Rewarded = false;
        RhythmGame.page768Rewarded = false;
        GameScene.page256IntroShown = false;
        GameScene.page512IntroShown = false;
        GameScene.page768IntroShown = false;
        GameScene.outdoorIntroShown = false;
        GameScene.messHintShown = false;
        for (int i = 0; i < world.bestScores768.length; i++) {
            world.bestScores768[i] = 0;
        }
        for (int i = 0; i < world.bestScores256.length; i++) {
            world.bestScores256[i] = 0;
        }
        for (int i = 0; i < world.bestScores512.length; i++) {
            world.bestScores512[i] = 0;
        }
        GameScene.welcomeShown = false;
    }

    /**
     * Fields are read in exactly the order save writes them. Adding, removing or reordering a
     * field in one method but not the other shifts every later read. Nothing is read unless both
     * dog and world exist.
     */
    public final void load(DataInputStream dis)
        throws IOException
    {
        if (dog != null && world != null) {
            gameStarted = dis.readBoolean();
            // A saved false, or a true while dropSavedGame is set, leaves gameStarted false, and
            // both flags end up cleared.
            if (!gameStarted || dropSavedGame) {
                gameStarted = false;
                dropSavedGame = false;
            }
            // Each name takes ten chars in the stream. Reading stops at the first zero char, and
            // the chars after it are still read but dropped. R, e, x, 0, ... gives "Rex", and a
            // name with a zero in the middle keeps only the part before it.
            String name = "";
            boolean continueFlag = true;
            for (int i = 0; i < 10; i++) {
                char c = dis.readChar();
                if (c != 0 && continueFlag) {
                    name += c;
                } else {
                    continueFlag = false;
                }
            }
            dogName = name.toCharArray();
            name = "";
            continueFlag = true;
            for (int i = 0; i < 10; i++) {
                char c = dis.readChar();
                if (c != 0 && continueFlag) {
                    name += c;
                } else {
                    continueFlag = false;
                }
            }
            ownerName = name.toCharArray();
            // A non-empty display text replaces the owner name that was just read.
            char[] nickname = getNickname(true);
            if (nickname.length > 0) {
                ownerName = nickname;
            }
            // score, bestScore and timeLimit follow the names, then one boolean per unlock flag.
            // The flag count must equal the one used when saving.
            score = dis.readInt();
            bestScore = dis.readInt();
            timeLimit = dis.readInt();
            for (int i = 0; i < GameMenu.unlocked.length; i++) {
                GameMenu.unlocked[i] = dis.readBoolean();
            }
            lastRealTime = dis.readLong();
            // Kept in a local until the end. gameTime changes only for a record of a started game,
            // through resumeTime.
            long savedGameTime = dis.readLong();
            dog.lastDecayTime = dis.readLong();
            timerClock = dis.readInt();
            liveWhileAway = dis.readBoolean();
            startTime = dis.readLong();
            dog.lastCounter = dis.readInt();
            dog.stage = dis.readInt();
            dog.autoPlay = dis.readBoolean();
            dog.scene = dis.readInt();
            dog.previousScene = dis.readInt();
            // Scene indices of 7 or more are not used as read. previousScene falls back to 0, then
            // scene falls back to previousScene. Scene 9 with previous 3 loads as scene 3, and
            // scene 9 with previous 8 loads as 0 and 0.
            if (dog.previousScene >= 7) {
                dog.previousScene = 0;
            }
            if (dog.scene >= 7) {
                dog.scene = dog.previousScene;
            }
            // Nine rows, categorySizes[row] items per row and four shorts per item, in the same
            // loops that save uses.
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < ItemTable.categorySizes[row]; col++) {
                    for (int cp = 0; cp < 4; cp++) {
                        ItemGrid.cells[row][col * 4 + cp] = dis.readShort();
                    }
                }
            }
            GameScene2.flowerIndex = dis.readInt();
            RhythmGame.page256Rewarded = dis.readBoolean();
            RhythmGame.page512Rewarded = dis.readBoolean();
            RhythmGame.page768Rewarded = dis.readBoolean();
            GameScene.page256IntroShown = dis.readBoolean();
            GameScene.page512IntroShown = dis.readBoolean();
            GameScene.page768IntroShown = dis.readBoolean();
            GameScene.outdoorIntroShown = dis.readBoolean();
            GameScene.messHintShown = dis.readBoolean();
            GameScene.welcomeShown = dis.readBoolean();
            dog.levelA = dis.readInt();
            dog.levelB = dis.readInt();
            dog.levelC = dis.readInt();
            dog.levelD = dis.readInt();
            dog.levelE = dis.readInt();
            dog.extra = dis.readInt();
            for (int i = 0; i < world.bestScores768.length; i++) {
                world.bestScores768[i] = dis.readInt();
            }
            for (int i = 0; i < world.bestScores256.length; i++) {
                world.bestScores256[i] = dis.readInt();
            }
            for (int i = 0; i < world.bestScores512.length; i++) {
                world.bestScores512[i] = dis.readInt();
            }
            for (int i = 0; i < dog.levelHistory.length; i++) {
                dog.levelHistory[i] = dis.readInt();
            }
            world.level = dis.readInt();
            // resumeTime runs last because it reads the loaded stage, autoPlay, liveWhileAway and
            // lastRealTime.
            if (gameStarted) {
                resumeTime(savedGameTime);
            }
        }
    }

    /**
     * Moves the game clock forward by three times the real time since the save. A save written 10
     * minutes ago (600,000 ms) advances gameTime by 1,800,000 ms and timerClock by 1,800. A
     * clock that reads earlier than the save time adds nothing.
     */
    private void resumeTime(long savedTime) {
        // lastTime holds the saved game time, so the catch-up added below is gameTime - lastTime.
        lastTime = savedTime;
        long delta = System.currentTimeMillis() - lastRealTime;
        gameTime = savedTime;
        if (delta > 0) {
            gameTime += 3 * delta;
        }
        timerClock =
            (int) (timerClock + (gameTime - savedTime) / 1000L);
        // dirty is cleared before updateDayNight, which receives liveWhileAway as it was loaded
        // from the save.
        GameBase.dirty = false;
        world.updateDayNight(liveWhileAway);
        // autoPlay is switched off for daysPlayed above 9, and the dirty flag records that change.
        if (dog.autoPlay && GameBase.daysPlayed > 9) {
            GameBase.dirty = true;
            dog.autoPlay = false;
        }
        // The stage is applied again with autoPlay as it may have just been changed.
        dog.configureStage(dog.stage, dog.autoPlay);
        if (liveWhileAway) {
            // A game living on while away for more than 3,600,000 ms (one hour) of real time is
            // stopped with awayState 2. One within that time gets awayState 0, and a sleeping one
            // gets awayState 1.
            if (
                System.currentTimeMillis() - lastRealTime
                > 3600000L)
            {
                awayState = 2;
                liveWhileAway = false;
            } else {
                awayState = 0;
            }
        } else {
            awayState = 1;
        }
        // A game found sleeping is resumed and marked liveWhileAway, so liveWhileAway is always true
        // after this method.
        if (liveWhileAway) {
            dog.decay();
        } else {
            dog.decaySlow();
            liveWhileAway = true;
        }
        dog.resetState();
        ItemGrid.closeCupboards();
        GameBase.currentMode = 0;
    }

    /**
     * Writes the same fields in the same order that load reads them. Nothing is written while
     * world is null.
     */
    public final void save(DataOutputStream dos)
        throws IOException
    {
        if (world == null) {
            return;
        }
        dos.writeBoolean(gameStarted);
        // Names longer than ten chars are cut to ten. Shorter ones are padded with zero chars,
        // which load treats as the end of the name.
        for (int i = 0; i < 10; i++) {
            if (i < dogName.length) {
                dos.writeChar(dogName[i]);
            } else {
                dos.writeChar(0);
            }
        }
        for (int i = 0; i < 10; i++) {
            if (i < ownerName.length) {
                dos.writeChar(ownerName[i]);
            } else {
                dos.writeChar(0);
            }
        }
        dos.writeInt(score);
        dos.writeInt(bestScore);
        dos.writeInt(timeLimit);
        for (int i = 0; i < GameMenu.unlocked.length; i++) {
            dos.writeBoolean(GameMenu.unlocked[i]);
        }
        // The current real time goes into the slot that load reads as lastRealTime.
        dos.writeLong(System.currentTimeMillis());
        dos.writeLong(gameTime);
        dos.writeLong(dog.lastDecayTime);
        dos.writeInt(timerClock);
        dos.writeBoolean(liveWhileAway);
        dos.writeLong(startTime);
        dos.writeInt(dog.lastCounter);
        dos.writeInt(dog.stage);
        dos.writeBoolean(dog.autoPlay);
        dos.writeInt(dog.scene);
        dos.writeInt(dog.previousScene);
        // Unless keepGrid is set, putAwayFirst runs for indices 0 to 6 before the grid is written,
        // so saving can change the grid it records.
        if (!keepGrid) {
            for (int i = 0; i < 7; i++) {
                ItemGrid.putAwayFirst(i);
            }
        }
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < ItemTable.categorySizes[row]; col++) {
                for (int cp = 0; cp < 4; cp++) {
                    dos.writeShort(ItemGrid.cells[row][col * 4 + cp]);
                }
            }
        }
        dos.writeInt(GameScene2.flowerIndex);
        dos.writeBoolean(RhythmGame.page256Rewarded);
        dos.writeBoolean(RhythmGame.page512Rewarded);
        dos.writeBoolean(RhythmGame.page768Rewarded);
        dos.writeBoolean(GameScene.page256IntroShown);
        dos.writeBoolean(GameScene.page512IntroShown);
        dos.writeBoolean(GameScene.page768IntroShown);
        dos.writeBoolean(GameScene.outdoorIntroShown);
        dos.writeBoolean(GameScene.messHintShown);
        dos.writeBoolean(GameScene.welcomeShown);
        dos.writeInt(dog.levelA);
        dos.writeInt(dog.levelB);
        dos.writeInt(dog.levelC);
        dos.writeInt(dog.levelD);
        dos.writeInt(dog.levelE);
        dos.writeInt(dog.extra);
        for (int i = 0; i < world.bestScores768.length; i++) {
            dos.writeInt(world.bestScores768[i]);
        }
        for (int i = 0; i < world.bestScores256.length; i++) {
            dos.writeInt(world.bestScores256[i]);
        }
        for (int i = 0; i < world.bestScores512.length; i++) {
            dos.writeInt(world.bestScores512[i]);
        }
        for (int i = 0; i < dog.levelHistory.length; i++) {
            dos.writeInt(dog.levelHistory[i]);
        }
        // world.level is the last field. load reads it just before it resumes time.
        dos.writeInt(world.level);
    }

    /**
     * The first call only clears firstCheck and never records a score. Later calls record a score
     * only when it beats bestScore in community mode and the offline flag is clear.
     */
    private void checkScore() {
        if (
            !firstCheck
            && score > bestScore
            && isCommunityMode()
            && !offline)
        {
            // bestScore only rises here, and addScore and setMode(4) run only when it does.
            bestScore = score;
            addScore(playerName, score);
            setMode(4);
        }
        firstCheck = false;
    }

    private static char[] makeCode() {
        return buildCode();
    }

    /**
     * Packs stage (low 7 bits), lastCounter (bits 8-15), extra (bits 16-19) and daysPlayed (bit
     * 20 up) into one int, and startTime in whole days into another. Each is written as six base-22
     * letters, least significant digit first, with each letter shifted by its position (0 to 11).
     * For a packed value of 1 the first half reads B, B, C, D, F, G. Digits beyond the sixth are
     * dropped.
     */
    private static char[] buildCode() {
        char[] code = new char[12];
        // Each part is masked to its field: lastCounter keeps 8 bits, extra keeps 4, and
        // daysPlayed keeps 12 bits in bits 20 to 31. Bit 7 is never set.
        int stageBits = dog.stage & 127;
        int counterBits = (dog.lastCounter << 8) & 65280;
        int extraBits = (dog.extra << 16) & 983040;
        int daysBits = (GameBase.daysPlayed << 20) & 0xFFF00000;
        int packed = stageBits | counterBits | extraBits | daysBits;
        // startTime 0 gives startDays 0. Because the second half starts at shift 6, it then reads
        // H, J, K, L, M, N.
        int startDays = (int) (startTime / 86400000L);
        int shift = 0;
        for (int i = 0; i < 6; i++) {
            int digit = packed % letters.length;
            packed /= letters.length;
            // Six base-22 digits hold values below 22^6 = 113,379,904. Higher digits are lost.
            code[i] = letters[(digit + shift) % letters.length];
            shift += 1;
        }
        for (int i = 6; i < 12; i++) {
            int digit = startDays % letters.length;
            startDays /= letters.length;
            code[i] = letters[(digit + shift) % letters.length];
            shift += 1;
        }
        return code;
    }

    private static void fillScreen(Graphics g, int color) {
        // The clip is reset to the whole screen first, so a clip left by earlier drawing does not
        // limit the fill.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Starts all clocks at the current real time. timerClock gets that time in seconds added
     * to it.
     */
    public static final long initClock() {
        long nowMs;
        // lastTime, gameTime and startTime all get the same instant, so the whole-day count in
        // getDaysPlayed starts at 0.
        lastTime = nowMs = System.currentTimeMillis();
        gameTime = nowMs;
        timerClock = (int) (timerClock + nowMs / 1000L);
        startTime = nowMs;
        return nowMs;
    }

    /**
     * Whole days between startTime and gameTime, plus one when startDate and endDate fall on
     * different days of the month. Those two dates are compared, not the game times.
     */
    public static int getDaysPlayed() {
        // Integer division truncates: 2.5 days (216,000,000 ms) gives 2, and then 3 if the two
        // dates fall on different days of the month.
        int days = (int) ((gameTime - startTime) / 86400000L);
        startCalendar.setTime(startDate);
        endCalendar.setTime(endDate);
        if (startCalendar.get(Calendar.DAY_OF_MONTH) != endCalendar.get(Calendar.DAY_OF_MONTH)) {
            days++;
        }
        return days;
    }

    /**
     * Advances the game clock by timeScale times the real time since the last tick: a 50 ms frame
     * at the default scale of 3 adds 150 ms. A backwards clock step counts as 0, and reset
     * restarts measuring without advancing. timerClock runs with real time: the room objects'
     * animations and ambient life, and the dog's timers, measure against it.
     */
    public static void updateClock(boolean reset) {
        thisTick = System.currentTimeMillis();
        if (reset) {
            tickDelta = 0L;
        } else {
            tickDelta = thisTick - lastTick;
            if (tickDelta < 0L) {
                tickDelta = 0L;
            }
        }
        lastTick = thisTick;
        // lastTime keeps gameTime from before this step, so gameTime - lastTime afterwards is the
        // game time this call added.
        lastTime = gameTime;
        realElapsed += tickDelta;
        timerClock += tickDelta;
        gameTime += tickDelta * timeScale;
    }

    /**
     * Reads the resource in one fixed order: eight header bytes, draw order, color sets, type
     * records, vertex rows, optional key poses, animation entries, then the sequence table. Any
     * exception closes the stream and returns false, and arrays assigned before the failure stay
     * assigned. loadAborted is checked between sections.
     */
    public final boolean loadModel() {
        DataInputStream stream = null;
        try {
            // Earlier model arrays are dropped and collected before new ones are allocated.
            // keyPoses, colorSets and sequenceTable are not cleared here.
            drawOrder = null;
            vertexData = null;
            animData = null;
            animOffsets = null;
            vertexFlags = null;
            animTypes = null;
            System.gc();
            // A String class object and the path are passed to MediaStore.openResource to open the
            // resource.
            Class type = new String("").getClass();
            stream = new DataInputStream(MediaStore.openResource(type, "/mydog.bin"));
            // outlineWidth, drawOrderCount, the draw order length and colorSetCount are signed. The
            // other four counts are masked to 0..255.
            outlineWidth = stream.readByte();
            drawOrderCount = stream.readByte();
            byte drawOrderLength = stream.readByte();
            colorSetCount = stream.readByte();
            typeCount = stream.readByte() & 0xff;
            modelCount = stream.readByte() & 0xff;
            animCount = stream.readByte() & 0xff;
            vertexCount = stream.readByte() & 0xff;
            animTypes = new int[animCount];
            drawOrder = new int[drawOrderLength];
            for (int i = 0; i < drawOrderLength; i++) {
                // A stored value that reads as 0x3412 becomes the drawOrder entry 0x1234.
                int raw = stream.readUnsignedShort();
                // stored with swapped bytes
                drawOrder[i] = (raw >>> 8) + ((raw & 0xff) << 8);
            }
            if (loadAborted) {
                stream.close();
                stream = null;
                return false;
            }
            // Reads colorSetCount sets of eight colors, four bytes each. The fourth byte is
            // skipped and the rest are packed as 0xRRGGBB.
            int[] rgb = new int[colorSetCount * 8];
            for (int i = 0; i < colorSetCount; i++) {
                for (int j = 0; j < 8; j++) {
                    int r = stream.readByte() & 0xff;
                    int g = stream.readByte() & 0xff;
                    int b = stream.readByte() & 0xff;
                    stream.readByte();
                    // Bytes 0x10, 0x20 and 0x30, with any fourth byte, give the color 0x102030.
                    rgb[i * 8 + j] = (r << 16) + (g << 8) + b;
                }
            }
            colorSets = rgb;
            if (loadAborted) {
                stream.close();
                stream = null;
                return false;
            }
            // Reads typeCount records of six bytes. The last byte is kept signed and the others
            // unsigned.
            int[] types = new int[typeCount * 6];
            int typeIndex = 0;
            int base = 0;
            // Record t takes types[t * 6] to types[t * 6 + 5]. Vertex parsing reads bytes 1, 2 and
            // 5 of a record.
            while (typeIndex < typeCount) {
                types[base + 0] = stream.readByte() & 0xff;
                types[base + 1] = stream.readByte() & 0xff;
                types[base + 2] = stream.readByte() & 0xff;
                types[base + 3] = stream.readByte() & 0xff;
                types[base + 4] = stream.readByte() & 0xff;
                types[base + 5] = stream.readByte();
                typeIndex++;
                base += 6;
            }
            if (loadAborted) {
                stream.close();
                stream = null;
                return false;
            }
            // Each of the modelCount models becomes ten consecutive int rows of vertexCount
            // columns. Rows 0-2 come from bytes 5-7, rows 3-5 are zero, row 6 is the parent, 7
            // the radius, 8 the color bits and 9 the shadow. Each column uses seven bytes, and the
            // fourth is skipped.
            vertexData = new int[modelCount * 10][];
            // row advances by ten, so model m owns rows m * 10 to m * 10 + 9.
            for (int row = 0; row < modelCount * 10; row += 10) {
                for (int layer = 0; layer < 10; layer++) {
                    vertexData[row + layer] = new int[vertexCount];
                }
                for (int col = 0; col < vertexCount; col++) {
                    byte parent = stream.readByte();
                    byte typeRef = stream.readByte();
                    byte radius = stream.readByte();
                    stream.readByte();
                    byte b5 = stream.readByte();
                    byte b6 = stream.readByte();
                    byte b7 = stream.readByte();
                    vertexData[row + 0][col] = b5;
                    vertexData[row + 1][col] = b6;
                    vertexData[row + 2][col] = b7;
                    vertexData[row + 3][col] = 0;
                    vertexData[row + 4][col] = 0;
                    vertexData[row + 5][col] = 0;
                    vertexData[row + 6][col] = parent;
                    int colorBits;
                    int shadow;
                    // A negative type reference means no type record: colorBits is 1, shadow is 0
                    // and the radius is kept as read. Otherwise a zero radius takes the type's
                    // default (byte 2), and colorBits and shadow come from bytes 1 and 5.
                    if (typeRef < 0) {
                        colorBits = 1;
                        vertexData[row + 7][col] = radius;
                        shadow = 0;
                    } else {
                        if (radius == 0) {
                            // A type reference at or beyond typeCount indexes past types and
                            // throws, which ends the load with false.
                            radius = (byte) types[typeRef * 6 + 2];
                        }
                        colorBits = types[typeRef * 6 + 1];
                        shadow = types[typeRef * 6 + 5];
                    }
                    vertexData[row + 8][col] = colorBits & 0xffff;
                    vertexData[row + 7][col] = radius;
                    vertexData[row + 9][col] = shadow;
                }
            }
            System.gc();
            if (loadAborted) {
                stream.close();
                stream = null;
                return false;
            }
            // vertexFlags starts at zero for every vertex and is not read from the resource.
            vertexFlags = new short[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                vertexFlags[i] = 0;
            }
            int keyPosesSize;
            // A zero size leaves keyPoses as it was, because it is not cleared above.
            if ((keyPosesSize = stream.readInt()) != 0) {
                // Read one byte at a time, and pos always equals i.
                keyPoses = new byte[keyPosesSize];
                int pos = 0;
                for (int i = 0; i < keyPosesSize; i++) {
                    keyPoses[pos++] = stream.readByte();
                }
            }
            // animData is sized by the stored total. Entry lengths that add up to more than that
            // throw and end the load with false.
            animData = new byte[stream.readInt()];
            animOffsets = new int[animCount];
            int pos = 0;
            // Each entry is a length, a skipped byte, a type byte and its payload. animOffsets[i] is
            // where the entry starts in animData, so lengths 3 and 5 give animOffsets 0 and 3.
            for (int i = 0; i < animCount; i++) {
                short length = stream.readShort();
                stream.readByte();
                animTypes[i] = stream.readByte() & 0xff;
                animOffsets[i] = pos;
                for (int j = 0; j < length; j++) {
                    animData[pos++] = stream.readByte();
                }
            }
            // The table size is a signed short, and the short after it is read and skipped.
            short sequenceTableSize = stream.readShort();
            stream.readShort();
            sequenceTable = new byte[sequenceTableSize];
            for (int i = 0; i < sequenceTableSize; i++) {
                sequenceTable[i] = stream.readByte();
            }
            stream.close();
            stream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {}
            }
            return false;
        }
    }

    /**
     * Id 61 returns the dogName array itself, so later changes to it show up in the returned
     * text.
     */
    public static char[] textFor(int id) {
        if (id == 61) {
            return dogName;
        }
        // Any other id is looked up by pickChunk in textLines.
        return instance.pickChunk(id, instance.textLines, 0);
    }

    public boolean dialogVisible;
    private char[][] dialogLines;
    private int firstLine;
    private int visibleLines;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int textX;
    private int textY;
    private int textWidth;
    private Image dialogIcon;
    private int iconX;
    private int iconY;

    public final void showDialog(char[] text, char[][] args, int x, int y, int width, int maxHeight,
            Image dialogIcon, int anchor) {
        // Without an icon the text takes the full width. With one, the text starts after the icon
        // and loses the icon's width.
        int iconW = 0;
        int iconH = 0;
        if (dialogIcon != null) {
            iconW = dialogIcon.getWidth();
            iconH = dialogIcon.getHeight();
        }
        int textW = width - iconW;
        dialogLines = TextResource.wrapText(fonts[1], text, textW, args);
        if (dialogLines != null) {
            firstLine = 0;
            visibleLines = dialogLines.length;
            // The box reaches 5 pixels past the text area on each side.
            boxX = x - 5;
            boxY = y - 5;
            boxWidth = width + 10;
            // The box height is the line count times font height plus 3, less the last gap, plus 5
            // pixels of padding above and below. Three lines of a 12-pixel font give 3 * 15 - 3 +
            // 10 = 52.
            boxHeight = dialogLines.length * (fonts[1].height + 3) - 3 + 10;
            textX = x + iconW;
            textY = y;
            textWidth = textW;
        }
        this.dialogIcon = dialogIcon;
        iconX = x;
        iconY = y;
        int iconBoxH;
        // An icon taller than the text box makes the box the icon height plus 10 and moves the
        // text down by half the difference, which centers it.
        if (this.dialogIcon != null && (iconBoxH = iconH + 10) > boxHeight) {
            int pad = (iconBoxH - boxHeight) / 2;
            textY += pad;
            boxHeight = iconBoxH;
        }
        // A box taller than maxHeight is cut to maxHeight, and visibleLines counts the lines that
        // fit. With maxHeight 40 and a 12-pixel font, one line needs 22, two need 37 and three
        // need 52, so two lines show per page.
        if (boxHeight > maxHeight) {
            boxHeight = maxHeight;
            visibleLines = 0;
            for (int n = 1; n <= dialogLines.length && n * (fonts[1].height + 3) - 3 + 10 <= maxHeight; n++) {
                visibleLines++;
            }
        }
        // Any anchor other than Graphics.TOP and BOTTOM centers the icon vertically in the box.
        switch (anchor) {
            case Graphics.TOP:
                iconY = y;
                break;
            case Graphics.BOTTOM:
                iconY = y + (boxHeight - 10) - iconH;
                break;
            default:
                iconY = y + (boxHeight - 10 >> 1) - (iconH >> 1);
                break;
        }
        dialogVisible = true;
    }

    public final boolean nextPage() {
        if (dialogLines != null) {
            // Moves to the next page and returns false while lines remain. Past the end it closes
            // the dialog and returns true. With 5 lines and 2 visible, firstLine goes 0, 2, 4, and
            // the third call closes. With no dialog it returns true at once.
            firstLine += visibleLines;
            if (firstLine < dialogLines.length) {
                return false;
            }
            closeDialog();
        }
        return true;
    }

    public final boolean isLastPage() {
        // True once the remaining lines fit in one page. With 5 lines and 2 visible, firstLine 4
        // passes (4 >= 3) and firstLine 2 does not. False when no dialog is open.
        if (dialogLines != null && firstLine >= dialogLines.length - visibleLines) {
            return true;
        }
        return false;
    }

    public final void drawDialog(Graphics graphics) {
        if (dialogLines != null) {
            graphics.setColor(13226705);
            // An outer fill and a second fill inset by 2 pixels on each side leave a 2-pixel frame
            // of the first color.
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(8165520);
            graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
            if (dialogIcon != null) {
                graphics.drawImage(dialogIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }
            int y = textY;
            int end;
            // Only the current page is drawn, and the last page stops at the end of the array.
            if ((end = firstLine + visibleLines) > dialogLines.length) {
                end = dialogLines.length;
            }
            for (int line = firstLine; line < end; line++) {
                // Each line is centered in textWidth. Lines step down by font height plus 3, the
                // spacing showDialog used to size the box.
                int x = textX + (textWidth - fonts[1].measureText(dialogLines[line], 0, dialogLines[line].length) >> 1);
                drawText(graphics, dialogLines[line], 1, x, y);
                y += fonts[1].height;
                y += 3;
            }
        }
    }

    public final void closeDialog() {
        // Clearing dialogLines makes drawDialog, nextPage and isLastPage treat the dialog as
        // closed.
        dialogLines = null;
        firstLine = 0;
        visibleLines = 0;
        dialogIcon = null;
        dialogVisible = false;
    }

    public static char[] getCode() {
        // Each call returns a new 12-char array built by buildCode from the current dog, days and
        // start time.
        return makeCode();
    }

    public static char[] getExtraCode() {
        return null;
    }
}
