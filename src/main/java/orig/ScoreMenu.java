/*
 * Builds the game's menu screens and turns their input into screen changes, with one numeric state
 * per screen. buildStateMenu assembles each screen through beginBuild, addEntry and finishBuild.
 * handleRowChosen, handleCommandChosen, handleTick and handleTimeout turn a chosen row, a command,
 * a timer step or a timeout into calls of enterState or setMode. The community states 32 to 54
 * only build or react in community mode: a flow first calls setPendingMenu, which records
 * pendingRequest and abortState and shows wait screen 32, then enqueues its request, and a timeout
 * uses pendingRequest to pick the failure callback. Outside community mode, addScore keeps a
 * descending local table in the parallel names and scores arrays, while states 55 to 57 list the
 * best scores of three level sets and start levels.
 */
package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu/UI screen. Handles game state transitions, menu building/input, language/progress flow, and high score/community interactions.
 */
public abstract class ScoreMenu extends BaseScreen {

    /**
     * Holds the 1-based rank that insertSorted returned for the last local score, or -1 when that
     * score did not enter the table. addScore leaves it untouched in community mode.
     */
    public int insertIndex;

    /**
     * Names the request that wait screen 32 is waiting on, using the number of the flow that
     * started it: 33 nickname, 35 or 36 register, 40 rating, 44 top list, 3 recommended games, 52
     * score submit. handleTimeout switches on this value to choose the failure callback.
     */
    public int pendingRequest;

    /**
     * Every handleTick(3) flips this flag. While it is true, state 3 shows text 2, and while it is
     * false the row is empty, so the row alternates on each tick.
     */
    public boolean promptVisible;

    /**
     * The state entered when the cancel command is chosen on the wait screen. A value of -1 makes
     * buildWaitMenu leave out the cancel command.
     */
    private int abortState;
    /**
     * Countdown shown in state 1, restarted at 10 by prepareMenu(2).
     */
    private int remaining;
    /**
     * Text table that prepareMenu loads with loadTexts(1). Calls of the form pickChunk(id, labels,
     * 1) read from it, while pickChunk(id, labelRows(), 0) reads from labelRows().
     * releaseMenuAssets sets it to null.
     */
    public char[][] labels;
    /**
     * Value of the rating row last chosen in state 40: 0 to 9, or 5 to 9 for IPC. State 41 reads
     * it to pick the matching description text.
     */
    public int optionIndex;
    /**
     * Wrapped lines of the rank text built in state 44. They are kept here, apart from the menu
     * rows.
     */
    public char[][] rankLines;
    /**
     * The latest score passed to addScore, in both modes. The yes command of state 52 submits this
     * value.
     */
    public int lastScore;
    /**
     * Local score values, kept in descending order by insertSorted. Entry i belongs to names[i].
     */
    public int[] scores;
    /**
     * Player names, parallel to scores. countNames treats the first null as the end of the filled
     * part.
     */
    public char[][] names;
    /**
     * 55 skips loading the menu image in prepareMenu.
     */
    public int nextMenu = 5;
    /**
     * Set to true once handleCommandChosen(8) has opened the catalog URL, and reset to false each
     * time state 8 is built.
     */
    public static boolean catalogOpened = false;
    /**
     * Cleared by releaseMenuAssets together with the labels and the menu image.
     */
    public Image icon;

    /**
     * Prepare menu resources; state 2 restarts the countdown instead
     */
    public final boolean prepareMenu(int state) {
        // State 2 only restarts the countdown at 10. Every other state loads the labels, and sets
        // the menu image unless nextMenu is 55.
        if (state == 2) {
            remaining = 10;
        } else {
            labels = loadTexts(1);
            if (nextMenu != 55) {
                setMenuImage(ImageLoader.loadImage("/pawMotif.png"));
            }
        }
        // No branch returns false, so callers always see success.
        return true;
    }

    /**
     * Cycle the level set menus (55 -> 57 -> 56 -> 55)
     */
    public final void onRightKey(int id) {
        // The three tests are not chained with else, but id is a parameter that is never
        // reassigned, so at most one of them matches per call.
        if (id == 55) {
            enterState(57);
        }
        if (id == 57) {
            enterState(56);
        }
        if (id == 56) {
            enterState(55);
        }
    }

    /**
     * Cycle the level set menus (55 -> 56 -> 57 -> 55)
     */
    public final void onLeftKey(int id) {
        // This is the same single match as onRightKey, in the reverse cycle order.
        if (id == 55) {
            enterState(56);
        }
        if (id == 56) {
            enterState(57);
        }
        if (id == 57) {
            enterState(55);
        }
    }

    /**
     * Draw sprite frame 0 at the left edge, its top at half the screen height, on the level menus
     */
    public static void paintLeftFrame(Graphics g, int state) {
        // A frame is drawn only on the three level set states, and only once the shared sprite set
        // exists. Any other state draws nothing.
        if ((state == 55 || state == 56 || state == 57) && GameBase.uiSprites != null) {
            GameBase.uiSprites.drawFrame(g, 0, 0, DogGame.screenHeight / 2, 1);
        }
    }

    /**
     * Draw sprite frame 1 against the right edge, its top at half the screen height, on the level
     * menus
     */
    public static void paintRightFrame(Graphics g, int state) {
        if ((state == 55 || state == 56 || state == 57) && GameBase.uiSprites != null) {
            GameBase.uiSprites.drawFrame(g, 1, DogGame.screenWidth, DogGame.screenHeight / 2, 8);
        }
    }

    /**
     * Build level menu state (55, 56, 57)
     */
    private TileMap buildLevelMenu(int state) {
        // Each set has seven label ids, one for each level row. values[i] supplies the score shown
        // under label i, so each best score array needs at least seven entries.
        int[] labels1 = {69, 70, 71, 72, 73, 74, 75};
        int[] labels2 = {77, 78, 79, 80, 81, 82, 83};
        int[] labels3 = {85, 86, 87, 88, 89, 90, 91};

        // These defaults describe the 512 set of state 56. States 55 and 57 overwrite all three
        // values; for example, state 57 uses title 84, labels 85 to 91 and bestScores768.
        int titleId = 76;
        int[] labels = labels2;
        int[] values = DogGame.world.bestScores512;

        if (state == 55) {
            titleId = 66;
            labels = labels1;
            values = DogGame.world.bestScores256;
        } else if (state == 57) {
            titleId = 84;
            labels = labels3;
            values = DogGame.world.bestScores768;
        }

        // The header has two lines: text 65 on top and the title of the chosen set below it.
        StringBuffer title = new StringBuffer();
        title.append(pickChunk(65, labelRows(), 0));
        title.append("\n");
        title.append(pickChunk(titleId, labelRows(), 0));

        // The left command is select and the right command is back, with right target 5.
        beginBuild(state, -2, title.toString().toCharArray(), -2, 5, selectItem(), backItem());
        for (int i = 0; i < labels.length; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append(pickChunk(labels[i], labelRows(), 0));
            sb.append("\n");
            sb.append(Integer.toString(values[i]));
            // Every row gets the same value 5, so rows cannot be told apart by value, and
            // handleRowChosen reads the cursor position for these states instead. Each row shows
            // the level label, a line break and then the best score, such as the label followed by
            // "\n1200".
            addEntry(state, 5, sb.toString().toCharArray(), null, -1);
        }
        return finishBuild();
    }

    /**
     * Build menu state
     */
    public final TileMap buildStateMenu(int state, int backTarget) {
        // Starts from the menu already on screen. Any case that builds nothing returns the current
        // menu unchanged: states 0 and 16 with a single language, the empty cases, state 5, and
        // community states outside community mode.
        TileMap menu = currentMenu;
        switch (state) {
            case 0:
                if (LocalizedTextField.isMultiLanguage()) {
                    // Language list. Row values start at 0 and match the index that
                    // handleRowChosen(0) passes to setLanguage.
                    beginBuild(0, -2, null, -2, -3, selectItem(), backItem());

                    for (int i = 0; i < LocalizedTextField.getLanguageCount(); i++) {
                        addEntry(0, i, getLanguageName(i), null, -1);
                    }

                    menu = finishBuild();
                }
                break;
            case 1:
                beginBuild(1, -3, null, -2, -1, yesItem(), noItem());
                char[][] countdownRow = new char[1][];
                // Shows the countdown value. handleTick(1) rebuilds this state after each
                // decrement, so the row tracks remaining.
                countdownRow[0] = Integer.toString(remaining).toCharArray();
                // The question text follows the current enabled flag (text 1 when set, text 0 when
                // clear), and the countdown row is passed as the entry's argument.
                if (enabled) {
                    addEntry(1, 0, DogGame.textFor(1), countdownRow, -1);
                } else {
                    addEntry(1, 0, DogGame.textFor(0), countdownRow, -1);
                }

                menu = finishBuild();
                menu.setStep(1000);
                break;
            case 3:
                beginBuild(3, -6, null, -3, -3, okItem(), backItem());
                if (promptVisible) {
                    addEntry(3, 0, pickChunk(2, labelRows(), 0), null, -1);
                } else {
                    addEntry(3, 0, "".toCharArray(), null, -1);
                }

                // handleTimeout(3) later leaves this state, for mode 9 in demo mode and for state
                // 5 otherwise, the same way as choosing its row.
                menu = finishBuild();
                menu.setStep(600);
                menu.setPage(10000);
                break;
            // These states build no menu here and keep the current one.
            case 4:
            case 7:
            case 28:
            case 29:
            case 30:
            case 31:
                break;
            case 5:
                // State 5 builds nothing here. It selects mode 7 when the current GameScreen
                // reports state 8 and mode 9 otherwise, and the cast requires the current screen
                // to be a GameScreen.
                if (((GameScreen) App.getCurrentScreen()).currentState() == 8) {
                    setMode(7);
                    break;
                } else {
                    setMode(9);
                    break;
                }
            case 6:
                offersLanguageChoice();
                // Options menu with header text 7 and right target 5. Row values: 0 is the
                // language row (only when offered), 1 is the enabled toggle, and 3 and 4 carry row
                // targets 24 and 25. handleRowChosen(6) acts on values 0 and 1.
                beginBuild(6, -2, pickChunk(7, labelRows(), 0), -2, 5, selectItem(), backItem());
                if (offersLanguageChoice()) {
                    addEntry(6, 0, pickChunk(285, labels, 1), null, -1);
                }

                // The row text shows the current enabled state: text 14 when set and text 15 when
                // clear. handleRowChosen flips the flag and rebuilds this menu.
                addEntry(6, 1, enabled ? pickChunk(14, labelRows(), 0) : pickChunk(15, labelRows(), 0), null, -1);
                addEntry(6, 3, pickChunk(33, labelRows(), 0), null, 24);
                addEntry(6, 4, pickChunk(211, labelRows(), 0), null, 25);

                menu = finishBuild();
                break;
            case 8:
                // Catalog prompt. Its yes command is handled in handleCommandChosen(8), which
                // saves and opens the catalog URL.
                beginBuild(8, -3, null, -1, 5, yesItem(), noItem());
                addEntry(8, 0, pickChunk(282, labels, 1), null, -1);
                menu = finishBuild();
                // Building the prompt clears catalogOpened, so the flag is true only if the
                // catalog was opened after the prompt was last built.
                catalogOpened = false;
                break;
            case 9:
                // States 9 and 10 show the same local score list with an OK command. They differ
                // only in the right target: 5 for state 9 and -3 for state 10.
                menu = buildScoreMenu(9, okItem(), -2, null, 5);
                break;
            case 10:
                menu = buildScoreMenu(10, okItem(), -2, null, -3);
                break;
            case 11:
                // Help menu 11 returns to state 5. Its subpages 12, 13, 21, 22 and 23 return to
                // 11.
                menu = buildSimpleMenu(state, 5);
                break;
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
                menu = buildSimpleMenu(state, 11);
                break;
            case 14:
                // About text 29 receives three arguments in order: the application name, version
                // and vendor.
                char[][] items = new char[3][];
                items[0] = appName().toCharArray();
                items[1] = appVersion().toCharArray();
                items[2] = appVendor().toCharArray();
                menu = buildTextMenu(14, -10, pickChunk(28, labelRows(), 0), labelRows(), 0, 29, items, 11);
                break;
            case 15:
                // Yes/no prompt with left target 20 and right target 5.
                beginBuild(15, -3, pickChunk(9, labelRows(), 0), 20, 5, yesItem(), noItem());
                addEntry(15, 0, pickChunk(18, labelRows(), 0), null, -1);
                menu = finishBuild();
                break;
            case 16:
                if (LocalizedTextField.isMultiLanguage()) {
                    beginBuild(16, -2, pickChunk(285, labels, 1), -2, 6, selectItem(), backItem());

                    for (int i = 0; i < LocalizedTextField.getLanguageCount(); i++) {
                        addEntry(16, i, getLanguageName(i), null, -1);
                    }

                    // The extra row's value is getLanguageCount() + 1, one past the gap after the
                    // last language index, and it carries row target 6. For example, with 3
                    // languages the rows have values 0, 1, 2 and 4.
                    addEntry(16, LocalizedTextField.getLanguageCount() + 1, pickChunk(13, labelRows(), 0), null, 6);
                    menu = finishBuild();
                }
                break;
            case 17:
                if (isCommunityMode()) {
                    // no-op
                }

                // Yes/no prompt handled in handleCommandChosen(17). Yes submits the nickname or
                // opens name entry, and no returns to state 5.
                beginBuild(17, -3, null, -1, 5, yesItem(), noItem());
                addEntry(17, 0, pickChunk(284, labels, 1), null, -1);
                menu = finishBuild();
                break;
            case 18:
                // The caret is appended to a copy, so text itself never holds the '_' character.
                char[] text = this.text;
                // The caret is added only while isReady() returns false.
                if (!isReady()) {
                    char[] nameWithCaret = new char[text.length + 1];
                    System.arraycopy(text, 0, nameWithCaret, 0, text.length);
                    nameWithCaret[nameWithCaret.length - 1] = '_';
                    text = nameWithCaret;
                }

                // With an empty name the left command is hidden and the right command is back.
                // Once a character is typed, they become OK and delete. The test reads this.text,
                // not the caret copy, so the caret never counts as typed text.
                beginBuild(18, -4, null, this.text.length != 0 ? -1 : -3, -1, this.text.length != 0 ? okItem() : null, this.text.length != 0 ? deleteItem() : backItem());
                addEntry(18, 0, pickChunk(283, labels, 1), null, -1);
                addEntry(18, 1, text, null, -1);

                menu = finishBuild();
                break;
            case 19:
                // Entered when saveOptions fails in the state 1 flow. handleRowChosen(19) goes on
                // from here to the community path or the main menu.
                beginBuild(19, -3, null, -2, -3, okItem(), backItem());
                addEntry(19, 0, pickChunk(286, labels, 1), null, -1);
                menu = finishBuild();
                break;
            case 20:
                beginBuild(20, -2, pickChunk(9, labelRows(), 0), -2, 15, selectItem(), backItem());
                // Both rows pass the dog name as argument 0. handleRowChosen(20) calls
                // exitApp(true) for row 0 and exitApp(false) for row 1.
                char[][] dogNameArg = new char[1][];
                dogNameArg[0] = DogGame.dogName;
                addEntry(20, 0, pickChunk(16, labelRows(), 0), dogNameArg, -1);
                addEntry(20, 1, pickChunk(17, labelRows(), 0), dogNameArg, -1);
                menu = finishBuild();
                break;
            case 24:
                // Confirmation that names the dog. Any command on it calls returnToMenu(false,
                // false) in handleCommandChosen(24).
                char[][] dogNameRow = new char[1][];
                dogNameRow[0] = DogGame.dogName;
                beginBuild(24, -3, null, -1, 6, yesItem(), noItem());
                addEntry(24, 0, pickChunk(34, labelRows(), 0), dogNameRow, -1);
                menu = finishBuild();
                break;
            case 25:
                beginBuild(25, -3, null, 6, -3, okItem(), backItem());
                // Argument 0 is the main code and argument 1 the optional extra code. The $0 and
                // $1 markers in the text refer to these two arguments.
                char[][] codeRows = new char[2][];
                codeRows[0] = DogGame.getCode();
                codeRows[1] = DogGame.getExtraCode();

                String codeText = new StringBuffer().append(new String(pickChunk(213, labelRows(), 0))).append("\n$0").toString();
                // The second paragraph and its $1 marker are added only when codeRows[1] is
                // non-null.
                if (codeRows[1] != null) {
                    codeText = new StringBuffer().append(codeText).append("\n\n").append(new String(pickChunk(214, labelRows(), 0))).append("\n$1").toString();
                }
                addEntry(25, 0, codeText.toCharArray(), codeRows, -1);
                menu = finishBuild();
                break;
            case 55:
            case 56:
            case 57:
                // The three level sets share one builder, which differs only by set.
                menu = buildLevelMenu(state);
                break;
            case 61:
                // Notice for a locked level, with only an OK command and the caller's backTarget
                // as its left target. handleRowChosen enters this state when the level before the
                // chosen one is still locked.
                beginBuild(state, -3, pickChunk(67, labelRows(), 0), backTarget, -1, okItem(), null);
                addEntry(state, 0, pickChunk(191, labelRows(), 0), null, -1);
                menu = finishBuild();
                break;
            default:
                // The remaining states belong to the community flow and build nothing outside
                // community mode.
                if (!isCommunityMode()) {
                    break;
                }

                switch (state) {
                    case 32:
                        // Wait screen shown while a request is pending. setPendingMenu enters it.
                        menu = buildWaitMenu();
                        break;
                    case 33:
                        // Account menu. Row 0 shows text 228 followed by the nickname, and row 1
                        // shows text 253. Choosing row 0 clears the offline flag, and choosing row
                        // 1 sets it.
                        beginBuild(33, -2, pickChunk(252, labels, 1), -1, -3, selectItem(), backItem());
                        addEntry(33, 0, new StringBuffer().append(new String(pickChunk(228, labels, 1))).append(" ").append(new String(getNickname(true))).toString().toCharArray(), null, -1);
                        addEntry(33, 1, pickChunk(253, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 34:
                        beginBuild(34, -2, pickChunk(251, labels, 1), -1, -3, selectItem(), backItem());
                        // Registration offer. The text of row 0 depends on the community code, and
                        // row 1 (text 253) declines. Row 0 leads to name entry 35, and any other
                        // row marks the account offline.
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            addEntry(34, 0, pickChunk(230, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            addEntry(34, 0, pickChunk(229, labels, 1), null, -1);
                        } else {
                            addEntry(34, 0, pickChunk(266, labels, 1), null, -1);
                        }

                        addEntry(34, 1, pickChunk(253, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 35:
                        // These three codes use a form with two fields: the name, which gets a
                        // caret while not ready, and the digit field below it. Other codes build
                        // only the name field.
                        if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            char[] nameText = this.text;
                            if (!isReady()) {
                                char[] nameWithCaret = new char[nameText.length + 1];
                                System.arraycopy(nameText, 0, nameWithCaret, 0, nameText.length);
                                nameWithCaret[nameWithCaret.length - 1] = '_';
                                nameText = nameWithCaret;
                            }

                            // The digit field is shown as typed, without a caret, because this
                            // state edits the name.
                            char[] hiddenText = digitText;
                            beginBuild(35, -4, pickChunk(231, labels, 1),
                                    -1, -1,
                                    this.text.length != 0 ? selectItem() : null,
                                    this.text.length != 0 ? deleteItem() : backItem());

                            addEntry(35, 1, pickChunk(232, labels, 1), null, -1);
                            if (nameText.length != 0) {
                                addEntry(35, 2, nameText, null, -1);
                            } else {
                                addEntry(35, 2, new char[0], null, -1);
                            }
                            addEntry(35, 3, pickChunk(233, labels, 1), null, -1);

                            if (hiddenText.length != 0) {
                                addEntry(35, 4, hiddenText, null, -1);
                            } else {
                                addEntry(35, 4, new char[0], null, -1);
                            }

                            menu = finishBuild();
                            break;
                        }

                        char[] typedName = this.text;
                        if (!isReady()) {
                            char[] nameWithCaret = new char[typedName.length + 1];
                            System.arraycopy(typedName, 0, nameWithCaret, 0, typedName.length);
                            nameWithCaret[nameWithCaret.length - 1] = '_';
                            typedName = nameWithCaret;
                        }
                        // Single-field form for the other codes, with the cursor placed at 0.
                        beginBuild(35, -4, pickChunk(231, labels, 1), -1, -1, this.text.length != 0 ? selectItem() : null, this.text.length != 0 ? deleteItem() : backItem());
                        addEntry(35, 1, pickChunk(232, labels, 1), null, -1);
                        addEntry(35, 2, typedName, null, -1);
                        menu = finishBuild();
                        menu.setCurrent(0);
                        break;
                    case 36:
                        // The digit field exists only for these codes. Other codes keep the
                        // current menu.
                        if (!TextField.getCommunityCode().equals("CNG") && !TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT")) {
                            break;
                        }
                        char[] hiddenText = digitText;
                        // The caret is always added to the digit field here, since this state
                        // edits it, and the name is shown without one.
                        char[] hiddenWithCaret = new char[hiddenText.length + 1];
                        System.arraycopy(hiddenText, 0, hiddenWithCaret, 0, hiddenText.length);
                        hiddenWithCaret[hiddenWithCaret.length - 1] = '_';
                        hiddenText = hiddenWithCaret;
                        char[] nameText = this.text;
                        // The commands depend on digitText rather than the name. With no digits
                        // typed, the left command is hidden and the right command is back.
                        beginBuild(36, -5, pickChunk(231, labels, 1), -1, -1, digitText.length != 0 ? selectItem() : null, digitText.length != 0 ? deleteItem() : backItem());
                        addEntry(36, 1, pickChunk(232, labels, 1), null, -1);
                        if (nameText.length != 0) {
                            addEntry(36, 2, nameText, null, -1);
                        } else {
                            addEntry(36, 2, new char[0], null, -1);
                        }
                        addEntry(36, 3, pickChunk(233, labels, 1), null, -1);
                        if (hiddenText.length != 0) {
                            addEntry(36, 4, hiddenText, null, -1);
                        } else {
                            addEntry(36, 4, new char[0], null, -1);
                        }
                        menu = finishBuild();
                        // The cursor starts at 3 rather than 0.
                        menu.setCurrent(3);
                        break;
                    case 37:
                        int rowTarget = 35;
                        char[] hintText = replyText;
                        // A registerResult from -39 to 0 replaces replyText with a code-specific hint and
                        // drops the row target. Other results show replyText with target 35.
                        if (registerResult <= 0 && registerResult > -40) {
                            rowTarget = -1;
                            if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                                hintText = pickChunk(235, labels, 1);
                            } else if (TextField.getCommunityCode().equals("CNG")) {
                                hintText = pickChunk(234, labels, 1);
                            } else {
                                hintText = pickChunk(267, labels, 1);
                            }
                        }

                        // The only command is OK. For example, registerResult -5 shows the
                        // code-specific hint with row target -1, while registerResult 1 or -40
                        // shows replyText with target 35, the name entry state.
                        beginBuild(37, -3, null, -2, -3, okItem(), null);
                        addEntry(37, 0, hintText, null, rowTarget);
                        menu = finishBuild();
                        break;
                    case 38:
                        beginBuild(38, -3, null, -2, -3, okItem(), null);
                        // Message shown on the nickname abort path, since 38 is the abort state of
                        // that request. Any code other than SPR, NXT, CNG and IPC gets this screen
                        // with no row.
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            addEntry(38, 0, pickChunk(255, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            addEntry(38, 0, pickChunk(254, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("IPC")) {
                            addEntry(38, 0, pickChunk(269, labels, 1), null, -1);
                        }
                        menu = finishBuild();
                        break;
                    case 39:
                        beginBuild(39, -3, null, -2, -3, okItem(), backItem());
                        addEntry(39, 0, replyText, null, -1);
                        menu = finishBuild();
                        break;
                    case 40:
                        // IPC offers only values 5 to 9, and the other codes offer 0 to 9.
                        // handleRowChosen turns value v into fetchRanking(10 - v): 0 asks for 10, 9
                        // asks for 1.
                        if (TextField.getCommunityCode().equals("IPC")) {
                            // Every branch uses header text 246, left target -2 and right target
                            // 45, so back leads to the community hub.
                            beginBuild(40, -2, pickChunk(246, labels, 1), -2, 45, selectItem(), backItem());
                            addEntry(40, 5, pickChunk(270, labels, 1), null, -1);
                            addEntry(40, 6, pickChunk(271, labels, 1), null, -1);
                            addEntry(40, 7, pickChunk(272, labels, 1), null, -1);
                            addEntry(40, 8, pickChunk(273, labels, 1), null, -1);
                            addEntry(40, 9, pickChunk(274, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            // The SPR/NXT branch and the fallback branch add the same ten rows
                            // with values 0 to 9.
                            beginBuild(40, -2, pickChunk(246, labels, 1), -2, 45, selectItem(), backItem());
                            addEntry(40, 0, pickChunk(256, labels, 1), null, -1);
                            addEntry(40, 1, pickChunk(257, labels, 1), null, -1);
                            addEntry(40, 2, pickChunk(258, labels, 1), null, -1);
                            addEntry(40, 3, pickChunk(259, labels, 1), null, -1);
                            addEntry(40, 4, pickChunk(260, labels, 1), null, -1);
                            addEntry(40, 5, pickChunk(261, labels, 1), null, -1);
                            addEntry(40, 6, pickChunk(262, labels, 1), null, -1);
                            addEntry(40, 7, pickChunk(263, labels, 1), null, -1);
                            addEntry(40, 8, pickChunk(264, labels, 1), null, -1);
                            addEntry(40, 9, pickChunk(265, labels, 1), null, -1);
                        } else {
                            beginBuild(40, -2, pickChunk(246, labels, 1), -2, 45, selectItem(), backItem());
                            addEntry(40, 0, pickChunk(256, labels, 1), null, -1);
                            addEntry(40, 1, pickChunk(257, labels, 1), null, -1);
                            addEntry(40, 2, pickChunk(258, labels, 1), null, -1);
                            addEntry(40, 3, pickChunk(259, labels, 1), null, -1);
                            addEntry(40, 4, pickChunk(260, labels, 1), null, -1);
                            addEntry(40, 5, pickChunk(261, labels, 1), null, -1);
                            addEntry(40, 6, pickChunk(262, labels, 1), null, -1);
                            addEntry(40, 7, pickChunk(263, labels, 1), null, -1);
                            addEntry(40, 8, pickChunk(264, labels, 1), null, -1);
                            addEntry(40, 9, pickChunk(265, labels, 1), null, -1);
                        }

                        menu = finishBuild();
                        // Only CNG places the cursor at 5 at the start.
                        if (TextField.getCommunityCode().equals("CNG")) {
                            menu.setCurrent(5);
                        }
                        break;
                    case 41:
                        // The description row shows the text of the option chosen in state 40. An
                        // optionIndex outside the listed values leaves desc[0] null.
                        int selectedOption = optionIndex;
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            // Codes outside the four named ones build nothing here.
                            if (!TextField.getCommunityCode().equals("IPC")) {
                                break;
                            }

                            char[][] desc = new char[1][];
                            switch (selectedOption) {
                                case 5:
                                    desc[0] = pickChunk(270, labels, 1);
                                    break;
                                case 6:
                                    desc[0] = pickChunk(271, labels, 1);
                                    break;
                                case 7:
                                    desc[0] = pickChunk(272, labels, 1);
                                    break;
                                case 8:
                                    desc[0] = pickChunk(273, labels, 1);
                                    break;
                                case 9:
                                    desc[0] = pickChunk(274, labels, 1);
                                    break;
                            }
                            // The left command is extraItemA with target 45, and the right command
                            // is back with target 40. Both branches build this same layout.
                            beginBuild(41, -3, null, 45, 40, extraItemA(), backItem());
                            addEntry(41, 0, pickChunk(248, labels, 1), desc, -1);
                            menu = finishBuild();
                            break;
                        }

                        char[][] desc = new char[1][];
                        switch (selectedOption) {
                            case 0:
                                desc[0] = pickChunk(256, labels, 1);
                                break;
                            case 1:
                                desc[0] = pickChunk(257, labels, 1);
                                break;
                            case 2:
                                desc[0] = pickChunk(258, labels, 1);
                                break;
                            case 3:
                                desc[0] = pickChunk(259, labels, 1);
                                break;
                            case 4:
                                desc[0] = pickChunk(260, labels, 1);
                                break;
                            case 5:
                                desc[0] = pickChunk(261, labels, 1);
                                break;
                            case 6:
                                desc[0] = pickChunk(262, labels, 1);
                                break;
                            case 7:
                                desc[0] = pickChunk(263, labels, 1);
                                break;
                            case 8:
                                desc[0] = pickChunk(264, labels, 1);
                                break;
                            case 9:
                                desc[0] = pickChunk(265, labels, 1);
                                break;
                        }
                        beginBuild(41, -3, null, 45, 40, extraItemA(), backItem());
                        addEntry(41, 0, pickChunk(248, labels, 1), desc, -1);
                        menu = finishBuild();
                        break;
                    case 42:
                        beginBuild(42, -3, null, -2, -3, okItem(), null);
                        addEntry(42, 0, pickChunk(249, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 43:
                        // Message screens 42 and 43 offer only OK. handleRowChosen sends both back
                        // to hub 45.
                        beginBuild(43, -3, null, -2, -3, okItem(), null);
                        addEntry(43, 0, pickChunk(243, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 44:
                        if (TextField.getCommunityCode().equals("IPC")) {

                        }

                        // Top list, with the same header text 281 as the local score list. It has
                        // no left command, and back returns to 45.
                        beginBuild(44, -9, pickChunk(281, labels, 1), -2, 45, null, backItem());
                        // An empty list shows text 250 in place of ranks.
                        if (topList.count == 0) {
                            addEntry(44, 0, pickChunk(250, labels, 1), null, -1);
                        } else {
                            int count = topList.count;
                            for (int i = 0; i < count; i++) {
                                // Row values are 1-based ranks, and each line comes from
                                // formatEntry. For example, the first name in topList gets value 1
                                // and a line starting with "1".
                                addEntry(44, i + 1, formatEntry(i + 1, topList.names[i].toCharArray(), topList.values[i]), null, -1);
                            }
                        }

                        // A rank of 0 counts as no rank and picks the text without a number. The
                        // wrapped text goes to rankLines, not into the menu.
                        if (topList.version != 0) {
                            char[][] rankArgs = new char[1][];
                            rankArgs[0] = new StringBuffer().append("").append(topList.version).toString().toCharArray();
                            rankLines = GameScreen.wrapMenuText(getMenuFont(), pickChunk(275, labels, 1), screenWidth, rankArgs);
                        } else {
                            rankLines = GameScreen.wrapMenuText(getMenuFont(), pickChunk(276, labels, 1), screenWidth, null);
                        }

                        menu = finishBuild();
                        break;
                    case 45:
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            // The hub title depends on the code. Rows 0 and 1 are the same in
                            // every branch. handleRowChosen(45) reads value 0 as the top list, 1
                            // as the rating menu, 3 as recommended games and 2 as the lobby link.
                            beginBuild(45, -2, pickChunk(159, labelRows(), 0), -2, 5, selectItem(), backItem());
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            beginBuild(45, -2, pickChunk(158, labelRows(), 0), -2, 5, selectItem(), backItem());
                        } else {
                            beginBuild(45, -2, pickChunk(160, labelRows(), 0), -2, 5, selectItem(), backItem());
                        }

                        if (TextField.getCommunityCode().equals("IPC")) {
                            addEntry(45, 0, pickChunk(236, labels, 1), null, -1);
                            addEntry(45, 1, pickChunk(240, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            addEntry(45, 0, pickChunk(236, labels, 1), null, -1);
                            addEntry(45, 1, pickChunk(240, labels, 1), null, -1);
                        } else {
                            addEntry(45, 0, pickChunk(236, labels, 1), null, -1);
                            addEntry(45, 1, pickChunk(240, labels, 1), null, -1);
                        }

                        // Row 3 is added for SPR, NXT and CNG. Row 2 is added only for SPR, after
                        // row 3. handleRowChosen reads these values per code.
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            addEntry(45, 3, pickChunk(238, labels, 1), null, -1);
                            if (TextField.getCommunityCode().equals("SPR")) {
                                addEntry(45, 2, pickChunk(241, labels, 1), null, -1);
                            }
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            addEntry(45, 3, pickChunk(237, labels, 1), null, -1);
                        }

                        menu = finishBuild();
                        break;
                    case 46:
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        // Shown only for these three codes. Its OK and back commands lead to hub
                        // 45.
                        beginBuild(46, -3, null, -2, -3, okItem(), backItem());
                        addEntry(46, 0, pickChunk(239, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 47:
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        // Recommended games list, with no left command, left target -4 and back to
                        // 45.
                        beginBuild(47, -3, pickChunk(238, labels, 1), -4, 45, null, backItem());

                        StringBuffer sb = new StringBuffer();
                        sb.insert(0, pickChunk(244, labels, 1));
                        sb.append("\n\n");

                        // Names follow text 244 and a blank line. The first name is preceded by a
                        // space and later ones by a comma with no space, so games A and B give
                        // "<text 244>\n\n A,B". An empty vector leaves only the heading and the
                        // blank line.
                        for (int i = 0; i < TextField.recommendedGames.size(); i++) {
                            String value = (String) TextField.recommendedGames.elementAt(i);
                            if (i == 0) {
                                sb.append(' ');
                            } else {
                                sb.append(',');
                            }

                            sb.append(value);
                        }

                        // Copies the buffer into a char array of exactly its length for the row.
                        char[] sbText = new char[sb.length()];
                        sb.getChars(0, sb.length(), sbText, 0);
                        addEntry(47, 0, sbText, null, -4);
                        menu = finishBuild();
                        break;
                    case 48:
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        beginBuild(48, -3, null, -2, -3, okItem(), null);
                        addEntry(48, 0, pickChunk(245, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 52:
                        // Prompt to submit the score. In handleCommandChosen(52), yes sends
                        // lastScore and any other command returns to mode 5. The text is 278 for
                        // CNG and 280 for all other codes.
                        beginBuild(52, -3, null, -1, -1, yesItem(), noItem());
                        if (TextField.getCommunityCode().equals("CNG")) {
                            addEntry(52, 0, pickChunk(278, labels, 1), null, -1);
                        } else {
                            addEntry(52, 0, pickChunk(280, labels, 1), null, -1);
                        }
                        menu = finishBuild();
                        break;
                    case 53:
                        // States 53 and 54 offer only OK. handleRowChosen pages through them and
                        // returns to mode 5 at the end.
                        beginBuild(53, -3, null, -2, -3, okItem(), null);
                        addEntry(53, 0, pickChunk(277, labels, 1), null, -1);
                        menu = finishBuild();
                        break;
                    case 54:
                        beginBuild(54, -3, null, -2, -3, okItem(), null);
                        // A null replyText falls back to a fixed text.
                        if (replyText == null) {
                            addEntry(54, 0, pickChunk(279, labels, 1), null, -1);
                        } else {
                            addEntry(54, 0, replyText, null, -1);
                        }
                        menu = finishBuild();
                        break;
                }
                break;
        }
        return menu;
    }

    /**
     * Build simple menu (e.g., 11, 51)
     */
    public final TileMap buildSimpleMenu(int state, int rightTarget) {
        // Stays null for any state without a case, so callers get null.
        TileMap map = null;
        switch (state) {
            case 11:
            case 51:
                // States 11 and 51 share one layout. rightTarget becomes the right command's
                // target, and states without a case return null.
                char[] title = pickChunk(8, labelRows(), 0);
                beginBuild(state, -2, title, -2, rightTarget, selectItem(), backItem());
                // Row values and row targets: 1 opens 13, 11 opens 21, 22 opens 22, 23 opens 23,
                // and 8 opens the about page 14.
                addEntry(state, 1, pickChunk(20, labelRows(), 0), null, 13);
                addEntry(state, 11, pickChunk(19, labelRows(), 0), null, 21);
                addEntry(state, 22, pickChunk(21, labelRows(), 0), null, 22);
                addEntry(state, 23, pickChunk(22, labelRows(), 0), null, 23);
                addEntry(state, 8, pickChunk(28, labelRows(), 0), null, 14);
                map = finishBuild();
                break;
            case 12:
                // Subpage 12 has no header. Pages 13, 21, 22 and 23 use the text of the row that
                // opens them on menu 11 as their header.
                map = buildTextMenu(state, -10, null, labelRows(), 0, 23, null, rightTarget);
                break;
            case 13:
                map = buildControlsMenu(state, 25, rightTarget);
                break;
            case 21:
                map = buildTextMenu(state, -10, pickChunk(19, labelRows(), 0), labelRows(), 0, 23, null, rightTarget);
                break;
            case 22:
                map = buildTextMenu(state, -10, pickChunk(21, labelRows(), 0), labelRows(), 0, 26, null, rightTarget);
                break;
            case 23:
                map = buildTextMenu(state, -10, pickChunk(22, labelRows(), 0), labelRows(), 0, 27, null, rightTarget);
                break;
        }
        return map;
    }

    /**
     * Build the controls text menu, whose text takes the menu command's label as its first argument
     */
    public final TileMap buildControlsMenu(int state, int textId, int rightTarget) {
        char[][] args = new char[2][];
        // The menu command's label (text 30) fills argument 0, and argument 1 stays null.
        args[0] = (char[]) menuItem();

        // The controls page uses text 20, the same text as its row on menu 11, as its header.
        return buildTextMenu(state, -10, pickChunk(20, labelRows(), 0), labelRows(), 0, textId, args, rightTarget);
    }

    /**
     * Build text menu
     */
    public final TileMap buildTextMenu(int state, int stride, char[] header, char[][] labels, int baseOffset, int textId, char[][] args, int rightTarget) {
        // A text page is one row holding the whole text and its arguments. It has no left command
        // and left target -1, and back uses rightTarget.
        beginBuild(state, stride, header, -1, rightTarget, null, backItem());
        addEntry(state, 0, pickChunk(textId, labels, baseOffset), args, -1);

        return finishBuild();
    }

    /**
     * Build list menu from arrays
     */
    public final TileMap buildScoreMenu(int state, Object leftItem, int leftTarget, Object rightItem, int rightTarget) {
        // The caller chooses both commands and both targets. The header is text 281.
        beginBuild(state, -8, pickChunk(281, labels, 1), leftTarget, rightTarget, leftItem, rightItem);

        // Rows follow the local table up to the first null name, and row values are ranks starting
        // at 1.
        int count = countNames();
        for (int i = 0; i < count; i++) {
            addEntry(state, i + 1, formatEntry(i + 1, names[i], scores[i]), null, -1);
        }

        return finishBuild();
    }

    /**
     * Release menu texts and images
     */
    public final void releaseMenuAssets() {
        // Menu texts from labels cannot be read again until prepareMenu reloads them. reset() runs
        // last, after the texts and images are dropped.
        this.labels = null;
        this.icon = null;
        setMenuImage(null);

        reset();
    }

    private void resendScore() {
        // An unsentScore of -1 means there is nothing to resend.
        if (unsentScore != -1) {
            // Called before each new rating, top list or recommended games request, so a score
            // that was not sent goes out first.
            requests.enqueueResend(unsentScore, "", self);
        }
    }

    /**
     * Handles a row picked on menu state id. current is the row's value rather than its position,
     * except on the level sets, which read the cursor.
     */
    public final void handleRowChosen(TileMap menu, int id) {
        int current = menu.getCurrentValue();
        switch (id) {
            case 0:
                if (LocalizedTextField.isMultiLanguage()) {
                    // The language is set first, the options are saved, and then mode 11 follows.
                    setLanguage(current);
                    saveOptions(-1);
                    setMode(11);
                    return;
                }
                break;
            case 1:
                // Choosing the row in state 1 counts as a yes.
                handleCommandChosen(menu, id, yesItem());
                return;
            case 3:
                // This is the same choice as handleTimeout(3): demo mode goes to mode 9, and any
                // other mode goes to main menu state 5.
                if (TextField.isDemoMode()) {
                    setMode(9);
                } else {
                    enterState(5);
                }
                return;
            case 5:
                // Values 0 and 1 go to mode 9. Value 2 submits the stored nickname in community
                // mode while online, and otherwise opens name entry 18.
                if (current == 0) {
                    setMode(9);
                    return;
                } else if (current == 2) {
                    if (isCommunityMode() && !offline) {
                        submitName(getNickname(false));
                        setMode(9);
                        return;
                    }
                    enterState(18);
                    return;
                } else if (current == 1) {
                    setMode(9);
                    return;
                }
                break;
            case 6:
                if (LocalizedTextField.isMultiLanguage()) {
                    if (current == 0) {
                        enterState(16);
                        return;
                    }
                }

                if (current == 1) {
                    setEnabled(!enabled);
                    saveOptions(-1);
                    if (enabled) {
                        // The sound plays only after switching on.
                        play(5, 0);
                    }
                    // enterState(6) rebuilds the menu so the toggle row shows its new text. The
                    // position is saved before and restored after, so the cursor stays on the
                    // toggled row.
                    int cursor = currentMenu.getCurrent();
                    enterState(6);
                    currentMenu.setCurrent(cursor);
                    return;
                } else {
                    return;
                }
            case 16:
                if (LocalizedTextField.isMultiLanguage()) {
                    // Unlike state 0, this sets mode 10 and saves the options afterwards.
                    setLanguage(current);
                    setMode(10);
                    saveOptions(-1);
                    return;
                }
                break;
            case 19:
                if (isCommunityMode()) {
                    // A stored nickname leads straight to account menu 33. Without one, the
                    // nickname is requested first.
                    if (getNickname(false) != null && getNickname(false).length != 0) {
                        enterState(33);
                        return;
                    }

                    // The wait screen is entered before the request starts, so pendingRequest
                    // already holds 33 when checkAccount runs. An abort returns to 38.
                    setPendingMenu(33, 38);
                    requests.enqueueNicknameRequest(self);
                    return;
                } else {
                    // Outside community mode this screen leads back to the main menu.
                    returnToMain();
                }
                return;
            case 20:
                // Row 0 passes true, and any other row passes false.
                exitApp(current == 0);
                return;
            case 55:
            case 56:
            case 57:
                int position = currentMenu.getCurrent();
                // page is 256 for state 55, 512 for state 56 and 768 for state 57.
                int page = 256;
                if (id == 57) {
                    page = 768;
                } else if (id == 56) {
                    page = 512;
                }

                // Index of the first level of the chosen set (7 levels per set)
                int firstLevel = ((page >> 8) - 1) * 7;
                // With page 512, firstLevel is (2 - 1) * 7 = 7. Position 0 always opens the set's
                // first level and calls resetProgress.
                if (position == 0) {
                    DogGame.world.page = page;
                    DogGame.world.cursor = firstLevel;
                    DogGame.world.resetProgress();
                    setMode(8);
                    DogGame.setCommands(62, 30);
                    DogGame.dog.requestLevel(page);
                    return;
                } else if (GameMenu.unlocked[firstLevel + position - 1]) {
                    DogGame.world.page = page;
                    DogGame.world.cursor = firstLevel + position;
                    setMode(8);
                    DogGame.setCommands(62, 30);
                    // Positions 1 to 6 stay below 256, so the OR keeps the page bits intact.
                    DogGame.dog.requestLevel(page | position);
                    return;
                } else {
                    // A locked level shows notice state 61 and does not start a level.
                    enterState(61);
                    return;
                }
            default:
                if (isCommunityMode()) {
                    switch (id) {
                        case 33:
                            // Value 0 clears the offline flag and value 1 sets it. A set flag stops
                            // later automatic submits and local progress saves.
                            if (current == 0) {
                                offline = false;
                                returnToMain();
                                return;
                            } else if (current == 1) {
                                offline = true;
                                returnToMain();
                                return;
                            }
                            return;
                        case 34:
                            if (current == 0) {
                                enterState(35);
                                break;
                            }
                            // Any row other than 0 returns to the main menu and marks the account
                            // offline.
                            returnToMain();
                            offline = true;
                            return;
                        case 35:
                            // An empty name does nothing. Codes other than the three named ones
                            // register at once with the name only, and an abort returns to 35.
                            if (text.length > 0) {
                                if (!TextField.getCommunityCode().equals("CNG") && !TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT")) {
                                    setPendingMenu(35, 35);
                                    requests.enqueueRegister(new String(text), null, self);
                                    return;
                                }
                                // These codes first move on to the digit field.
                                enterState(36);
                                return;
                            }
                            return;
                        case 36:
                            // Both the name and the digits are sent, and an empty digit field does
                            // nothing.
                            if (digitText.length > 0) {
                                setPendingMenu(36, 36);
                                requests.enqueueRegister(new String(text), new String(digitText), self);
                                return;
                            }
                            return;
                        case 37:
                        case 38:
                        case 39:
                            returnToMain();
                            return;
                        case 40:
                            resendScore();
                            optionIndex = current;
                            setPendingMenu(40, 40);
                            // The rating sent is 10 minus the value: value 0 sends 10, and value 7
                            // sends 3.
                            requests.enqueueRating(10 - current, null, self);
                            return;
                        case 41:
                        case 42:
                        case 43:
                        case 46:
                        case 47:
                        case 48:
                            // These result and information screens return to hub 45.
                            enterState(45);
                            return;
                        case 45:
                            if (current == 1) {
                                enterState(40);
                                return;
                            } else if (current == 0) {
                                resendScore();
                                // Aborting the top list request returns to hub 45. The request is
                                // sent with an empty string and 0.
                                setPendingMenu(44, 45);
                                requests.enqueueTopList("", 0, self);

                                return;
                            } else if (TextField.getCommunityCode().equals("SPR") ||
                                    TextField.getCommunityCode().equals("CNG") ||
                                    TextField.getCommunityCode().equals("NXT")) {
                                if (current == 3) {
                                    resendScore();
                                    setPendingMenu(3, 45);
                                    requests.enqueueRecommendedGames(self);
                                    return;
                                }
                            }

                            if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                                if (current == 2) {
                                    // For SPR and NXT, value 2 opens a lobby URL made by joining
                                    // two application properties.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(App.getMidlet().getAppProperty("PCS-Game-Lobby-URI"));
                                    sb.append(App.getMidlet().getAppProperty("PCS-Game-Main"));
                                    UrlLauncher.openUrl(sb.toString());
                                    return;
                                }
                            }
                            return;
                        case 53:
                        // At its end the Envelope returns to mode 5. Otherwise it pages down
                        // once.
                        case 54:
                            if (isAtEnd()) {
                                setMode(5);
                                return;
                            } else {
                                pageDown();
                                return;
                            }
                        default:
                            break;
                    }
                }

                break;
        }
    }

    /**
     * Handles a timeout on menu state id. Only state 3 and, in community mode, wait screen 32 do
     * anything.
     */
    public final void handleTimeout(int id) {
        switch (id) {
            case 3:
                if (TextField.isDemoMode()) {
                    setMode(9);
                } else {
                    enterState(5);
                }
                return;
            case 4:
                return;
            default:
                if (!isCommunityMode()) {
                    return;
                }

                switch (id) {
                    case 32:
                        cancelRequests();
                        // The request is stopped first, then pendingRequest picks the timeout
                        // handler.
                        // States without a handler only stop the request.
                        switch (this.pendingRequest) {
                            case 44:
                                onTopListFailed();
                                return;
                            case 3:
                                onRecommendedGamesFailed();
                                return;
                            case 33:
                                // The nickname failure callback receives -1 as its argument.
                                onNicknameFailed(-1);
                                break;
                            case 35:
                            case 36:
                                onRegisterFailed(null, -1);
                                return;
                            case 40:
                                onRateFailed();
                                return;
                            case 52:
                                onScoreFailed();
                            default:
                                return;
                        }
                    default:
                        return;
                }
        }
    }

    /**
     * Ticks for state 3 toggle its prompt, and ticks for state 1 run the countdown. Ticks for any
     * other state are ignored.
     */
    public final void handleTick(int id) {
        if (id == 3) {
            // Toggling promptVisible and rebuilding state 3 switches its row between the text and
            // an empty line.
            promptVisible = !promptVisible;
            buildStateMenu(id, -1);
            return;
        } else if (id == 1) {
            remaining--;
            // Starting at 10, the rebuilds show 9 down to 0. The eleventh tick drops remaining to
            // -1 and leaves state 1 by the same path as an answer, but it does not change enabled.
            if (remaining < 0) {
                if (!saveOptions(-1)) {
                    enterState(19);
                    return;
                } else {
                    if (isCommunityMode()) {
                        if (getNickname(false) != null && getNickname(false).length != 0) {
                            enterState(33);
                            return;
                        }

                        setPendingMenu(33, 38);

                        requests.enqueueNicknameRequest(self);
                        return;
                    } else {
                        returnToMain();
                    }
                    return;
                }
            }

            // The countdown row is rebuilt only while time remains.
            buildStateMenu(id, -1);
        }
    }

    /**
     * Handles a command chosen on menu state id. object is compared by identity with the command
     * items, such as yesItem() and backItem().
     */
    public final void handleCommandChosen(TileMap menu, int id, Object object) {
        switch (id) {
            case 1:
                // Yes switches the option on and no switches it off. Any other command keeps the
                // flag, and the options are saved in every case.
                if (object == yesItem()) {
                    setEnabled(true);
                } else if (object == noItem()) {
                    setEnabled(false);
                }

                if (!saveOptions(-1)) {
                    // A failed save opens state 19 instead of going on.
                    enterState(19);
                } else {
                    if (isCommunityMode()) {
                        if (getNickname(false) != null && getNickname(false).length != 0) {
                            enterState(33);
                        } else {
                            setPendingMenu(33, 38);

                            requests.enqueueNicknameRequest(self);
                        }
                    } else {
                        returnToMain();
                    }
                }
                return;
            case 7:
                return;
            case 8:
                if (object == yesItem()) {
                    // The options and progress are saved before the catalog URL opens, and then
                    // main state 5 is entered.
                    saveOptions(-1);
                    saveProgress(-1);

                    UrlLauncher.openUrl(App.getMidlet().getAppProperty("UNITYGAMECATALOGURL"));
                    catalogOpened = true;

                    enterState(5);
                    return;
                }

                break;
            case 17:
                // Yes behaves like main menu value 2: it submits the stored nickname when in
                // community mode and online, and otherwise opens name entry.
                if (object == yesItem()) {
                    if (isCommunityMode() && !offline) {
                        submitName(getNickname(false));
                        setMode(9);
                        return;
                    }
                    enterState(18);

                    return;
                }

                if (object == noItem()) {
                    enterState(5);
                    return;
                }
                break;
            case 24:
                // Every command on state 24 leads to the same call.
                returnToMenu(false, false);
                return;
            case 28:
                return;
            case 29:
            case 30:
                return;
            case 18:
                if (object == okItem() || object == selectItem()) {
                    // OK or select with an empty name does nothing.
                    if (text.length > 0) {
                        submitName(text);
                        setMode(9);
                    }
                    return;
                } else if (object == deleteItem()) {
                    deleteLast();
                    return;
                } else if (object == backItem()) {
                    enterState(5);
                    return;
                }
                break;
            default:
                if (isCommunityMode()) {
                    switch (id) {
                        case 32:
                            // Only the cancel command acts: it stops the pending requests and
                            // enters the stored abortState.
                            if (object == cancelItem()) {
                                cancelRequests();
                                enterState(abortState);
                            }
                            return;
                        case 33:
                            int current;
                            // Same handling as handleRowChosen(33): value 0 clears the offline
                            // flag, and value 1 sets it.
                            if ((current = menu.getCurrentValue()) == 0) {
                                offline = false;
                                returnToMain();
                                return;
                            } else if (current == 1) {
                                offline = true;
                                returnToMain();
                                return;
                            }
                            return;
                        case 34:
                            if (object == selectItem()) {
                                // Select on row 0 opens name entry. Any other row marks the
                                // account offline and returns to the main menu.
                                if ((current = menu.getCurrentValue()) == 0) {
                                    enterState(35);
                                } else {
                                    offline = true;
                                    returnToMain();
                                }
                            }
                            return;
                        case 35:
                            if (object == selectItem() || object == okItem()) {
                                if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                                    enterState(36);
                                } else {
                                    setPendingMenu(35, 35);
                                    requests.enqueueRegister(new String(text), null, self);
                                }
                                return;
                            } else if (object == deleteItem()) {
                                deleteLast();
                                return;
                            } else if (object == backItem()) {
                                // Back from name entry returns to registration offer 34.
                                enterState(34);
                                return;
                            }
                            break;
                        case 36:
                            if (object == selectItem() || object == okItem()) {
                                setPendingMenu(36, 36);
                                requests.enqueueRegister(new String(text), new String(digitText), self);
                                return;
                            } else if (object == deleteItem()) {
                                deleteLastDigit();
                                return;
                            } else if (object == backItem()) {
                                // Back from the digit field returns to name entry 35.
                                enterState(35);
                                return;
                            }
                            return;
                        case 40:
                            if (object == selectItem()) {
                                // This uses the same 10 - value mapping as handleRowChosen.
                                int choice = menu.getCurrentValue();
                                resendScore();
                                optionIndex = choice;
                                setPendingMenu(40, 40);
                                requests.enqueueRating(10 - choice, null, self);
                                return;
                            }

                            // Any command other than select returns to hub 45.
                            enterState(45);
                            return;
                        case 52:
                            if (object == yesItem()) {
                                // The wait state is set before submitScore runs. lastScore holds
                                // the score stored by addScore.
                                setPendingMenu(52, 5);
                                submitScore(lastScore);
                            } else {
                                // Any answer other than yes returns to mode 5 without submitting.
                                setMode(5);
                            }
                            return;
                        default:
                            break;
                    }
                }

                break;
        }
    }

    /**
     * Remember the pending request and the state to return to, then show the wait screen
     */
    public final void setPendingMenu(int request, int abortTo) {
        // pendingRequest names the pending request, and getPendingRequest and the timeout
        // handling read it.
        // abortState is the state an abort returns to.
        pendingRequest = request;
        abortState = abortTo;
        enterState(32);
    }

    /**
     * Build the wait screen shown while a request is pending
     */
    public final TileMap buildWaitMenu() {
        // With abortState -1 there is no cancel command and the right target is -3. Otherwise
        // cancel is offered with target -1.
        beginBuild(32, -3, null, -3, this.abortState == -1 ? -3 : -1, null, this.abortState == -1 ? null : cancelItem());
        addEntry(32, 0, pickChunk(227, labels, 1), null, -1);
        TileMap menu = finishBuild();
        menu.setPage(60000);
        return menu;
    }

    public final void onTextChanged() {
        // On screen 5 with a world loaded, the world is refreshed instead of a menu being rebuilt.
        if (DogGame.currentScreen == 5 && DogGame.world != null) {
            DogGame.world.refresh();
            return;
        }

        // Rebuild the current menu
        enterState(menuState);
    }

    public final void onDownKey() {
        // With these codes, DOWN in the name field moves to the hidden field.
        if (menuState == 35) {
            if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                enterState(36);
                return;
            }
        }
    }

    public final void onUpKey() {
        // With these codes, UP in the hidden field moves back to the name field.
        if (menuState == 36) {
            if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                enterState(35);
                return;
            }
        }
    }

    /**
     * Add new score; its rank is kept in insertIndex, or -1 if it was not added.
     */
    public final void addScore(char[] name, int score) {
        // In community mode the score is only kept in lastScore for a later submit. The local
        // table and insertIndex stay unchanged.
        if (isCommunityMode()) {
            this.lastScore = score;
            return;
        }

        // A null or empty name is stored as "DEFAULT".
        if (name == null || name.length == 0) {
            name = "DEFAULT".toCharArray();
        }

        this.insertIndex = insertSorted(name, score);
        this.lastScore = score;

        // Progress is saved only when the score entered the table and the community offline flag is
        // clear.
        if (this.insertIndex != -1) {
            if (!offline) {
                saveProgress(-1);
            }
        }
    }

    /**
     * Insert with sorting.
     */
    public final int insertSorted(char[] name, int score) {
        // Stays -1 when the walk reaches the end of scores without finding a smaller entry.
        int result = -1;

        int i = 0;
        do {
            if (i >= this.scores.length) {
                break;
            }

            // The walk passes every entry greater than or equal to the new score, so a tie goes
            // after the existing equal scores.
            if (score <= this.scores[i]) {
                i++;
            } else {
                // Entries from i onwards shift down one place and the last one drops off. names
                // and scores must have the same length to stay paired.
                System.arraycopy(this.names, i, this.names, i + 1, this.names.length - i - 1);
                System.arraycopy(this.scores, i, this.scores, i + 1, this.scores.length - i - 1);

                this.names[i] = name;
                this.scores[i] = score;

                // For example, scores {500, 300, 200} with a new 300 stops at i = 2, gives {500,
                // 300, 300}, drops 200 and returns rank 3.
                result = i + 1;
                break;
            }
        } while (true);

        return result;
    }

    /**
     * Format score line: position, name and score with their label texts
     */
    private char[] formatEntry(int i, char[] name, int score) {
        StringBuffer sb = new StringBuffer();

        // Rank, text 226, the name cut to six characters, text 225 and the score, separated by
        // spaces. Rank 2 with 1500 reads "2<226> NAME <225> 1500".
        sb.append(i);
        sb.append(pickChunk(226, labels, 1));
        sb.append(" ");
        sb.append(truncateName(name, 6));
        sb.append(" ");
        sb.append(pickChunk(225, labels, 1));
        sb.append(" ");
        sb.append(score);

        return sb.toString().toCharArray();
    }

    /**
     * Truncate name to maxLength, appending a marker text when cut
     */
    private char[] truncateName(char[] name, int maxLength) {
        StringBuffer sb = new StringBuffer();
        // name must not be null. A 7-character name keeps its first 6 characters plus text 163. A
        // name of 6 characters or fewer is kept whole, and an empty name gives an empty array.
        if (name.length > maxLength) {
            sb.append(name, 0, maxLength);
            sb.append(pickChunk(163, labelRows(), 0));
        } else if (name.length > 0) {
            sb.append(name, 0, name.length);
        }

        return sb.toString().toCharArray();
    }

    /**
     * Count names until null
     */
    public final int countNames() {
        int count = 0;
        // Scans at most 10 entries and stops at the first null.
        for (int i = 0; i < 10 && this.names[i] != null; i++) {
            count++;
        }
        return count;
    }

    /**
     * Check catalog URL property exists
     */
    public static boolean isCatalogAvailable() {
        // True only when the application property for the catalog URL is present.
        if (App.getMidlet().getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }

        return false;
    }

    public final int getPendingRequest() {
        return pendingRequest;
    }

    /**
     * Return to main menu
     */
    public final void returnToMain() {
        // Mode 5 is set before state 5 is entered.
        setMode(5);
        enterState(5);
    }

    /**
     * Receives either the name typed in state 18 or the stored nickname in community mode, and
     * each caller then sets mode 9.
     */
    public abstract void submitName(char[] name);

    public abstract Image loadBanner();
}
