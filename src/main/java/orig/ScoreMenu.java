package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu/UI screen. Handles game state transitions, menu building/input, language/progress flow, and high score/community interactions.
 */
public abstract class ScoreMenu extends BaseScreen {

    /**
     * 1-based rank of the last score added to the table, or -1 when it did not enter. Every cast
     * of this needs the concrete subclass to be each of the cast types.
     */
    public int insertIndex;

    /**
     * State of the pending request, set by setPendingMenu.
     */
    public int state5;

    public boolean expanded;

    /**
     * State an abort returns to, where -1 hides the abort item.
     */
    private int pendingAction;
    /**
     * Countdown shown in state 1, restarted at 10 by handleEnter(2).
     */
    private int remaining;
    public char[][] labels;
    public int optionIndex;
    public char[][] hints;
    public int selectedIndex2;
    /**
     * Kept in descending order in step with names by insertSorted.
     */
    public int[] scores;
    public char[][] names;
    /**
     * 55 skips loading the menu image in handleEnter.
     */
    public int screenId = 5;
    public static boolean catalogOpened = false;
    public Image icon;

    /**
     * Prepare menu resources; state 2 restarts the countdown instead
     */
    public final boolean handleEnter(int state) {
        // State 2 only restarts the countdown at 10. Every other state loads the labels, and sets
        // the menu image unless screenId is 55.
        if (state == 2) {
            remaining = 10;
        } else {
            // labels must be loaded before any state builds text with pickChunk(..., labels, 1).
            labels = ((LocalizedTextField) this).loadTexts(1);
            if (screenId != 55) {
                ((MenuScreen) this).setMenuImage(ImageLoader.loadImage("/pawMotif.png"));
            }
        }
        return true;
    }

    /**
     * Cycle the level set menus (55 -> 57 -> 56 -> 55)
     */
    public final void onKeyDown2(int id) {
        // Each test reads the parameter, not the new state, so only one branch runs even though
        // the tests are not chained with else.
        if (id == 55) {
            ((StateRunner) this).enterState(57);
        }
        if (id == 57) {
            ((StateRunner) this).enterState(56);
        }
        if (id == 56) {
            ((StateRunner) this).enterState(55);
        }
    }

    /**
     * Cycle the level set menus (55 -> 56 -> 57 -> 55)
     */
    public final void onKeyUp(int id) {
        // This is the same single match as onKeyDown2, in the reverse cycle order.
        if (id == 55) {
            ((StateRunner) this).enterState(56);
        }
        if (id == 56) {
            ((StateRunner) this).enterState(57);
        }
        if (id == 57) {
            ((StateRunner) this).enterState(55);
        }
    }

    /**
     * Draw the top sprite frame on the level set menus
     */
    public static void paintSign(Graphics g, int state) {
        // Draws only on the level set menus, and only once the sprite exists.
        if ((state == 55 || state == 56 || state == 57) && GameBase.backgroundSprites != null) {
            GameBase.backgroundSprites.drawFrame(g, 0, 0, DogGame.screenHeight / 2, 1);
        }
    }

    /**
     * Draw the bottom sprite frame on the level set menus
     */
    public static void paintBanner(Graphics g, int state) {
        if ((state == 55 || state == 56 || state == 57) && GameBase.backgroundSprites != null) {
            GameBase.backgroundSprites.drawFrame(g, 1, DogGame.screenWidth, DogGame.screenHeight / 2, 8);
        }
    }

    /**
     * Build level menu state (55, 56, 57)
     */
    private TileMap buildLevelMenu(int state) {
        // Each set lists exactly seven label ids, and the matching id array in DogGame.world must
        // hold at least seven values, one per row.
        int[] labels1 = {69, 70, 71, 72, 73, 74, 75};
        int[] labels2 = {77, 78, 79, 80, 81, 82, 83};
        int[] labels3 = {85, 86, 87, 88, 89, 90, 91};

        // State 56 is the default, so any state other than 55 or 57 builds the 56 menu.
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

        StringBuffer title = new StringBuffer();
        title.append(((TextResource) this).pickChunk(65, ((MenuScreen) this).labelRows(), 0));
        title.append("\n");
        title.append(((TextResource) this).pickChunk(titleId, ((MenuScreen) this).labelRows(), 0));

        ((StateRunner) this).beginBuild(state, -2, title.toString().toCharArray(), -2, 5, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
        for (int i = 0; i < labels.length; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append(((TextResource) this).pickChunk(labels[i], ((MenuScreen) this).labelRows(), 0));
            sb.append("\n");
            sb.append(Integer.toString(values[i]));
            ((StateRunner) this).addEntry(state, 5, sb.toString().toCharArray(), null, -1);
        }
        return ((StateRunner) this).finishBuild();
    }

    /**
     * Build menu state
     */
    public final TileMap setKeyState(int state, int backTarget) {
        // Starts from the current menu, so states that build nothing return the menu already
        // shown. These are 4, 7, 28 to 31, 5, 0 and 16 without languages, and the community states
        // outside community mode or for codes they skip.
        TileMap menu = ((StateRunner) this).current2;
        switch (state) {
            case 0:
                if (LocalizedTextField.isMultiLanguage()) {
                    ((StateRunner) this).beginBuild(0, -2, null, -2, -3, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());

                    for (int i = 0; i < LocalizedTextField.getLanguageCount(); i++) {
                        ((StateRunner) this).addEntry(0, i, ((LocalizedTextField) this).getLanguageName(i), null, -1);
                    }

                    menu = ((StateRunner) this).finishBuild();
                }
                break;
            case 1:
                ((StateRunner) this).beginBuild(1, -3, null, -2, -1, ((MenuScreen) this).yesItem(), ((MenuScreen) this).okItem());
                char[][] contents = new char[1][];
                // Shows the countdown value. handleKeyAction(1) rebuilds this state after each
                // decrement, so the row tracks remaining.
                contents[0] = Integer.toString(remaining).toCharArray();
                if (((AudioPlayer) this).enabled) {
                    ((StateRunner) this).addEntry(1, 0, DogGame.textFor(1), contents, -1);
                } else {
                    ((StateRunner) this).addEntry(1, 0, DogGame.textFor(0), contents, -1);
                }

                menu = ((StateRunner) this).finishBuild();
                menu.setStep(1000);
                break;
            case 3:
                ((StateRunner) this).beginBuild(3, -6, null, -3, -3, ((MenuScreen) this).cancelItem(), ((MenuScreen) this).backItem());
                if (expanded) {
                    ((StateRunner) this).addEntry(3, 0, ((TextResource) this).pickChunk(2, ((MenuScreen) this).labelRows(), 0), null, -1);
                } else {
                    ((StateRunner) this).addEntry(3, 0, "".toCharArray(), null, -1);
                }

                menu = ((StateRunner) this).finishBuild();
                menu.setStep(600);
                menu.setPage(10000);
                break;
            case 4:
            case 7:
            case 28:
            case 29:
            case 30:
            case 31:
                break;
            case 5:
                // State 5 builds no menu. It only picks mode 7 or 9 from the current screen's
                // state.
                if (((GameScreen) App.getCurrentScreen()).currentState() == 8) {
                    ((MenuScreen) this).setMode(7);
                    break;
                } else {
                    ((MenuScreen) this).setMode(9);
                    break;
                }
            case 6:
                ((LocalizedTextField) this).usesDefaultLanguage();
                ((StateRunner) this).beginBuild(6, -2, ((TextResource) this).pickChunk(7, ((MenuScreen) this).labelRows(), 0), -2, 5, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                if (((LocalizedTextField) this).usesDefaultLanguage()) {
                    ((StateRunner) this).addEntry(6, 0, ((TextResource) this).pickChunk(285, labels, 1), null, -1);
                }

                ((StateRunner) this).addEntry(6, 1, ((AudioPlayer) this).enabled ? ((TextResource) this).pickChunk(14, ((MenuScreen) this).labelRows(), 0) : ((TextResource) this).pickChunk(15, ((MenuScreen) this).labelRows(), 0), null, -1);
                ((StateRunner) this).addEntry(6, 3, ((TextResource) this).pickChunk(33, ((MenuScreen) this).labelRows(), 0), null, 24);
                ((StateRunner) this).addEntry(6, 4, ((TextResource) this).pickChunk(211, ((MenuScreen) this).labelRows(), 0), null, 25);

                menu = ((StateRunner) this).finishBuild();
                break;
            case 8:
                ((StateRunner) this).beginBuild(8, -3, null, -1, 5, ((MenuScreen) this).yesItem(), ((MenuScreen) this).okItem());
                ((StateRunner) this).addEntry(8, 0, ((TextResource) this).pickChunk(282, labels, 1), null, -1);
                menu = ((StateRunner) this).finishBuild();
                catalogOpened = false;
                break;
            case 9:
                menu = buildListMenu(9, ((MenuScreen) this).cancelItem(), -2, null, 5);
                break;
            case 10:
                menu = buildListMenu(10, ((MenuScreen) this).cancelItem(), -2, null, -3);
                break;
            case 11:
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
                char[][] items = new char[3][];
                items[0] = ((MenuScreen) this).titleText().toCharArray();
                items[1] = ((MenuScreen) this).firstLine().toCharArray();
                items[2] = ((MenuScreen) this).secondLine().toCharArray();
                menu = buildTextMenu(14, -10, ((TextResource) this).pickChunk(28, ((MenuScreen) this).labelRows(), 0), ((MenuScreen) this).labelRows(), 0, 29, items, 11);
                break;
            case 15:
                ((StateRunner) this).beginBuild(15, -3, ((TextResource) this).pickChunk(9, ((MenuScreen) this).labelRows(), 0), 20, 5, ((MenuScreen) this).yesItem(), ((MenuScreen) this).okItem());
                ((StateRunner) this).addEntry(15, 0, ((TextResource) this).pickChunk(18, ((MenuScreen) this).labelRows(), 0), null, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            case 16:
                if (LocalizedTextField.isMultiLanguage()) {
                    ((StateRunner) this).beginBuild(16, -2, ((TextResource) this).pickChunk(285, labels, 1), -2, 6, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());

                    for (int i = 0; i < LocalizedTextField.getLanguageCount(); i++) {
                        ((StateRunner) this).addEntry(16, i, ((LocalizedTextField) this).getLanguageName(i), null, -1);
                    }

                    ((StateRunner) this).addEntry(16, LocalizedTextField.getLanguageCount() + 1, ((TextResource) this).pickChunk(13, ((MenuScreen) this).labelRows(), 0), null, 6);
                    menu = ((StateRunner) this).finishBuild();
                }
                break;
            case 17:
                if (((TextField) this).isCommunityMode()) {
                    // no-op
                }

                ((StateRunner) this).beginBuild(17, -3, null, -1, 5, ((MenuScreen) this).yesItem(), ((MenuScreen) this).okItem());
                ((StateRunner) this).addEntry(17, 0, ((TextResource) this).pickChunk(284, labels, 1), null, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            case 18:
                // The caret is appended to a copy, so text itself never holds the '_' character.
                char[] text = ((MultiTapEditor) this).text;
                if (!((MultiTapEditor) this).isReady()) {
                    char[] nameWithCaret = new char[text.length + 1];
                    System.arraycopy(text, 0, nameWithCaret, 0, text.length);
                    nameWithCaret[nameWithCaret.length - 1] = '_';
                    text = nameWithCaret;
                }

                ((StateRunner) this).beginBuild(18, -4, null, ((MultiTapEditor) this).text.length != 0 ? -1 : -3, -1, ((MultiTapEditor) this).text.length != 0 ? ((MenuScreen) this).cancelItem() : null, ((MultiTapEditor) this).text.length != 0 ? ((MenuScreen) this).retryItem() : ((MenuScreen) this).backItem());
                ((StateRunner) this).addEntry(18, 0, ((TextResource) this).pickChunk(283, labels, 1), null, -1);
                ((StateRunner) this).addEntry(18, 1, text, null, -1);

                menu = ((StateRunner) this).finishBuild();
                break;
            case 19:
                ((StateRunner) this).beginBuild(19, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), ((MenuScreen) this).backItem());
                ((StateRunner) this).addEntry(19, 0, ((TextResource) this).pickChunk(286, labels, 1), null, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            case 20:
                ((StateRunner) this).beginBuild(20, -2, ((TextResource) this).pickChunk(9, ((MenuScreen) this).labelRows(), 0), -2, 15, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                char[][] first = new char[1][];
                first[0] = DogGame.playerName;
                ((StateRunner) this).addEntry(20, 0, ((TextResource) this).pickChunk(16, ((MenuScreen) this).labelRows(), 0), first, -1);
                ((StateRunner) this).addEntry(20, 1, ((TextResource) this).pickChunk(17, ((MenuScreen) this).labelRows(), 0), first, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            case 24:
                char[][] playerNameRow = new char[1][];
                playerNameRow[0] = DogGame.playerName;
                ((StateRunner) this).beginBuild(24, -3, null, -1, 6, ((MenuScreen) this).yesItem(), ((MenuScreen) this).okItem());
                ((StateRunner) this).addEntry(24, 0, ((TextResource) this).pickChunk(34, ((MenuScreen) this).labelRows(), 0), playerNameRow, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            case 25:
                ((StateRunner) this).beginBuild(25, -3, null, 6, -3, ((MenuScreen) this).cancelItem(), ((MenuScreen) this).backItem());
                char[][] iconRows = new char[2][];
                iconRows[0] = DogGame.getCode();
                iconRows[1] = DogGame.getExtraCode();

                String iconText = new StringBuffer().append(new String(((TextResource) this).pickChunk(213, ((MenuScreen) this).labelRows(), 0))).append("\n$0").toString();
                // The second paragraph and its $1 marker are added only when iconRows[1] is
                // non-null.
                if (iconRows[1] != null) {
                    iconText = new StringBuffer().append(iconText).append("\n\n").append(new String(((TextResource) this).pickChunk(214, ((MenuScreen) this).labelRows(), 0))).append("\n$1").toString();
                }
                ((StateRunner) this).addEntry(25, 0, iconText.toCharArray(), iconRows, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            case 55:
            case 56:
            case 57:
                menu = buildLevelMenu(state);
                break;
            case 61:
                ((StateRunner) this).beginBuild(state, -3, ((TextResource) this).pickChunk(67, ((MenuScreen) this).labelRows(), 0), backTarget, -1, ((MenuScreen) this).cancelItem(), null);
                ((StateRunner) this).addEntry(state, 0, ((TextResource) this).pickChunk(191, ((MenuScreen) this).labelRows(), 0), null, -1);
                menu = ((StateRunner) this).finishBuild();
                break;
            default:
                if (!((TextField) this).isCommunityMode()) {
                    break;
                }

                switch (state) {
                    case 32:
                        menu = buildResultMenu();
                        break;
                    case 33:
                        ((StateRunner) this).beginBuild(33, -2, ((TextResource) this).pickChunk(252, labels, 1), -1, -3, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                        ((StateRunner) this).addEntry(33, 0, new StringBuffer().append(new String(((TextResource) this).pickChunk(228, labels, 1))).append(" ").append(new String(((TextField) this).getDisplayText(true))).toString().toCharArray(), null, -1);
                        ((StateRunner) this).addEntry(33, 1, ((TextResource) this).pickChunk(253, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 34:
                        ((StateRunner) this).beginBuild(34, -2, ((TextResource) this).pickChunk(251, labels, 1), -1, -3, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            ((StateRunner) this).addEntry(34, 0, ((TextResource) this).pickChunk(230, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            ((StateRunner) this).addEntry(34, 0, ((TextResource) this).pickChunk(229, labels, 1), null, -1);
                        } else {
                            ((StateRunner) this).addEntry(34, 0, ((TextResource) this).pickChunk(266, labels, 1), null, -1);
                        }

                        ((StateRunner) this).addEntry(34, 1, ((TextResource) this).pickChunk(253, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 35:
                        // These three codes ask for a name and a hidden field on one screen. Other
                        // codes ask only for the name and put the cursor on row index 0.
                        if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            char[] nameText = ((MultiTapEditor) this).text;
                            if (!((MultiTapEditor) this).isReady()) {
                                char[] nameWithCaret = new char[nameText.length + 1];
                                System.arraycopy(nameText, 0, nameWithCaret, 0, nameText.length);
                                nameWithCaret[nameWithCaret.length - 1] = '_';
                                nameText = nameWithCaret;
                            }

                            char[] hiddenText = ((MultiTapEditor) this).alphaText;
                            ((StateRunner) this).beginBuild(35, -4, ((TextResource) this).pickChunk(231, labels, 1),
                                    -1, -1,
                                    ((MultiTapEditor) this).text.length != 0 ? ((MenuScreen) this).helpItem() : null,
                                    ((MultiTapEditor) this).text.length != 0 ? ((MenuScreen) this).retryItem() : ((MenuScreen) this).backItem());

                            ((StateRunner) this).addEntry(35, 1, ((TextResource) this).pickChunk(232, labels, 1), null, -1);
                            // An empty field still gets its row, with a fresh empty array instead
                            // of null, so the row layout stays fixed.
                            if (nameText.length != 0) {
                                ((StateRunner) this).addEntry(35, 2, nameText, null, -1);
                            } else {
                                ((StateRunner) this).addEntry(35, 2, new char[0], null, -1);
                            }
                            ((StateRunner) this).addEntry(35, 3, ((TextResource) this).pickChunk(233, labels, 1), null, -1);

                            if (hiddenText.length != 0) {
                                ((StateRunner) this).addEntry(35, 4, hiddenText, null, -1);
                            } else {
                                ((StateRunner) this).addEntry(35, 4, new char[0], null, -1);
                            }

                            menu = ((StateRunner) this).finishBuild();
                            break;
                        }

                        char[] name3 = ((MultiTapEditor) this).text;
                        if (!((MultiTapEditor) this).isReady()) {
                            char[] nameWithCaret = new char[name3.length + 1];
                            System.arraycopy(name3, 0, nameWithCaret, 0, name3.length);
                            nameWithCaret[nameWithCaret.length - 1] = '_';
                            name3 = nameWithCaret;
                        }
                        ((StateRunner) this).beginBuild(35, -4, ((TextResource) this).pickChunk(231, labels, 1), -1, -1, ((MultiTapEditor) this).text.length != 0 ? ((MenuScreen) this).helpItem() : null, ((MultiTapEditor) this).text.length != 0 ? ((MenuScreen) this).retryItem() : ((MenuScreen) this).backItem());
                        ((StateRunner) this).addEntry(35, 1, ((TextResource) this).pickChunk(232, labels, 1), null, -1);
                        ((StateRunner) this).addEntry(35, 2, name3, null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        menu.setCurrent(0);
                        break;
                    case 36:
                        if (!TextField.getCommunityCode().equals("CNG") && !TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT")) {
                            break;
                        }
                        char[] hiddenText = ((MultiTapEditor) this).alphaText;
                        // The hidden field always gets the caret, unlike the name field, which
                        // gets one only while input is not ready.
                        char[] hiddenWithCaret = new char[hiddenText.length + 1];
                        System.arraycopy(hiddenText, 0, hiddenWithCaret, 0, hiddenText.length);
                        hiddenWithCaret[hiddenWithCaret.length - 1] = '_';
                        hiddenText = hiddenWithCaret;
                        char[] nameText = ((MultiTapEditor) this).text;
                        ((StateRunner) this).beginBuild(36, -5, ((TextResource) this).pickChunk(231, labels, 1), -1, -1, ((MultiTapEditor) this).alphaText.length != 0 ? ((MenuScreen) this).helpItem() : null, ((MultiTapEditor) this).alphaText.length != 0 ? ((MenuScreen) this).retryItem() : ((MenuScreen) this).backItem());
                        ((StateRunner) this).addEntry(36, 1, ((TextResource) this).pickChunk(232, labels, 1), null, -1);
                        if (nameText.length != 0) {
                            ((StateRunner) this).addEntry(36, 2, nameText, null, -1);
                        } else {
                            ((StateRunner) this).addEntry(36, 2, new char[0], null, -1);
                        }
                        ((StateRunner) this).addEntry(36, 3, ((TextResource) this).pickChunk(233, labels, 1), null, -1);
                        if (hiddenText.length != 0) {
                            ((StateRunner) this).addEntry(36, 4, hiddenText, null, -1);
                        } else {
                            ((StateRunner) this).addEntry(36, 4, new char[0], null, -1);
                        }
                        menu = ((StateRunner) this).finishBuild();
                        // The cursor starts on row index 3, the hidden field's label.
                        menu.setCurrent(3);
                        break;
                    case 37:
                        int toolbar = 35;
                        char[] hintText = ((TextField) this).pendingText;
                        // A mode from -39 to 0 replaces pendingText with a code-specific hint and
                        // drops the row target. Other modes show pendingText with target 35.
                        if (((TextField) this).mode <= 0 && ((TextField) this).mode > -40) {
                            toolbar = -1;
                            if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                                hintText = ((TextResource) this).pickChunk(235, labels, 1);
                            } else if (TextField.getCommunityCode().equals("CNG")) {
                                hintText = ((TextResource) this).pickChunk(234, labels, 1);
                            } else {
                                hintText = ((TextResource) this).pickChunk(267, labels, 1);
                            }
                        }

                        ((StateRunner) this).beginBuild(37, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        ((StateRunner) this).addEntry(37, 0, hintText, null, toolbar);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 38:
                        ((StateRunner) this).beginBuild(38, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        // Codes not listed here get a header and no row.
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            ((StateRunner) this).addEntry(38, 0, ((TextResource) this).pickChunk(255, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            ((StateRunner) this).addEntry(38, 0, ((TextResource) this).pickChunk(254, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("IPC")) {
                            ((StateRunner) this).addEntry(38, 0, ((TextResource) this).pickChunk(269, labels, 1), null, -1);
                        }
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 39:
                        ((StateRunner) this).beginBuild(39, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), ((MenuScreen) this).backItem());
                        ((StateRunner) this).addEntry(39, 0, ((TextField) this).pendingText, null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 40:
                        // IPC offers only values 5 to 9, and the other codes offer 0 to 9.
                        // handleSelect turns value v into fetchRanking(10 - v): 0 asks for 10, 9
                        // asks for 1.
                        if (TextField.getCommunityCode().equals("IPC")) {
                            ((StateRunner) this).beginBuild(40, -2, ((TextResource) this).pickChunk(246, labels, 1), -2, 45, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                            ((StateRunner) this).addEntry(40, 5, ((TextResource) this).pickChunk(270, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 6, ((TextResource) this).pickChunk(271, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 7, ((TextResource) this).pickChunk(272, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 8, ((TextResource) this).pickChunk(273, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 9, ((TextResource) this).pickChunk(274, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            ((StateRunner) this).beginBuild(40, -2, ((TextResource) this).pickChunk(246, labels, 1), -2, 45, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                            ((StateRunner) this).addEntry(40, 0, ((TextResource) this).pickChunk(256, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 1, ((TextResource) this).pickChunk(257, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 2, ((TextResource) this).pickChunk(258, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 3, ((TextResource) this).pickChunk(259, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 4, ((TextResource) this).pickChunk(260, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 5, ((TextResource) this).pickChunk(261, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 6, ((TextResource) this).pickChunk(262, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 7, ((TextResource) this).pickChunk(263, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 8, ((TextResource) this).pickChunk(264, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 9, ((TextResource) this).pickChunk(265, labels, 1), null, -1);
                        } else {
                            ((StateRunner) this).beginBuild(40, -2, ((TextResource) this).pickChunk(246, labels, 1), -2, 45, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                            ((StateRunner) this).addEntry(40, 0, ((TextResource) this).pickChunk(256, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 1, ((TextResource) this).pickChunk(257, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 2, ((TextResource) this).pickChunk(258, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 3, ((TextResource) this).pickChunk(259, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 4, ((TextResource) this).pickChunk(260, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 5, ((TextResource) this).pickChunk(261, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 6, ((TextResource) this).pickChunk(262, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 7, ((TextResource) this).pickChunk(263, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 8, ((TextResource) this).pickChunk(264, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(40, 9, ((TextResource) this).pickChunk(265, labels, 1), null, -1);
                        }

                        menu = ((StateRunner) this).finishBuild();
                        // CNG opens with the cursor on row index 5.
                        if (TextField.getCommunityCode().equals("CNG")) {
                            menu.setCurrent(5);
                        }
                        break;
                    case 41:
                        // optionIndex is the row value last chosen in state 40. A value with no
                        // case below leaves desc[0] null.
                        int selectedOption = optionIndex;
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            // Codes outside SPR, NXT, CNG and IPC leave the menu unchanged.
                            if (!TextField.getCommunityCode().equals("IPC")) {
                                break;
                            }

                            char[][] desc = new char[1][];
                            switch (selectedOption) {
                                case 5:
                                    desc[0] = ((TextResource) this).pickChunk(270, labels, 1);
                                    break;
                                case 6:
                                    desc[0] = ((TextResource) this).pickChunk(271, labels, 1);
                                    break;
                                case 7:
                                    desc[0] = ((TextResource) this).pickChunk(272, labels, 1);
                                    break;
                                case 8:
                                    desc[0] = ((TextResource) this).pickChunk(273, labels, 1);
                                    break;
                                case 9:
                                    desc[0] = ((TextResource) this).pickChunk(274, labels, 1);
                                    break;
                            }
                            ((StateRunner) this).beginBuild(41, -3, null, 45, 40, ((MenuScreen) this).extraItemA(), ((MenuScreen) this).backItem());
                            ((StateRunner) this).addEntry(41, 0, ((TextResource) this).pickChunk(248, labels, 1), desc, -1);
                            menu = ((StateRunner) this).finishBuild();
                            break;
                        }

                        char[][] desc = new char[1][];
                        switch (selectedOption) {
                            case 0:
                                desc[0] = ((TextResource) this).pickChunk(256, labels, 1);
                                break;
                            case 1:
                                desc[0] = ((TextResource) this).pickChunk(257, labels, 1);
                                break;
                            case 2:
                                desc[0] = ((TextResource) this).pickChunk(258, labels, 1);
                                break;
                            case 3:
                                desc[0] = ((TextResource) this).pickChunk(259, labels, 1);
                                break;
                            case 4:
                                desc[0] = ((TextResource) this).pickChunk(260, labels, 1);
                                break;
                            case 5:
                                desc[0] = ((TextResource) this).pickChunk(261, labels, 1);
                                break;
                            case 6:
                                desc[0] = ((TextResource) this).pickChunk(262, labels, 1);
                                break;
                            case 7:
                                desc[0] = ((TextResource) this).pickChunk(263, labels, 1);
                                break;
                            case 8:
                                desc[0] = ((TextResource) this).pickChunk(264, labels, 1);
                                break;
                            case 9:
                                desc[0] = ((TextResource) this).pickChunk(265, labels, 1);
                                break;
                        }
                        ((StateRunner) this).beginBuild(41, -3, null, 45, 40, ((MenuScreen) this).extraItemA(), ((MenuScreen) this).backItem());
                        ((StateRunner) this).addEntry(41, 0, ((TextResource) this).pickChunk(248, labels, 1), desc, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 42:
                        ((StateRunner) this).beginBuild(42, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        ((StateRunner) this).addEntry(42, 0, ((TextResource) this).pickChunk(249, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 43:
                        ((StateRunner) this).beginBuild(43, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        ((StateRunner) this).addEntry(43, 0, ((TextResource) this).pickChunk(243, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 44:
                        if (TextField.getCommunityCode().equals("IPC")) {

                        }

                        ((StateRunner) this).beginBuild(44, -9, ((TextResource) this).pickChunk(281, labels, 1), -2, 45, null, ((MenuScreen) this).backItem());
                        // With no entries a single placeholder row is shown. Entries are numbered
                        // from 1 so the row value matches the displayed rank.
                        if (((TextField) this).owner2.count == 0) {
                            ((StateRunner) this).addEntry(44, 0, ((TextResource) this).pickChunk(250, labels, 1), null, -1);
                        } else {
                            int count = ((TextField) this).owner2.count;
                            for (int i = 0; i < count; i++) {
                                ((StateRunner) this).addEntry(44, i + 1, formatEntry(i + 1, ((TextField) this).owner2.names[i].toCharArray(), ((TextField) this).owner2.values[i]), null, -1);
                            }
                        }

                        // A rank of 0 counts as no rank and picks the text without a number. The
                        // wrapped text goes to hints, not into the menu.
                        if (((TextField) this).owner2.version != 0) {
                            char[][] farText2 = new char[1][];
                            farText2[0] = new StringBuffer().append("").append(((TextField) this).owner2.version).toString().toCharArray();
                            hints = GameScreen.wrapText2(((BaseScreen) this).getModel(), ((TextResource) this).pickChunk(275, labels, 1), ((ScreenBase) this).screenWidth, farText2);
                        } else {
                            hints = GameScreen.wrapText2(((BaseScreen) this).getModel(), ((TextResource) this).pickChunk(276, labels, 1), ((ScreenBase) this).screenWidth, null);
                        }

                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 45:
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            ((StateRunner) this).beginBuild(45, -2, ((TextResource) this).pickChunk(159, ((MenuScreen) this).labelRows(), 0), -2, 5, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            ((StateRunner) this).beginBuild(45, -2, ((TextResource) this).pickChunk(158, ((MenuScreen) this).labelRows(), 0), -2, 5, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                        } else {
                            ((StateRunner) this).beginBuild(45, -2, ((TextResource) this).pickChunk(160, ((MenuScreen) this).labelRows(), 0), -2, 5, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                        }

                        // Rows 0 and 1 are the same for every code.
                        if (TextField.getCommunityCode().equals("IPC")) {
                            ((StateRunner) this).addEntry(45, 0, ((TextResource) this).pickChunk(236, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(45, 1, ((TextResource) this).pickChunk(240, labels, 1), null, -1);
                        } else if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            ((StateRunner) this).addEntry(45, 0, ((TextResource) this).pickChunk(236, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(45, 1, ((TextResource) this).pickChunk(240, labels, 1), null, -1);
                        } else {
                            ((StateRunner) this).addEntry(45, 0, ((TextResource) this).pickChunk(236, labels, 1), null, -1);
                            ((StateRunner) this).addEntry(45, 1, ((TextResource) this).pickChunk(240, labels, 1), null, -1);
                        }

                        // Row 3 is added for SPR, NXT and CNG. Row 2 is added only for SPR, after
                        // row 3. handleSelect reads these values per code.
                        if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                            ((StateRunner) this).addEntry(45, 3, ((TextResource) this).pickChunk(238, labels, 1), null, -1);
                            if (TextField.getCommunityCode().equals("SPR")) {
                                ((StateRunner) this).addEntry(45, 2, ((TextResource) this).pickChunk(241, labels, 1), null, -1);
                            }
                        } else if (TextField.getCommunityCode().equals("CNG")) {
                            ((StateRunner) this).addEntry(45, 3, ((TextResource) this).pickChunk(237, labels, 1), null, -1);
                        }

                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 46:
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        ((StateRunner) this).beginBuild(46, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), ((MenuScreen) this).backItem());
                        ((StateRunner) this).addEntry(46, 0, ((TextResource) this).pickChunk(239, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 47:
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        ((StateRunner) this).beginBuild(47, -3, ((TextResource) this).pickChunk(238, labels, 1), -4, 45, null, ((MenuScreen) this).backItem());

                        StringBuffer sb = new StringBuffer();
                        sb.insert(0, ((TextResource) this).pickChunk(244, labels, 1));
                        sb.append("\n\n");

                        // players must hold Strings. The first name is preceded by a space and
                        // later ones by a comma, so the result reads "text\n\n a,b,c".
                        for (int i = 0; i < TextField.options.size(); i++) {
                            String value = (String) TextField.options.elementAt(i);
                            if (i == 0) {
                                sb.append(' ');
                            } else {
                                sb.append(',');
                            }

                            sb.append(value);
                        }

                        char[] sbText = new char[sb.length()];
                        sb.getChars(0, sb.length(), sbText, 0);
                        ((StateRunner) this).addEntry(47, 0, sbText, null, -4);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 48:
                        if (!TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT") && !TextField.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        ((StateRunner) this).beginBuild(48, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        ((StateRunner) this).addEntry(48, 0, ((TextResource) this).pickChunk(245, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 52:
                        ((StateRunner) this).beginBuild(52, -3, null, -1, -1, ((MenuScreen) this).yesItem(), ((MenuScreen) this).okItem());
                        if (TextField.getCommunityCode().equals("CNG")) {
                            ((StateRunner) this).addEntry(52, 0, ((TextResource) this).pickChunk(278, labels, 1), null, -1);
                        } else {
                            ((StateRunner) this).addEntry(52, 0, ((TextResource) this).pickChunk(280, labels, 1), null, -1);
                        }
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 53:
                        ((StateRunner) this).beginBuild(53, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        ((StateRunner) this).addEntry(53, 0, ((TextResource) this).pickChunk(277, labels, 1), null, -1);
                        menu = ((StateRunner) this).finishBuild();
                        break;
                    case 54:
                        ((StateRunner) this).beginBuild(54, -3, null, -2, -3, ((MenuScreen) this).cancelItem(), null);
                        // A null pendingText falls back to a fixed text.
                        if (((TextField) this).pendingText == null) {
                            ((StateRunner) this).addEntry(54, 0, ((TextResource) this).pickChunk(279, labels, 1), null, -1);
                        } else {
                            ((StateRunner) this).addEntry(54, 0, ((TextField) this).pendingText, null, -1);
                        }
                        menu = ((StateRunner) this).finishBuild();
                        break;
                }
                break;
        }
        return menu;
    }

    /**
     * Build simple menu (e.g., 11, 51)
     */
    public final TileMap buildSimpleMenu(int state, int arg) {
        TileMap map = null;
        switch (state) {
            case 11:
            case 51:
                // States 11 and 51 share one layout. arg becomes the header target, and states
                // without a case return null.
                char[] title = ((TextResource) this).pickChunk(8, ((MenuScreen) this).labelRows(), 0);
                ((StateRunner) this).beginBuild(state, -2, title, -2, arg, ((MenuScreen) this).helpItem(), ((MenuScreen) this).backItem());
                ((StateRunner) this).addEntry(state, 1, ((TextResource) this).pickChunk(20, ((MenuScreen) this).labelRows(), 0), null, 13);
                ((StateRunner) this).addEntry(state, 11, ((TextResource) this).pickChunk(19, ((MenuScreen) this).labelRows(), 0), null, 21);
                ((StateRunner) this).addEntry(state, 22, ((TextResource) this).pickChunk(21, ((MenuScreen) this).labelRows(), 0), null, 22);
                ((StateRunner) this).addEntry(state, 23, ((TextResource) this).pickChunk(22, ((MenuScreen) this).labelRows(), 0), null, 23);
                ((StateRunner) this).addEntry(state, 8, ((TextResource) this).pickChunk(28, ((MenuScreen) this).labelRows(), 0), null, 14);
                map = ((StateRunner) this).finishBuild();
                break;
            case 12:
                map = buildTextMenu(state, -10, null, ((MenuScreen) this).labelRows(), 0, 23, null, arg);
                break;
            case 13:
                map = buildListMenuSimple(state, 25, arg);
                break;
            case 21:
                map = buildTextMenu(state, -10, ((TextResource) this).pickChunk(19, ((MenuScreen) this).labelRows(), 0), ((MenuScreen) this).labelRows(), 0, 23, null, arg);
                break;
            case 22:
                map = buildTextMenu(state, -10, ((TextResource) this).pickChunk(21, ((MenuScreen) this).labelRows(), 0), ((MenuScreen) this).labelRows(), 0, 26, null, arg);
                break;
            case 23:
                map = buildTextMenu(state, -10, ((TextResource) this).pickChunk(22, ((MenuScreen) this).labelRows(), 0), ((MenuScreen) this).labelRows(), 0, 27, null, arg);
                break;
        }
        return map;
    }

    /**
     * Build text menu whose row shows the entered text as its first argument
     */
    public final TileMap buildListMenuSimple(int state, int textId, int nextState) {
        char[][] buttonText = new char[2][];
        // The entered text fills argument 0, and argument 1 stays null.
        buttonText[0] = (char[]) ((MenuScreen) this).noItem();

        return buildTextMenu(state, -10, ((TextResource) this).pickChunk(20, ((MenuScreen) this).labelRows(), 0), ((MenuScreen) this).labelRows(), 0, textId, buttonText, nextState);
    }

    /**
     * Build text menu
     */
    public final TileMap buildTextMenu(int state, int arg, char[] header, char[][] labels, int baseOffset, int id, char[][] button, int default5) {
        ((StateRunner) this).beginBuild(state, arg, header, -1, default5, null, ((MenuScreen) this).backItem());
        ((StateRunner) this).addEntry(state, 0, ((TextResource) this).pickChunk(id, labels, baseOffset), button, -1);

        TileMap map = ((StateRunner) this).finishBuild();
        return map;
    }

    /**
     * Build list menu from arrays
     */
    public final TileMap buildListMenu(int state, Object wrappedItem, int wrappedItem2, Object wrappedItem3, int wrappedItem4) {
        ((StateRunner) this).beginBuild(state, -8, ((TextResource) this).pickChunk(281, labels, 1), wrappedItem2, wrappedItem4, wrappedItem, wrappedItem3);

        int count = countNames();
        // Rows are numbered from 1 to match the rank. scores must have at least countNames()
        // entries.
        for (int i = 0; i < count; i++) {
            ((StateRunner) this).addEntry(state, i + 1, formatEntry(i + 1, names[i], scores[i]), null, -1);
        }

        TileMap map = ((StateRunner) this).finishBuild();
        return map;
    }

    /**
     * Release menu texts and images
     */
    public final void advanceState() {
        // References are dropped so the texts and images can be reclaimed, and then the builder is
        // reset.
        this.labels = null;
        this.icon = null;
        ((MenuScreen) this).setMenuImage((Image) null);

        ((StateRunner) this).reset();
    }

    private void clearInput() {
        // A selectedIndex of -1 means there is nothing to cancel.
        if (((TextField) this).selectedIndex != -1) {
            ((TextField) this).history.enqueueSubmit(((TextField) this).selectedIndex, "", ((TextField) this).self);
        }
    }

    public final void handleSelect(TileMap menu, int id) {
        int current = menu.getCurrentValue();
        switch (id) {
            case 0:
                if (LocalizedTextField.isMultiLanguage()) {
                    ((LocalizedTextField) this).setLanguage(current);
                    ((SaveData) this).saveOptions(-1);
                    ((MenuScreen) this).setMode(11);
                    return;
                }
                break;
            case 1:
                handleChoice(menu, id, ((MenuScreen) this).yesItem());
                return;
            case 3:
                if (TextField.isDemoMode()) {
                    ((MenuScreen) this).setMode(9);
                } else {
                    ((StateRunner) this).enterState(5);
                }
                return;
            case 5:
                if (current == 0) {
                    ((MenuScreen) this).setMode(9);
                    return;
                } else if (current == 2) {
                    // With a clean community account the stored display name is submitted without
                    // asking. Otherwise the name entry screen opens.
                    if (((TextField) this).isCommunityMode() && !((TextField) this).dirty) {
                        submitName(((TextField) this).getDisplayText(false));
                        ((MenuScreen) this).setMode(9);
                        return;
                    }
                    ((StateRunner) this).enterState(18);
                    return;
                } else if (current == 1) {
                    ((MenuScreen) this).setMode(9);
                    return;
                }
                break;
            case 6:
                if (LocalizedTextField.isMultiLanguage()) {
                    if (current == 0) {
                        ((StateRunner) this).enterState(16);
                        return;
                    }
                }

                if (current == 1) {
                    ((AudioPlayer) this).setEnabled(!((AudioPlayer) this).enabled);
                    ((SaveData) this).saveOptions(-1);
                    // The sound plays only after the toggle has switched sound on.
                    if (((AudioPlayer) this).enabled) {
                        ((AudioPlayer) this).play(5, 0);
                    }
                    // Rebuilding state 6 updates the sound label. The cursor is saved before the
                    // rebuild and restored after it so it stays on the toggled row.
                    int temp = ((StateRunner) this).current2.getCurrent();
                    ((StateRunner) this).enterState(6);
                    ((StateRunner) this).current2.setCurrent(temp);
                    return;
                } else {
                    return;
                }
            case 16:
                if (LocalizedTextField.isMultiLanguage()) {
                    ((LocalizedTextField) this).setLanguage(current);
                    ((MenuScreen) this).setMode(10);
                    ((SaveData) this).saveOptions(-1);
                    return;
                }
                break;
            case 19:
                if (((TextField) this).isCommunityMode()) {
                    // A stored display name skips the account check and goes straight to state 33.
                    if (((TextField) this).getDisplayText(false) != null && ((TextField) this).getDisplayText(false).length != 0) {
                        ((StateRunner) this).enterState(33);
                        return;
                    }

                    // The wait screen is entered before the request starts, so state5 already
                    // holds 33 when checkAccount runs. An abort returns to 38.
                    setPendingMenu(33, 38);
                    ((TextField) this).history.enqueueNicknameRequest(((TextField) this).self);
                    return;
                } else {
                    returnToMain();
                }
                return;
            case 20:
                ((MenuScreen) this).exitApp(current == 0);
                return;
            case 55:
            case 56:
            case 57:
                int position = ((StateRunner) this).current2.getCurrent();
                int basePos = 256;
                if (id == 57) {
                    basePos = 768;
                } else if (id == 56) {
                    basePos = 512;
                }

                // Index of the first level of the chosen set (7 levels per set)
                int setData = ((basePos >> 8) - 1) * 7;
                // Position comes from getCurrent because every row of the level set menus carries
                // value 5. Row 0 always starts the set from its first level and resets progress.
                if (position == 0) {
                    DogGame.world.page = basePos;
                    DogGame.world.cursor = setData;
                    DogGame.world.resetProgress();
                    ((MenuScreen) this).setMode(8);
                    DogGame.setTexts(62, 30);
                    DogGame.level.setPending(basePos);
                    return;
                } else if (GameMenu.unlocked[setData + position - 1]) {
                    DogGame.world.page = basePos;
                    DogGame.world.cursor = setData + position;
                    ((MenuScreen) this).setMode(8);
                    DogGame.setTexts(62, 30);
                    DogGame.level.setPending(basePos | position);
                    return;
                } else {
                    ((StateRunner) this).enterState(61);
                    return;
                }
            default:
                if (((TextField) this).isCommunityMode()) {
                    switch (id) {
                        case 33:
                            // Value 0 clears the dirty flag and value 1 sets it. A set flag stops
                            // later automatic submits and local progress saves.
                            if (current == 0) {
                                ((TextField) this).dirty = false;
                                returnToMain();
                                return;
                            } else if (current == 1) {
                                ((TextField) this).dirty = true;
                                returnToMain();
                                return;
                            }
                            return;
                        case 34:
                            if (current == 0) {
                                ((StateRunner) this).enterState(35);
                                break;
                            }
                            // Any row other than 0 returns to the main menu and marks the account
                            // dirty.
                            returnToMain();
                            ((TextField) this).dirty = true;
                            return;
                        case 35:
                            // An empty name does nothing. Codes other than CNG, SPR and NXT log in
                            // with the name alone, and those three go on to the hidden field
                            // first.
                            if (((MultiTapEditor) this).text.length > 0) {
                                if (!TextField.getCommunityCode().equals("CNG") && !TextField.getCommunityCode().equals("SPR") && !TextField.getCommunityCode().equals("NXT")) {
                                    setPendingMenu(35, 35);
                                    ((TextField) this).history.enqueueLogin(new String(((MultiTapEditor) this).text), null, ((TextField) this).self);
                                    return;
                                }
                                ((StateRunner) this).enterState(36);
                                return;
                            }
                            return;
                        case 36:
                            if (((MultiTapEditor) this).alphaText.length > 0) {
                                setPendingMenu(36, 36);
                                ((TextField) this).history.enqueueLogin(new String(((MultiTapEditor) this).text), new String(((MultiTapEditor) this).alphaText), ((TextField) this).self);
                                return;
                            }
                            return;
                        case 37:
                        case 38:
                        case 39:
                            returnToMain();
                            return;
                        case 40:
                            clearInput();
                            // The chosen row is kept so state 41 can show the matching
                            // description.
                            optionIndex = current;
                            setPendingMenu(40, 40);
                            ((TextField) this).history.enqueueStatus(10 - current, null, ((TextField) this).self);
                            return;
                        case 41:
                        case 42:
                        case 43:
                        case 46:
                        case 47:
                        case 48:
                            ((StateRunner) this).enterState(45);
                            return;
                        case 45:
                            if (current == 1) {
                                ((StateRunner) this).enterState(40);
                                return;
                            } else if (current == 0) {
                                clearInput();
                                setPendingMenu(44, 45);
                                ((TextField) this).history.enqueueRecord("", 0, ((TextField) this).self);

                                return;
                            } else if (TextField.getCommunityCode().equals("SPR") ||
                                    TextField.getCommunityCode().equals("CNG") ||
                                    TextField.getCommunityCode().equals("NXT")) {
                                // Value 3 fetches the profile only for SPR, CNG and NXT.
                                if (current == 3) {
                                    clearInput();
                                    setPendingMenu(3, 45);
                                    ((TextField) this).history.enqueueRecommendedGames(((TextField) this).self);
                                    return;
                                }
                            }

                            if (TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                                // Value 2 opens the lobby page only for SPR and NXT. The URL is
                                // the lobby property followed by the main property.
                                if (current == 2) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(App.getMidlet().getAppProperty("PCS-Game-Lobby-URI"));
                                    sb.append(App.getMidlet().getAppProperty("PCS-Game-Main"));
                                    UrlLauncher.openUrl(sb.toString());
                                    return;
                                }
                            }
                            return;
                        case 53:
                        // At its peak the Envelope returns to mode 5. Otherwise it steps down
                        // once.
                        case 54:
                            if (((Envelope) this).isAtPeak()) {
                                ((MenuScreen) this).setMode(5);
                                return;
                            } else {
                                ((Envelope) this).stepDown();
                                return;
                            }
                        default:
                            break;
                    }
                }

                break;
        }
    }

    public final void handleAction(int id) {
        switch (id) {
            case 3:
                if (TextField.isDemoMode()) {
                    ((MenuScreen) this).setMode(9);
                } else {
                    ((StateRunner) this).enterState(5);
                }
                return;
            case 4:
                return;
            default:
                if (!((TextField) this).isCommunityMode()) {
                    return;
                }

                switch (id) {
                    case 32:
                        ((TextField) this).endEdit();
                        // The request is stopped first, then state5 picks the timeout handler.
                        // States without a handler only stop the request.
                        switch (this.state5) {
                            case 44:
                                ((TextField) this).requestRepaint();
                                return;
                            case 3:
                                ((TextField) this).fireOptionsAction();
                                return;
                            case 33:
                                ((TextField) this).onKeyAction(-1);
                                break;
                            case 35:
                            case 36:
                                ((TextField) this).setTextMode(null, -1);
                                return;
                            case 40:
                                ((TextField) this).fireClearAction();
                                return;
                            case 52:
                                ((TextField) this).fireHintAction();
                            default:
                                return;
                        }
                    default:
                        return;
                }
        }
    }

    public final void handleKeyAction(int id) {
        if (id == 3) {
            // Toggling expanded and rebuilding state 3 switches its row between the text and an
            // empty line.
            expanded = !expanded;
            setKeyState(id, -1);
            return;
        } else if (id == 1) {
            // Starting from 10, the eleventh decrement makes remaining -1. Then options are saved
            // with the current sound setting kept.
            remaining--;
            if (remaining < 0) {
                // A failed save shows the error state 19 instead of continuing.
                if (!((SaveData) this).saveOptions(-1)) {
                    ((StateRunner) this).enterState(19);
                    return;
                } else {
                    if (((TextField) this).isCommunityMode()) {
                        if (((TextField) this).getDisplayText(false) != null && ((TextField) this).getDisplayText(false).length != 0) {
                            ((StateRunner) this).enterState(33);
                            return;
                        }

                        setPendingMenu(33, 38);

                        ((TextField) this).history.enqueueNicknameRequest(((TextField) this).self);
                        return;
                    } else {
                        returnToMain();
                    }
                    return;
                }
            }

            setKeyState(id, -1);
        }
    }

    public final void handleChoice(TileMap menu, int id, Object object) {
        switch (id) {
            case 1:
                // Yes enables sound and OK disables it. Any other item keeps the current setting
                // and still saves.
                if (object == ((MenuScreen) this).yesItem()) {
                    ((AudioPlayer) this).setEnabled(true);
                } else if (object == ((MenuScreen) this).okItem()) {
                    ((AudioPlayer) this).setEnabled(false);
                }

                if (!((SaveData) this).saveOptions(-1)) {
                    ((StateRunner) this).enterState(19);
                } else {
                    if (((TextField) this).isCommunityMode()) {
                        if (((TextField) this).getDisplayText(false) != null && ((TextField) this).getDisplayText(false).length != 0) {
                            ((StateRunner) this).enterState(33);
                        } else {
                            setPendingMenu(33, 38);

                            ((TextField) this).history.enqueueNicknameRequest(((TextField) this).self);
                        }
                    } else {
                        returnToMain();
                    }
                }
                return;
            case 7:
                return;
            case 8:
                // Options and progress are both saved before the catalog URL is opened.
                // catalogOpened is cleared again when state 8 is built.
                if (object == ((MenuScreen) this).yesItem()) {
                    ((SaveData) this).saveOptions(-1);
                    ((SaveData) this).saveProgress(-1);

                    UrlLauncher.openUrl(App.getMidlet().getAppProperty("UNITYGAMECATALOGURL"));
                    catalogOpened = true;

                    ((StateRunner) this).enterState(5);
                    return;
                }

                break;
            case 17:
                if (object == ((MenuScreen) this).yesItem()) {
                    if (((TextField) this).isCommunityMode() && !((TextField) this).dirty) {
                        submitName(((TextField) this).getDisplayText(false));
                        ((MenuScreen) this).setMode(9);
                        return;
                    }
                    ((StateRunner) this).enterState(18);

                    return;
                }

                if (object == ((MenuScreen) this).okItem()) {
                    ((StateRunner) this).enterState(5);
                    return;
                }
                break;
            case 24:
                ((MenuScreen) this).returnToMenu(false, false);
                return;
            case 28:
                return;
            case 29:
            case 30:
                return;
            case 18:
                if (object == ((MenuScreen) this).cancelItem() || object == ((MenuScreen) this).helpItem()) {
                    // Submitting needs a non-empty name. With an empty name the screen stays as it
                    // is.
                    if (((MultiTapEditor) this).text.length > 0) {
                        submitName(((MultiTapEditor) this).text);
                        ((MenuScreen) this).setMode(9);
                    }
                    return;
                } else if (object == ((MenuScreen) this).retryItem()) {
                    ((MultiTapEditor) this).deleteLast();
                    return;
                } else if (object == ((MenuScreen) this).backItem()) {
                    ((StateRunner) this).enterState(5);
                    return;
                }
                break;
            default:
                if (((TextField) this).isCommunityMode()) {
                    switch (id) {
                        case 32:
                            // Abort stops the request and returns to the state given to
                            // setPendingMenu.
                            if (object == ((MenuScreen) this).extraItemB()) {
                                ((TextField) this).endEdit();
                                ((StateRunner) this).enterState(pendingAction);
                            }
                            return;
                        case 33:
                            int current;
                            if ((current = menu.getCurrentValue()) == 0) {
                                ((TextField) this).dirty = false;
                                returnToMain();
                                return;
                            } else if (current == 1) {
                                ((TextField) this).dirty = true;
                                returnToMain();
                                return;
                            }
                            return;
                        case 34:
                            if (object == ((MenuScreen) this).helpItem()) {
                                if ((current = menu.getCurrentValue()) == 0) {
                                    ((StateRunner) this).enterState(35);
                                } else {
                                    ((TextField) this).dirty = true;
                                    returnToMain();
                                }
                            }
                            return;
                        case 35:
                            if (object == ((MenuScreen) this).helpItem() || object == ((MenuScreen) this).cancelItem()) {
                                // These codes move on to the hidden field. Other codes log in with
                                // the name alone and wait on state 35.
                                if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                                    ((StateRunner) this).enterState(36);
                                } else {
                                    setPendingMenu(35, 35);
                                    ((TextField) this).history.enqueueLogin(new String(((MultiTapEditor) this).text), null, ((TextField) this).self);
                                }
                                return;
                            } else if (object == ((MenuScreen) this).retryItem()) {
                                ((MultiTapEditor) this).deleteLast();
                                return;
                            } else if (object == ((MenuScreen) this).backItem()) {
                                ((StateRunner) this).enterState(34);
                                return;
                            }
                            break;
                        case 36:
                            if (object == ((MenuScreen) this).helpItem() || object == ((MenuScreen) this).cancelItem()) {
                                setPendingMenu(36, 36);
                                ((TextField) this).history.enqueueLogin(new String(((MultiTapEditor) this).text), new String(((MultiTapEditor) this).alphaText), ((TextField) this).self);
                                return;
                            } else if (object == ((MenuScreen) this).retryItem()) {
                                ((MultiTapEditor) this).deleteLastAlpha();
                                return;
                            } else if (object == ((MenuScreen) this).backItem()) {
                                ((StateRunner) this).enterState(35);
                                return;
                            }
                            return;
                        case 40:
                            if (object == ((MenuScreen) this).helpItem()) {
                                // This uses the same 10 - value mapping as handleSelect.
                                int choice = menu.getCurrentValue();
                                clearInput();
                                optionIndex = choice;
                                setPendingMenu(40, 40);
                                ((TextField) this).history.enqueueStatus(10 - choice, null, ((TextField) this).self);
                                return;
                            }

                            ((StateRunner) this).enterState(45);
                            return;
                        case 52:
                            if (object == ((MenuScreen) this).yesItem()) {
                                // The wait state is set before select runs. selectedIndex2 holds
                                // the score stored by addScore.
                                setPendingMenu(52, 5);
                                ((TextField) this).select(selectedIndex2);
                            } else {
                                ((MenuScreen) this).setMode(5);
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
    public final void setPendingMenu(int value, int arg) {
        // state5 names the pending request, and getEventId and the timeout handling read it.
        // pendingAction is the state an abort returns to.
        state5 = value;
        pendingAction = arg;
        ((StateRunner) this).enterState(32);
    }

    /**
     * Build the wait screen shown while a request is pending
     */
    public final TileMap buildResultMenu() {
        ((StateRunner) this).beginBuild(32, -3, null, -3, this.pendingAction == -1 ? -3 : -1, null, this.pendingAction == -1 ? null : ((MenuScreen) this).extraItemB());
        ((StateRunner) this).addEntry(32, 0, ((TextResource) this).pickChunk(227, labels, 1), null, -1);
        TileMap tm = ((StateRunner) this).finishBuild();
        tm.setPage(60000);
        return tm;
    }

    public final void onTextChanged() {
        // On screen 5 with a loaded world, the world is refreshed instead of the menu.
        if (DogGame.currentScreen == 5 && DogGame.world != null) {
            DogGame.world.refresh();
            return;
        }

        // Rebuild the current menu
        ((StateRunner) this).enterState(((StateRunner) this).state3);
    }

    public final void onCancel() {
        // With these codes, cancelling in the name field moves to the hidden field.
        if (((StateRunner) this).state3 == 35) {
            if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                ((StateRunner) this).enterState(36);
                return;
            }
        }
    }

    public final void onConfirm() {
        // With these codes, confirming in the hidden field moves back to the name field.
        if (((StateRunner) this).state3 == 36) {
            if (TextField.getCommunityCode().equals("CNG") || TextField.getCommunityCode().equals("SPR") || TextField.getCommunityCode().equals("NXT")) {
                ((StateRunner) this).enterState(35);
                return;
            }
        }
    }

    /**
     * Add new score; its rank is kept in insertIndex, or -1 if it was not added.
     */
    public final void addScore(char[] name, int score) {
        // In community mode the score is only kept in selectedIndex2 for a later submit. The local
        // table and insertIndex stay unchanged.
        if (((TextField) this).isCommunityMode()) {
            this.selectedIndex2 = score;
            return;
        }

        // A null or empty name is stored as "DEFAULT", so the table never holds an empty name.
        if (name == null || name.length == 0) {
            name = "DEFAULT".toCharArray();
        }

        this.insertIndex = insertSorted(name, score);
        this.selectedIndex2 = score;

        // Progress is saved only when the score entered the table and the community dirty flag is
        // clear.
        if (this.insertIndex != -1) {
            if (!((TextField) this).dirty) {
                ((SaveData) this).saveProgress(-1);
            }
        }
    }

    /**
     * Insert with sorting.
     */
    public final int insertSorted(char[] name, int score) {
        // Keeps scores in descending order and names in step with them. A new score goes above the
        // first entry strictly lower than it, so on a tie the existing entry stays ahead.
        // Inserting shifts the later entries down one slot and drops the last one. Returns the
        // 1-based rank, or -1 when no entry is lower. Example: scores {50, 30, 10} and 40 gives
        // {50, 40, 30} and returns 2, and the 10 drops off.
        int result = -1;

        int i = 0;
        do {
            if (i >= this.scores.length) {
                break;
            }

            if (score <= this.scores[i]) {
                i++;
            } else {
                // Copies length - i - 1 elements, so names and scores must have the same length,
                // or the two tables fall out of step.
                System.arraycopy(this.names, i, this.names, i + 1, this.names.length - i - 1);
                System.arraycopy(this.scores, i, this.scores, i + 1, this.scores.length - i - 1);

                this.names[i] = name;
                this.scores[i] = score;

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

        // Example: rank 3, name "ABCDEFGH" and score 1200 give "3", text 226, " ABCDEF", the
        // marker, " ", text 225, " 1200".
        sb.append(i);
        sb.append(((TextResource) this).pickChunk(226, labels, 1));
        sb.append(" ");
        sb.append(truncateName(name, 6));
        sb.append(" ");
        sb.append(((TextResource) this).pickChunk(225, labels, 1));
        sb.append(" ");
        sb.append(score);

        return sb.toString().toCharArray();
    }

    /**
     * Truncate name to maxLength, appending a marker text when cut
     */
    private char[] truncateName(char[] name, int maxLength) {
        StringBuffer sb = new StringBuffer();
        // A name of up to six characters is kept whole. A longer one keeps six characters plus a
        // marker text, and an empty one gives an empty array.
        if (name.length > maxLength) {
            sb.append(name, 0, maxLength);
            sb.append(((TextResource) this).pickChunk(163, ((MenuScreen) this).labelRows(), 0));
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
        // Stops at the first null or after ten entries. names needs at least ten slots unless a
        // null comes sooner, and scores needs as many entries as this count.
        for (int i = 0; i < 10 && this.names[i] != null; i++) {
            count++;
        }
        return count;
    }

    /**
     * Check catalog URL property exists
     */
    public static boolean isCatalogAvailable() {
        // Only the presence of the property is checked. An empty value still counts as available.
        if (App.getMidlet().getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }

        return false;
    }

    public final int getEventId() {
        return state5;
    }

    /**
     * Return to main menu
     */
    public final void returnToMain() {
        ((MenuScreen) this).setMode(5);
        ((StateRunner) this).enterState(5);
    }

    public abstract void submitName(char[] name);

    public abstract Image loadBanner();
}
