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
            labels = ((LanguageCanvas) this).renderBuffer(1);
            if (screenId != 55) {
                ((MenuCanvas) this).setMenuImage(ResourceLoader.loadImage("/pawMotif.png"));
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
            ((MenuBuilder) this).enterState(57);
        }
        if (id == 57) {
            ((MenuBuilder) this).enterState(56);
        }
        if (id == 56) {
            ((MenuBuilder) this).enterState(55);
        }
    }

    /**
     * Cycle the level set menus (55 -> 56 -> 57 -> 55)
     */
    public final void onKeyUp(int id) {
        // This is the same single match as onKeyDown2, in the reverse cycle order.
        if (id == 55) {
            ((MenuBuilder) this).enterState(56);
        }
        if (id == 56) {
            ((MenuBuilder) this).enterState(57);
        }
        if (id == 57) {
            ((MenuBuilder) this).enterState(55);
        }
    }

    /**
     * Draw the top sprite frame on the level set menus
     */
    public static void paintSign(Graphics g, int state) {
        // Draws only on the level set menus, and only once the sprite exists.
        if ((state == 55 || state == 56 || state == 57) && MainMenuScreen.sprite != null) {
            MainMenuScreen.sprite.drawFrame(g, 0, 0, DogGame.screenHeight / 2, 1);
        }
    }

    /**
     * Draw the bottom sprite frame on the level set menus
     */
    public static void paintBanner(Graphics g, int state) {
        if ((state == 55 || state == 56 || state == 57) && MainMenuScreen.sprite != null) {
            MainMenuScreen.sprite.drawFrame(g, 1, DogGame.screenWidth, DogGame.screenHeight / 2, 8);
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
        int[] values = DogGame.world.defaultIds;

        if (state == 55) {
            titleId = 66;
            labels = labels1;
            values = DogGame.world.altIds;
        } else if (state == 57) {
            titleId = 84;
            labels = labels3;
            values = DogGame.world.otherIds;
        }

        StringBuffer title = new StringBuffer();
        title.append(((TextCanvas) this).pickChunk(65, ((MenuCanvas) this).labelRows(), 0));
        title.append("\n");
        title.append(((TextCanvas) this).pickChunk(titleId, ((MenuCanvas) this).labelRows(), 0));

        ((MenuBuilder) this).addHeader(state, -2, title.toString().toCharArray(), -2, 5, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
        for (int i = 0; i < labels.length; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append(((TextCanvas) this).pickChunk(labels[i], ((MenuCanvas) this).labelRows(), 0));
            sb.append("\n");
            sb.append(Integer.toString(values[i]));
            ((MenuBuilder) this).addRow(state, 5, sb.toString().toCharArray(), null, -1);
        }
        return ((MenuBuilder) this).finishBuild();
    }

    /**
     * Build menu state
     */
    public final TileMap setKeyState(int state, int backTarget) {
        // Starts from the current menu, so states that build nothing return the menu already
        // shown. These are 4, 7, 28 to 31, 5, 0 and 16 without languages, and the community states
        // outside community mode or for codes they skip.
        TileMap menu = ((MenuBuilder) this).current2;
        switch (state) {
            case 0:
                if (LanguageCanvas.hasLanguages()) {
                    ((MenuBuilder) this).addHeader(0, -2, null, -2, -3, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());

                    for (int i = 0; i < LanguageCanvas.languageCount(); i++) {
                        ((MenuBuilder) this).addRow(0, i, ((LanguageCanvas) this).languageName(i), null, -1);
                    }

                    menu = ((MenuBuilder) this).finishBuild();
                }
                break;
            case 1:
                ((MenuBuilder) this).addHeader(1, -3, null, -2, -1, ((MenuCanvas) this).yesItem(), ((MenuCanvas) this).okItem());
                char[][] contents = new char[1][];
                // Shows the countdown value. handleKeyAction(1) rebuilds this state after each
                // decrement, so the row tracks remaining.
                contents[0] = Integer.toString(remaining).toCharArray();
                if (((SoundCanvas) this).enabled) {
                    ((MenuBuilder) this).addRow(1, 0, DogGame.textFor(1), contents, -1);
                } else {
                    ((MenuBuilder) this).addRow(1, 0, DogGame.textFor(0), contents, -1);
                }

                menu = ((MenuBuilder) this).finishBuild();
                menu.setStep(1000);
                break;
            case 3:
                ((MenuBuilder) this).addHeader(3, -6, null, -3, -3, ((MenuCanvas) this).cancelItem(), ((MenuCanvas) this).backItem());
                if (expanded) {
                    ((MenuBuilder) this).addRow(3, 0, ((TextCanvas) this).pickChunk(2, ((MenuCanvas) this).labelRows(), 0), null, -1);
                } else {
                    ((MenuBuilder) this).addRow(3, 0, "".toCharArray(), null, -1);
                }

                menu = ((MenuBuilder) this).finishBuild();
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
                if (((TextLayer) App.getCurrentScreen()).getState() == 8) {
                    ((MenuCanvas) this).setMode(7);
                    break;
                } else {
                    ((MenuCanvas) this).setMode(9);
                    break;
                }
            case 6:
                ((LanguageCanvas) this).usesDefaultLanguage();
                ((MenuBuilder) this).addHeader(6, -2, ((TextCanvas) this).pickChunk(7, ((MenuCanvas) this).labelRows(), 0), -2, 5, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                if (((LanguageCanvas) this).usesDefaultLanguage()) {
                    ((MenuBuilder) this).addRow(6, 0, ((TextCanvas) this).pickChunk(285, labels, 1), null, -1);
                }

                ((MenuBuilder) this).addRow(6, 1, ((SoundCanvas) this).enabled ? ((TextCanvas) this).pickChunk(14, ((MenuCanvas) this).labelRows(), 0) : ((TextCanvas) this).pickChunk(15, ((MenuCanvas) this).labelRows(), 0), null, -1);
                ((MenuBuilder) this).addRow(6, 3, ((TextCanvas) this).pickChunk(33, ((MenuCanvas) this).labelRows(), 0), null, 24);
                ((MenuBuilder) this).addRow(6, 4, ((TextCanvas) this).pickChunk(211, ((MenuCanvas) this).labelRows(), 0), null, 25);

                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 8:
                ((MenuBuilder) this).addHeader(8, -3, null, -1, 5, ((MenuCanvas) this).yesItem(), ((MenuCanvas) this).okItem());
                ((MenuBuilder) this).addRow(8, 0, ((TextCanvas) this).pickChunk(282, labels, 1), null, -1);
                menu = ((MenuBuilder) this).finishBuild();
                catalogOpened = false;
                break;
            case 9:
                menu = buildListMenu(9, ((MenuCanvas) this).cancelItem(), -2, null, 5);
                break;
            case 10:
                menu = buildListMenu(10, ((MenuCanvas) this).cancelItem(), -2, null, -3);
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
                items[0] = ((MenuCanvas) this).titleText().toCharArray();
                items[1] = ((MenuCanvas) this).firstLine().toCharArray();
                items[2] = ((MenuCanvas) this).secondLine().toCharArray();
                menu = buildTextMenu(14, -10, ((TextCanvas) this).pickChunk(28, ((MenuCanvas) this).labelRows(), 0), ((MenuCanvas) this).labelRows(), 0, 29, items, 11);
                break;
            case 15:
                ((MenuBuilder) this).addHeader(15, -3, ((TextCanvas) this).pickChunk(9, ((MenuCanvas) this).labelRows(), 0), 20, 5, ((MenuCanvas) this).yesItem(), ((MenuCanvas) this).okItem());
                ((MenuBuilder) this).addRow(15, 0, ((TextCanvas) this).pickChunk(18, ((MenuCanvas) this).labelRows(), 0), null, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 16:
                if (LanguageCanvas.hasLanguages()) {
                    ((MenuBuilder) this).addHeader(16, -2, ((TextCanvas) this).pickChunk(285, labels, 1), -2, 6, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());

                    for (int i = 0; i < LanguageCanvas.languageCount(); i++) {
                        ((MenuBuilder) this).addRow(16, i, ((LanguageCanvas) this).languageName(i), null, -1);
                    }

                    ((MenuBuilder) this).addRow(16, LanguageCanvas.languageCount() + 1, ((TextCanvas) this).pickChunk(13, ((MenuCanvas) this).labelRows(), 0), null, 6);
                    menu = ((MenuBuilder) this).finishBuild();
                }
                break;
            case 17:
                if (((CommunityCanvas) this).isCommunityMode()) {
                    // no-op
                }

                ((MenuBuilder) this).addHeader(17, -3, null, -1, 5, ((MenuCanvas) this).yesItem(), ((MenuCanvas) this).okItem());
                ((MenuBuilder) this).addRow(17, 0, ((TextCanvas) this).pickChunk(284, labels, 1), null, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 18:
                // The caret is appended to a copy, so name2 itself never holds the '_' character.
                char[] text = ((InputCanvas) this).name2;
                if (!((InputCanvas) this).isReady()) {
                    char[] nameWithCaret = new char[text.length + 1];
                    System.arraycopy(text, 0, nameWithCaret, 0, text.length);
                    nameWithCaret[nameWithCaret.length - 1] = '_';
                    text = nameWithCaret;
                }

                ((MenuBuilder) this).addHeader(18, -4, null, ((InputCanvas) this).name2.length != 0 ? -1 : -3, -1, ((InputCanvas) this).name2.length != 0 ? ((MenuCanvas) this).cancelItem() : null, ((InputCanvas) this).name2.length != 0 ? ((MenuCanvas) this).retryItem() : ((MenuCanvas) this).backItem());
                ((MenuBuilder) this).addRow(18, 0, ((TextCanvas) this).pickChunk(283, labels, 1), null, -1);
                ((MenuBuilder) this).addRow(18, 1, text, null, -1);

                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 19:
                ((MenuBuilder) this).addHeader(19, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), ((MenuCanvas) this).backItem());
                ((MenuBuilder) this).addRow(19, 0, ((TextCanvas) this).pickChunk(286, labels, 1), null, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 20:
                ((MenuBuilder) this).addHeader(20, -2, ((TextCanvas) this).pickChunk(9, ((MenuCanvas) this).labelRows(), 0), -2, 15, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                char[][] first = new char[1][];
                first[0] = DogGame.playerName;
                ((MenuBuilder) this).addRow(20, 0, ((TextCanvas) this).pickChunk(16, ((MenuCanvas) this).labelRows(), 0), first, -1);
                ((MenuBuilder) this).addRow(20, 1, ((TextCanvas) this).pickChunk(17, ((MenuCanvas) this).labelRows(), 0), first, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 24:
                char[][] playerNameRow = new char[1][];
                playerNameRow[0] = DogGame.playerName;
                ((MenuBuilder) this).addHeader(24, -3, null, -1, 6, ((MenuCanvas) this).yesItem(), ((MenuCanvas) this).okItem());
                ((MenuBuilder) this).addRow(24, 0, ((TextCanvas) this).pickChunk(34, ((MenuCanvas) this).labelRows(), 0), playerNameRow, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 25:
                ((MenuBuilder) this).addHeader(25, -3, null, 6, -3, ((MenuCanvas) this).cancelItem(), ((MenuCanvas) this).backItem());
                char[][] iconRows = new char[2][];
                iconRows[0] = DogGame.codeText();
                iconRows[1] = DogGame.emptyText();

                String iconText = new StringBuffer().append(new String(((TextCanvas) this).pickChunk(213, ((MenuCanvas) this).labelRows(), 0))).append("\n$0").toString();
                // The second paragraph and its $1 marker are added only when iconRows[1] is
                // non-null.
                if (iconRows[1] != null) {
                    iconText = new StringBuffer().append(iconText).append("\n\n").append(new String(((TextCanvas) this).pickChunk(214, ((MenuCanvas) this).labelRows(), 0))).append("\n$1").toString();
                }
                ((MenuBuilder) this).addRow(25, 0, iconText.toCharArray(), iconRows, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            case 55:
            case 56:
            case 57:
                menu = buildLevelMenu(state);
                break;
            case 61:
                ((MenuBuilder) this).addHeader(state, -3, ((TextCanvas) this).pickChunk(67, ((MenuCanvas) this).labelRows(), 0), backTarget, -1, ((MenuCanvas) this).cancelItem(), null);
                ((MenuBuilder) this).addRow(state, 0, ((TextCanvas) this).pickChunk(191, ((MenuCanvas) this).labelRows(), 0), null, -1);
                menu = ((MenuBuilder) this).finishBuild();
                break;
            default:
                if (!((CommunityCanvas) this).isCommunityMode()) {
                    break;
                }

                switch (state) {
                    case 32:
                        menu = buildResultMenu();
                        break;
                    case 33:
                        ((MenuBuilder) this).addHeader(33, -2, ((TextCanvas) this).pickChunk(252, labels, 1), -1, -3, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                        ((MenuBuilder) this).addRow(33, 0, new StringBuffer().append(new String(((TextCanvas) this).pickChunk(228, labels, 1))).append(" ").append(new String(((CommunityCanvas) this).getDisplayText(true))).toString().toCharArray(), null, -1);
                        ((MenuBuilder) this).addRow(33, 1, ((TextCanvas) this).pickChunk(253, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 34:
                        ((MenuBuilder) this).addHeader(34, -2, ((TextCanvas) this).pickChunk(251, labels, 1), -1, -3, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                        if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            ((MenuBuilder) this).addRow(34, 0, ((TextCanvas) this).pickChunk(230, labels, 1), null, -1);
                        } else if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                            ((MenuBuilder) this).addRow(34, 0, ((TextCanvas) this).pickChunk(229, labels, 1), null, -1);
                        } else {
                            ((MenuBuilder) this).addRow(34, 0, ((TextCanvas) this).pickChunk(266, labels, 1), null, -1);
                        }

                        ((MenuBuilder) this).addRow(34, 1, ((TextCanvas) this).pickChunk(253, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 35:
                        // These three codes ask for a name and a hidden field on one screen. Other
                        // codes ask only for the name and put the cursor on row index 0.
                        if (CommunityCanvas.getCommunityCode().equals("CNG") || CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            char[] nameText = ((InputCanvas) this).name2;
                            if (!((InputCanvas) this).isReady()) {
                                char[] nameWithCaret = new char[nameText.length + 1];
                                System.arraycopy(nameText, 0, nameWithCaret, 0, nameText.length);
                                nameWithCaret[nameWithCaret.length - 1] = '_';
                                nameText = nameWithCaret;
                            }

                            char[] hiddenText = ((InputCanvas) this).alphaText;
                            ((MenuBuilder) this).addHeader(35, -4, ((TextCanvas) this).pickChunk(231, labels, 1),
                                    -1, -1,
                                    ((InputCanvas) this).name2.length != 0 ? ((MenuCanvas) this).helpItem() : null,
                                    ((InputCanvas) this).name2.length != 0 ? ((MenuCanvas) this).retryItem() : ((MenuCanvas) this).backItem());

                            ((MenuBuilder) this).addRow(35, 1, ((TextCanvas) this).pickChunk(232, labels, 1), null, -1);
                            // An empty field still gets its row, with a fresh empty array instead
                            // of null, so the row layout stays fixed.
                            if (nameText.length != 0) {
                                ((MenuBuilder) this).addRow(35, 2, nameText, null, -1);
                            } else {
                                ((MenuBuilder) this).addRow(35, 2, new char[0], null, -1);
                            }
                            ((MenuBuilder) this).addRow(35, 3, ((TextCanvas) this).pickChunk(233, labels, 1), null, -1);

                            if (hiddenText.length != 0) {
                                ((MenuBuilder) this).addRow(35, 4, hiddenText, null, -1);
                            } else {
                                ((MenuBuilder) this).addRow(35, 4, new char[0], null, -1);
                            }

                            menu = ((MenuBuilder) this).finishBuild();
                            break;
                        }

                        char[] name3 = ((InputCanvas) this).name2;
                        if (!((InputCanvas) this).isReady()) {
                            char[] nameWithCaret = new char[name3.length + 1];
                            System.arraycopy(name3, 0, nameWithCaret, 0, name3.length);
                            nameWithCaret[nameWithCaret.length - 1] = '_';
                            name3 = nameWithCaret;
                        }
                        ((MenuBuilder) this).addHeader(35, -4, ((TextCanvas) this).pickChunk(231, labels, 1), -1, -1, ((InputCanvas) this).name2.length != 0 ? ((MenuCanvas) this).helpItem() : null, ((InputCanvas) this).name2.length != 0 ? ((MenuCanvas) this).retryItem() : ((MenuCanvas) this).backItem());
                        ((MenuBuilder) this).addRow(35, 1, ((TextCanvas) this).pickChunk(232, labels, 1), null, -1);
                        ((MenuBuilder) this).addRow(35, 2, name3, null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        menu.setCurrent(0);
                        break;
                    case 36:
                        if (!CommunityCanvas.getCommunityCode().equals("CNG") && !CommunityCanvas.getCommunityCode().equals("SPR") && !CommunityCanvas.getCommunityCode().equals("NXT")) {
                            break;
                        }
                        char[] hiddenText = ((InputCanvas) this).alphaText;
                        // The hidden field always gets the caret, unlike the name field, which
                        // gets one only while input is not ready.
                        char[] hiddenWithCaret = new char[hiddenText.length + 1];
                        System.arraycopy(hiddenText, 0, hiddenWithCaret, 0, hiddenText.length);
                        hiddenWithCaret[hiddenWithCaret.length - 1] = '_';
                        hiddenText = hiddenWithCaret;
                        char[] nameText = ((InputCanvas) this).name2;
                        ((MenuBuilder) this).addHeader(36, -5, ((TextCanvas) this).pickChunk(231, labels, 1), -1, -1, ((InputCanvas) this).alphaText.length != 0 ? ((MenuCanvas) this).helpItem() : null, ((InputCanvas) this).alphaText.length != 0 ? ((MenuCanvas) this).retryItem() : ((MenuCanvas) this).backItem());
                        ((MenuBuilder) this).addRow(36, 1, ((TextCanvas) this).pickChunk(232, labels, 1), null, -1);
                        if (nameText.length != 0) {
                            ((MenuBuilder) this).addRow(36, 2, nameText, null, -1);
                        } else {
                            ((MenuBuilder) this).addRow(36, 2, new char[0], null, -1);
                        }
                        ((MenuBuilder) this).addRow(36, 3, ((TextCanvas) this).pickChunk(233, labels, 1), null, -1);
                        if (hiddenText.length != 0) {
                            ((MenuBuilder) this).addRow(36, 4, hiddenText, null, -1);
                        } else {
                            ((MenuBuilder) this).addRow(36, 4, new char[0], null, -1);
                        }
                        menu = ((MenuBuilder) this).finishBuild();
                        // The cursor starts on row index 3, the hidden field's label.
                        menu.setCurrent(3);
                        break;
                    case 37:
                        int toolbar = 35;
                        char[] hintText = ((CommunityCanvas) this).pendingText;
                        // A mode from -39 to 0 replaces pendingText with a code-specific hint and
                        // drops the row target. Other modes show pendingText with target 35.
                        if (((CommunityCanvas) this).mode <= 0 && ((CommunityCanvas) this).mode > -40) {
                            toolbar = -1;
                            if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                                hintText = ((TextCanvas) this).pickChunk(235, labels, 1);
                            } else if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                                hintText = ((TextCanvas) this).pickChunk(234, labels, 1);
                            } else {
                                hintText = ((TextCanvas) this).pickChunk(267, labels, 1);
                            }
                        }

                        ((MenuBuilder) this).addHeader(37, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        ((MenuBuilder) this).addRow(37, 0, hintText, null, toolbar);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 38:
                        ((MenuBuilder) this).addHeader(38, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        // Codes not listed here get a header and no row.
                        if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            ((MenuBuilder) this).addRow(38, 0, ((TextCanvas) this).pickChunk(255, labels, 1), null, -1);
                        } else if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                            ((MenuBuilder) this).addRow(38, 0, ((TextCanvas) this).pickChunk(254, labels, 1), null, -1);
                        } else if (CommunityCanvas.getCommunityCode().equals("IPC")) {
                            ((MenuBuilder) this).addRow(38, 0, ((TextCanvas) this).pickChunk(269, labels, 1), null, -1);
                        }
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 39:
                        ((MenuBuilder) this).addHeader(39, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), ((MenuCanvas) this).backItem());
                        ((MenuBuilder) this).addRow(39, 0, ((CommunityCanvas) this).pendingText, null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 40:
                        // IPC offers only values 5 to 9, and the other codes offer 0 to 9.
                        // handleSelect turns value v into fetchRanking(10 - v): 0 asks for 10, 9
                        // asks for 1.
                        if (CommunityCanvas.getCommunityCode().equals("IPC")) {
                            ((MenuBuilder) this).addHeader(40, -2, ((TextCanvas) this).pickChunk(246, labels, 1), -2, 45, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                            ((MenuBuilder) this).addRow(40, 5, ((TextCanvas) this).pickChunk(270, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 6, ((TextCanvas) this).pickChunk(271, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 7, ((TextCanvas) this).pickChunk(272, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 8, ((TextCanvas) this).pickChunk(273, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 9, ((TextCanvas) this).pickChunk(274, labels, 1), null, -1);
                        } else if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            ((MenuBuilder) this).addHeader(40, -2, ((TextCanvas) this).pickChunk(246, labels, 1), -2, 45, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                            ((MenuBuilder) this).addRow(40, 0, ((TextCanvas) this).pickChunk(256, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 1, ((TextCanvas) this).pickChunk(257, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 2, ((TextCanvas) this).pickChunk(258, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 3, ((TextCanvas) this).pickChunk(259, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 4, ((TextCanvas) this).pickChunk(260, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 5, ((TextCanvas) this).pickChunk(261, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 6, ((TextCanvas) this).pickChunk(262, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 7, ((TextCanvas) this).pickChunk(263, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 8, ((TextCanvas) this).pickChunk(264, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 9, ((TextCanvas) this).pickChunk(265, labels, 1), null, -1);
                        } else {
                            ((MenuBuilder) this).addHeader(40, -2, ((TextCanvas) this).pickChunk(246, labels, 1), -2, 45, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                            ((MenuBuilder) this).addRow(40, 0, ((TextCanvas) this).pickChunk(256, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 1, ((TextCanvas) this).pickChunk(257, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 2, ((TextCanvas) this).pickChunk(258, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 3, ((TextCanvas) this).pickChunk(259, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 4, ((TextCanvas) this).pickChunk(260, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 5, ((TextCanvas) this).pickChunk(261, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 6, ((TextCanvas) this).pickChunk(262, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 7, ((TextCanvas) this).pickChunk(263, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 8, ((TextCanvas) this).pickChunk(264, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(40, 9, ((TextCanvas) this).pickChunk(265, labels, 1), null, -1);
                        }

                        menu = ((MenuBuilder) this).finishBuild();
                        // CNG opens with the cursor on row index 5.
                        if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                            menu.setCurrent(5);
                        }
                        break;
                    case 41:
                        // optionIndex is the row value last chosen in state 40. A value with no
                        // case below leaves desc[0] null.
                        int selectedOption = optionIndex;
                        if (!CommunityCanvas.getCommunityCode().equals("SPR") && !CommunityCanvas.getCommunityCode().equals("NXT") && !CommunityCanvas.getCommunityCode().equals("CNG")) {
                            // Codes outside SPR, NXT, CNG and IPC leave the menu unchanged.
                            if (!CommunityCanvas.getCommunityCode().equals("IPC")) {
                                break;
                            }

                            char[][] desc = new char[1][];
                            switch (selectedOption) {
                                case 5:
                                    desc[0] = ((TextCanvas) this).pickChunk(270, labels, 1);
                                    break;
                                case 6:
                                    desc[0] = ((TextCanvas) this).pickChunk(271, labels, 1);
                                    break;
                                case 7:
                                    desc[0] = ((TextCanvas) this).pickChunk(272, labels, 1);
                                    break;
                                case 8:
                                    desc[0] = ((TextCanvas) this).pickChunk(273, labels, 1);
                                    break;
                                case 9:
                                    desc[0] = ((TextCanvas) this).pickChunk(274, labels, 1);
                                    break;
                            }
                            ((MenuBuilder) this).addHeader(41, -3, null, 45, 40, ((MenuCanvas) this).changeItem(), ((MenuCanvas) this).backItem());
                            ((MenuBuilder) this).addRow(41, 0, ((TextCanvas) this).pickChunk(248, labels, 1), desc, -1);
                            menu = ((MenuBuilder) this).finishBuild();
                            break;
                        }

                        char[][] desc = new char[1][];
                        switch (selectedOption) {
                            case 0:
                                desc[0] = ((TextCanvas) this).pickChunk(256, labels, 1);
                                break;
                            case 1:
                                desc[0] = ((TextCanvas) this).pickChunk(257, labels, 1);
                                break;
                            case 2:
                                desc[0] = ((TextCanvas) this).pickChunk(258, labels, 1);
                                break;
                            case 3:
                                desc[0] = ((TextCanvas) this).pickChunk(259, labels, 1);
                                break;
                            case 4:
                                desc[0] = ((TextCanvas) this).pickChunk(260, labels, 1);
                                break;
                            case 5:
                                desc[0] = ((TextCanvas) this).pickChunk(261, labels, 1);
                                break;
                            case 6:
                                desc[0] = ((TextCanvas) this).pickChunk(262, labels, 1);
                                break;
                            case 7:
                                desc[0] = ((TextCanvas) this).pickChunk(263, labels, 1);
                                break;
                            case 8:
                                desc[0] = ((TextCanvas) this).pickChunk(264, labels, 1);
                                break;
                            case 9:
                                desc[0] = ((TextCanvas) this).pickChunk(265, labels, 1);
                                break;
                        }
                        ((MenuBuilder) this).addHeader(41, -3, null, 45, 40, ((MenuCanvas) this).changeItem(), ((MenuCanvas) this).backItem());
                        ((MenuBuilder) this).addRow(41, 0, ((TextCanvas) this).pickChunk(248, labels, 1), desc, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 42:
                        ((MenuBuilder) this).addHeader(42, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        ((MenuBuilder) this).addRow(42, 0, ((TextCanvas) this).pickChunk(249, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 43:
                        ((MenuBuilder) this).addHeader(43, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        ((MenuBuilder) this).addRow(43, 0, ((TextCanvas) this).pickChunk(243, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 44:
                        if (CommunityCanvas.getCommunityCode().equals("IPC")) {

                        }

                        ((MenuBuilder) this).addHeader(44, -9, ((TextCanvas) this).pickChunk(281, labels, 1), -2, 45, null, ((MenuCanvas) this).backItem());
                        // With no entries a single placeholder row is shown. Entries are numbered
                        // from 1 so the row value matches the displayed rank.
                        if (((CommunityCanvas) this).owner2.count == 0) {
                            ((MenuBuilder) this).addRow(44, 0, ((TextCanvas) this).pickChunk(250, labels, 1), null, -1);
                        } else {
                            int count = ((CommunityCanvas) this).owner2.count;
                            for (int i = 0; i < count; i++) {
                                ((MenuBuilder) this).addRow(44, i + 1, formatEntry(i + 1, ((CommunityCanvas) this).owner2.names[i].toCharArray(), ((CommunityCanvas) this).owner2.scores[i]), null, -1);
                            }
                        }

                        // A rank of 0 counts as no rank and picks the text without a number. The
                        // wrapped text goes to hints, not into the menu.
                        if (((CommunityCanvas) this).owner2.rank != 0) {
                            char[][] farText2 = new char[1][];
                            farText2[0] = new StringBuffer().append("").append(((CommunityCanvas) this).owner2.rank).toString().toCharArray();
                            hints = TextLayer.wrapText2(((BaseScreen) this).getModel(), ((TextCanvas) this).pickChunk(275, labels, 1), ((LayoutCanvas) this).screenWidth, farText2);
                        } else {
                            hints = TextLayer.wrapText2(((BaseScreen) this).getModel(), ((TextCanvas) this).pickChunk(276, labels, 1), ((LayoutCanvas) this).screenWidth, null);
                        }

                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 45:
                        if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            ((MenuBuilder) this).addHeader(45, -2, ((TextCanvas) this).pickChunk(159, ((MenuCanvas) this).labelRows(), 0), -2, 5, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                        } else if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                            ((MenuBuilder) this).addHeader(45, -2, ((TextCanvas) this).pickChunk(158, ((MenuCanvas) this).labelRows(), 0), -2, 5, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                        } else {
                            ((MenuBuilder) this).addHeader(45, -2, ((TextCanvas) this).pickChunk(160, ((MenuCanvas) this).labelRows(), 0), -2, 5, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                        }

                        // Rows 0 and 1 are the same for every code.
                        if (CommunityCanvas.getCommunityCode().equals("IPC")) {
                            ((MenuBuilder) this).addRow(45, 0, ((TextCanvas) this).pickChunk(236, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(45, 1, ((TextCanvas) this).pickChunk(240, labels, 1), null, -1);
                        } else if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            ((MenuBuilder) this).addRow(45, 0, ((TextCanvas) this).pickChunk(236, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(45, 1, ((TextCanvas) this).pickChunk(240, labels, 1), null, -1);
                        } else {
                            ((MenuBuilder) this).addRow(45, 0, ((TextCanvas) this).pickChunk(236, labels, 1), null, -1);
                            ((MenuBuilder) this).addRow(45, 1, ((TextCanvas) this).pickChunk(240, labels, 1), null, -1);
                        }

                        // Row 3 is added for SPR, NXT and CNG. Row 2 is added only for SPR, after
                        // row 3. handleSelect reads these values per code.
                        if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                            ((MenuBuilder) this).addRow(45, 3, ((TextCanvas) this).pickChunk(238, labels, 1), null, -1);
                            if (CommunityCanvas.getCommunityCode().equals("SPR")) {
                                ((MenuBuilder) this).addRow(45, 2, ((TextCanvas) this).pickChunk(241, labels, 1), null, -1);
                            }
                        } else if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                            ((MenuBuilder) this).addRow(45, 3, ((TextCanvas) this).pickChunk(237, labels, 1), null, -1);
                        }

                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 46:
                        if (!CommunityCanvas.getCommunityCode().equals("SPR") && !CommunityCanvas.getCommunityCode().equals("NXT") && !CommunityCanvas.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        ((MenuBuilder) this).addHeader(46, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), ((MenuCanvas) this).backItem());
                        ((MenuBuilder) this).addRow(47, 0, ((TextCanvas) this).pickChunk(239, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 47:
                        if (!CommunityCanvas.getCommunityCode().equals("SPR") && !CommunityCanvas.getCommunityCode().equals("NXT") && !CommunityCanvas.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        ((MenuBuilder) this).addHeader(47, -3, ((TextCanvas) this).pickChunk(238, labels, 1), -4, 45, null, ((MenuCanvas) this).backItem());

                        StringBuffer sb = new StringBuffer();
                        sb.insert(0, ((TextCanvas) this).pickChunk(244, labels, 1));
                        sb.append("\n\n");

                        // players must hold Strings. The first name is preceded by a space and
                        // later ones by a comma, so the result reads "text\n\n a,b,c".
                        for (int i = 0; i < CommunityCanvas.players.size(); i++) {
                            String value = (String) CommunityCanvas.players.elementAt(i);
                            if (i == 0) {
                                sb.append(' ');
                            } else {
                                sb.append(',');
                            }

                            sb.append(value);
                        }

                        char[] sbText = new char[sb.length()];
                        sb.getChars(0, sb.length(), sbText, 0);
                        ((MenuBuilder) this).addRow(47, 0, sbText, null, -4);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 48:
                        if (!CommunityCanvas.getCommunityCode().equals("SPR") && !CommunityCanvas.getCommunityCode().equals("NXT") && !CommunityCanvas.getCommunityCode().equals("CNG")) {
                            break;
                        }

                        ((MenuBuilder) this).addHeader(48, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        ((MenuBuilder) this).addRow(48, 0, ((TextCanvas) this).pickChunk(245, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 52:
                        ((MenuBuilder) this).addHeader(52, -3, null, -1, -1, ((MenuCanvas) this).yesItem(), ((MenuCanvas) this).okItem());
                        if (CommunityCanvas.getCommunityCode().equals("CNG")) {
                            ((MenuBuilder) this).addRow(52, 0, ((TextCanvas) this).pickChunk(278, labels, 1), null, -1);
                        } else {
                            ((MenuBuilder) this).addRow(52, 0, ((TextCanvas) this).pickChunk(280, labels, 1), null, -1);
                        }
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 53:
                        ((MenuBuilder) this).addHeader(53, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        ((MenuBuilder) this).addRow(53, 0, ((TextCanvas) this).pickChunk(277, labels, 1), null, -1);
                        menu = ((MenuBuilder) this).finishBuild();
                        break;
                    case 54:
                        ((MenuBuilder) this).addHeader(54, -3, null, -2, -3, ((MenuCanvas) this).cancelItem(), null);
                        // A null pendingText falls back to a fixed text.
                        if (((CommunityCanvas) this).pendingText == null) {
                            ((MenuBuilder) this).addRow(54, 0, ((TextCanvas) this).pickChunk(279, labels, 1), null, -1);
                        } else {
                            ((MenuBuilder) this).addRow(54, 0, ((CommunityCanvas) this).pendingText, null, -1);
                        }
                        menu = ((MenuBuilder) this).finishBuild();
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
                char[] title = ((TextCanvas) this).pickChunk(8, ((MenuCanvas) this).labelRows(), 0);
                ((MenuBuilder) this).addHeader(state, -2, title, -2, arg, ((MenuCanvas) this).helpItem(), ((MenuCanvas) this).backItem());
                ((MenuBuilder) this).addRow(state, 1, ((TextCanvas) this).pickChunk(20, ((MenuCanvas) this).labelRows(), 0), null, 13);
                ((MenuBuilder) this).addRow(state, 11, ((TextCanvas) this).pickChunk(19, ((MenuCanvas) this).labelRows(), 0), null, 21);
                ((MenuBuilder) this).addRow(state, 22, ((TextCanvas) this).pickChunk(21, ((MenuCanvas) this).labelRows(), 0), null, 22);
                ((MenuBuilder) this).addRow(state, 23, ((TextCanvas) this).pickChunk(22, ((MenuCanvas) this).labelRows(), 0), null, 23);
                ((MenuBuilder) this).addRow(state, 8, ((TextCanvas) this).pickChunk(28, ((MenuCanvas) this).labelRows(), 0), null, 14);
                map = ((MenuBuilder) this).finishBuild();
                break;
            case 12:
                map = buildTextMenu(state, -10, null, ((MenuCanvas) this).labelRows(), 0, 23, null, arg);
                break;
            case 13:
                map = buildListMenuSimple(state, 25, arg);
                break;
            case 21:
                map = buildTextMenu(state, -10, ((TextCanvas) this).pickChunk(19, ((MenuCanvas) this).labelRows(), 0), ((MenuCanvas) this).labelRows(), 0, 23, null, arg);
                break;
            case 22:
                map = buildTextMenu(state, -10, ((TextCanvas) this).pickChunk(21, ((MenuCanvas) this).labelRows(), 0), ((MenuCanvas) this).labelRows(), 0, 26, null, arg);
                break;
            case 23:
                map = buildTextMenu(state, -10, ((TextCanvas) this).pickChunk(22, ((MenuCanvas) this).labelRows(), 0), ((MenuCanvas) this).labelRows(), 0, 27, null, arg);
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
        buttonText[0] = (char[]) ((MenuCanvas) this).enteredText();

        return buildTextMenu(state, -10, ((TextCanvas) this).pickChunk(20, ((MenuCanvas) this).labelRows(), 0), ((MenuCanvas) this).labelRows(), 0, textId, buttonText, nextState);
    }

    /**
     * Build text menu
     */
    public final TileMap buildTextMenu(int state, int arg, char[] header, char[][] labels, int baseOffset, int id, char[][] button, int default5) {
        ((MenuBuilder) this).addHeader(state, arg, header, -1, default5, null, ((MenuCanvas) this).backItem());
        ((MenuBuilder) this).addRow(state, 0, ((TextCanvas) this).pickChunk(id, labels, baseOffset), button, -1);

        TileMap map = ((MenuBuilder) this).finishBuild();
        return map;
    }

    /**
     * Build list menu from arrays
     */
    public final TileMap buildListMenu(int state, Object wrappedItem, int wrappedItem2, Object wrappedItem3, int wrappedItem4) {
        ((MenuBuilder) this).addHeader(state, -8, ((TextCanvas) this).pickChunk(281, labels, 1), wrappedItem2, wrappedItem4, wrappedItem, wrappedItem3);

        int count = countNames();
        // Rows are numbered from 1 to match the rank. scores must have at least countNames()
        // entries.
        for (int i = 0; i < count; i++) {
            ((MenuBuilder) this).addRow(state, i + 1, formatEntry(i + 1, names[i], scores[i]), null, -1);
        }

        TileMap map = ((MenuBuilder) this).finishBuild();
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
        ((MenuCanvas) this).setMenuImage((Image) null);

        ((MenuBuilder) this).reset();
    }

    private void clearInput() {
        // A selectedIndex of -1 means there is nothing to cancel.
        if (((CommunityCanvas) this).selectedIndex != -1) {
            ((CommunityCanvas) this).history.cancel(((CommunityCanvas) this).selectedIndex, "", ((CommunityCanvas) this).self);
        }
    }

    public final void handleSelect(TileMap menu, int id) {
        int current = menu.getCurrentValue();
        switch (id) {
            case 0:
                if (LanguageCanvas.hasLanguages()) {
                    ((LanguageCanvas) this).setLanguage(current);
                    ((StorageCanvas) this).saveOptions(-1);
                    ((MenuCanvas) this).setMode(11);
                    return;
                }
                break;
            case 1:
                handleChoice(menu, id, ((MenuCanvas) this).yesItem());
                return;
            case 3:
                if (CommunityCanvas.isDemoMode()) {
                    ((MenuCanvas) this).setMode(9);
                } else {
                    ((MenuBuilder) this).enterState(5);
                }
                return;
            case 5:
                if (current == 0) {
                    ((MenuCanvas) this).setMode(9);
                    return;
                } else if (current == 2) {
                    // With a clean community account the stored display name is submitted without
                    // asking. Otherwise the name entry screen opens.
                    if (((CommunityCanvas) this).isCommunityMode() && !((CommunityCanvas) this).dirty) {
                        submitName(((CommunityCanvas) this).getDisplayText(false));
                        ((MenuCanvas) this).setMode(9);
                        return;
                    }
                    ((MenuBuilder) this).enterState(18);
                    return;
                } else if (current == 1) {
                    ((MenuCanvas) this).setMode(9);
                    return;
                }
                break;
            case 6:
                if (LanguageCanvas.hasLanguages()) {
                    if (current == 0) {
                        ((MenuBuilder) this).enterState(16);
                        return;
                    }
                }

                if (current == 1) {
                    ((SoundCanvas) this).setEnabled(!((SoundCanvas) this).enabled);
                    ((StorageCanvas) this).saveOptions(-1);
                    // The sound plays only after the toggle has switched sound on.
                    if (((SoundCanvas) this).enabled) {
                        ((SoundCanvas) this).play(5, 0);
                    }
                    // Rebuilding state 6 updates the sound label. The cursor is saved before the
                    // rebuild and restored after it so it stays on the toggled row.
                    int temp = ((MenuBuilder) this).current2.getCurrent();
                    ((MenuBuilder) this).enterState(6);
                    ((MenuBuilder) this).current2.setCurrent(temp);
                    return;
                } else {
                    return;
                }
            case 16:
                if (LanguageCanvas.hasLanguages()) {
                    ((LanguageCanvas) this).setLanguage(current);
                    ((MenuCanvas) this).setMode(10);
                    ((StorageCanvas) this).saveOptions(-1);
                    return;
                }
                break;
            case 19:
                if (((CommunityCanvas) this).isCommunityMode()) {
                    // A stored display name skips the account check and goes straight to state 33.
                    if (((CommunityCanvas) this).getDisplayText(false) != null && ((CommunityCanvas) this).getDisplayText(false).length != 0) {
                        ((MenuBuilder) this).enterState(33);
                        return;
                    }

                    // The wait screen is entered before the request starts, so state5 already
                    // holds 33 when checkAccount runs. An abort returns to 38.
                    setPendingMenu(33, 38);
                    ((CommunityCanvas) this).history.checkAccount(((CommunityCanvas) this).self);
                    return;
                } else {
                    returnToMain();
                }
                return;
            case 20:
                ((MenuCanvas) this).exitApp(current == 0);
                return;
            case 55:
            case 56:
            case 57:
                int position = ((MenuBuilder) this).current2.getCurrent();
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
                    DogGame.world.selectedSet = basePos;
                    DogGame.world.selectedIndex = setData;
                    DogGame.world.resetProgress();
                    ((MenuCanvas) this).setMode(8);
                    DogGame.setTexts(62, 30);
                    GameScreen.instance.startLevel(basePos);
                    return;
                } else if (GameMenu.unlocked[setData + position - 1]) {
                    DogGame.world.selectedSet = basePos;
                    DogGame.world.selectedIndex = setData + position;
                    ((MenuCanvas) this).setMode(8);
                    DogGame.setTexts(62, 30);
                    GameScreen.instance.startLevel(basePos | position);
                    return;
                } else {
                    ((MenuBuilder) this).enterState(61);
                    return;
                }
            default:
                if (((CommunityCanvas) this).isCommunityMode()) {
                    switch (id) {
                        case 33:
                            // Value 0 clears the dirty flag and value 1 sets it. A set flag stops
                            // later automatic submits and local progress saves.
                            if (current == 0) {
                                ((CommunityCanvas) this).dirty = false;
                                returnToMain();
                                return;
                            } else if (current == 1) {
                                ((CommunityCanvas) this).dirty = true;
                                returnToMain();
                                return;
                            }
                            return;
                        case 34:
                            if (current == 0) {
                                ((MenuBuilder) this).enterState(35);
                                break;
                            }
                            // Any row other than 0 returns to the main menu and marks the account
                            // dirty.
                            returnToMain();
                            ((CommunityCanvas) this).dirty = true;
                            return;
                        case 35:
                            // An empty name does nothing. Codes other than CNG, SPR and NXT log in
                            // with the name alone, and those three go on to the hidden field
                            // first.
                            if (((InputCanvas) this).name2.length > 0) {
                                if (!CommunityCanvas.getCommunityCode().equals("CNG") && !CommunityCanvas.getCommunityCode().equals("SPR") && !CommunityCanvas.getCommunityCode().equals("NXT")) {
                                    ((CommunityCanvas) this).history.login(new String(((InputCanvas) this).name2), null, ((CommunityCanvas) this).self);
                                    setPendingMenu(35, 35);
                                    return;
                                }
                                ((MenuBuilder) this).enterState(36);
                                return;
                            }
                            return;
                        case 36:
                            if (((InputCanvas) this).alphaText.length > 0) {
                                ((CommunityCanvas) this).history.login(new String(((InputCanvas) this).name2), new String(((InputCanvas) this).alphaText), ((CommunityCanvas) this).self);
                                setPendingMenu(36, 36);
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
                            ((CommunityCanvas) this).history.fetchRanking(10 - current, null, ((CommunityCanvas) this).self);
                            setPendingMenu(40, 40);
                            return;
                        case 41:
                        case 42:
                        case 43:
                        case 46:
                        case 47:
                        case 48:
                            ((MenuBuilder) this).enterState(45);
                            return;
                        case 45:
                            if (current == 1) {
                                ((MenuBuilder) this).enterState(40);
                                return;
                            } else if (current == 0) {
                                clearInput();
                                ((CommunityCanvas) this).history.fetchTopList("", 0, ((CommunityCanvas) this).self);

                                setPendingMenu(44, 45);
                                return;
                            } else if (CommunityCanvas.getCommunityCode().equals("SPR") ||
                                    CommunityCanvas.getCommunityCode().equals("CNG") ||
                                    CommunityCanvas.getCommunityCode().equals("NXT")) {
                                // Value 3 fetches the profile only for SPR, CNG and NXT.
                                if (current == 3) {
                                    clearInput();
                                    ((CommunityCanvas) this).history.fetchProfile(((CommunityCanvas) this).self);
                                    setPendingMenu(3, 45);
                                    return;
                                }
                            }

                            if (CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                                // Value 2 opens the lobby page only for SPR and NXT. The URL is
                                // the lobby property followed by the main property.
                                if (current == 2) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(App.getMidlet().getAppProperty("PCS-Game-Lobby-URI"));
                                    sb.append(App.getMidlet().getAppProperty("PCS-Game-Main"));
                                    Platform.openUrl(sb.toString());
                                    return;
                                }
                            }
                            return;
                        case 53:
                        // At its peak the Envelope returns to mode 5. Otherwise it steps down
                        // once.
                        case 54:
                            if (((Envelope) this).isAtPeak()) {
                                ((MenuCanvas) this).setMode(5);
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
                if (CommunityCanvas.isDemoMode()) {
                    ((MenuCanvas) this).setMode(9);
                } else {
                    ((MenuBuilder) this).enterState(5);
                }
                return;
            case 4:
                return;
            default:
                if (!((CommunityCanvas) this).isCommunityMode()) {
                    return;
                }

                switch (id) {
                    case 32:
                        ((CommunityCanvas) this).stopRequest();
                        // The request is stopped first, then state5 picks the timeout handler.
                        // States without a handler only stop the request.
                        switch (this.state5) {
                            case 0:
                                ((CommunityCanvas) this).handleIdleTimeout();
                                return;
                            case 3:
                                ((CommunityCanvas) this).handleAccountTimeout();
                                return;
                            case 33:
                                ((CommunityCanvas) this).handleScoreTimeout(-1);
                                break;
                            case 35:
                            case 36:
                                ((CommunityCanvas) this).setTextMode(null, -1);
                                return;
                            case 40:
                                ((CommunityCanvas) this).handleRankTimeout();
                                return;
                            case 52:
                                ((CommunityCanvas) this).handleSubmitTimeout();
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
                if (!((StorageCanvas) this).saveOptions(-1)) {
                    ((MenuBuilder) this).enterState(19);
                    return;
                } else {
                    if (((CommunityCanvas) this).isCommunityMode()) {
                        if (((CommunityCanvas) this).getDisplayText(false) != null && ((CommunityCanvas) this).getDisplayText(false).length != 0) {
                            ((MenuBuilder) this).enterState(33);
                            return;
                        }

                        setPendingMenu(33, 38);

                        ((CommunityCanvas) this).history.checkAccount(((CommunityCanvas) this).self);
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
                if (object == ((MenuCanvas) this).yesItem()) {
                    ((SoundCanvas) this).setEnabled(true);
                } else if (object == ((MenuCanvas) this).okItem()) {
                    ((SoundCanvas) this).setEnabled(false);
                }

                if (!((StorageCanvas) this).saveOptions(-1)) {
                    ((MenuBuilder) this).enterState(19);
                } else {
                    if (((CommunityCanvas) this).isCommunityMode()) {
                        if (((CommunityCanvas) this).getDisplayText(false) != null && ((CommunityCanvas) this).getDisplayText(false).length != 0) {
                            ((MenuBuilder) this).enterState(33);
                        } else {
                            setPendingMenu(33, 38);

                            ((CommunityCanvas) this).history.checkAccount(((CommunityCanvas) this).self);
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
                if (object == ((MenuCanvas) this).yesItem()) {
                    ((StorageCanvas) this).saveOptions(-1);
                    ((StorageCanvas) this).saveProgress(-1);

                    Platform.openUrl(App.getMidlet().getAppProperty("UNITYGAMECATALOGURL"));
                    catalogOpened = true;

                    ((MenuBuilder) this).enterState(5);
                    return;
                }

                break;
            case 17:
                if (object == ((MenuCanvas) this).yesItem()) {
                    if (((CommunityCanvas) this).isCommunityMode() && !((CommunityCanvas) this).dirty) {
                        submitName(((CommunityCanvas) this).getDisplayText(false));
                        ((MenuCanvas) this).setMode(9);
                        return;
                    }
                    ((MenuBuilder) this).enterState(18);

                    return;
                }

                if (object == ((MenuCanvas) this).okItem()) {
                    ((MenuBuilder) this).enterState(5);
                    return;
                }
                break;
            case 24:
                ((MenuCanvas) this).returnToMenu(false, false);
                return;
            case 28:
                return;
            case 29:
            case 30:
                return;
            case 18:
                if (object == ((MenuCanvas) this).cancelItem() || object == ((MenuCanvas) this).helpItem()) {
                    // Submitting needs a non-empty name. With an empty name the screen stays as it
                    // is.
                    if (((InputCanvas) this).name2.length > 0) {
                        submitName(((InputCanvas) this).name2);
                        ((MenuCanvas) this).setMode(9);
                    }
                    return;
                } else if (object == ((MenuCanvas) this).retryItem()) {
                    ((InputCanvas) this).backspaceName();
                    return;
                } else if (object == ((MenuCanvas) this).backItem()) {
                    ((MenuBuilder) this).enterState(5);
                    return;
                }
                break;
            default:
                if (((CommunityCanvas) this).isCommunityMode()) {
                    switch (id) {
                        case 32:
                            // Abort stops the request and returns to the state given to
                            // setPendingMenu.
                            if (object == ((MenuCanvas) this).abortItem()) {
                                ((CommunityCanvas) this).stopRequest();
                                ((MenuBuilder) this).enterState(pendingAction);
                            }
                            return;
                        case 33:
                            int current;
                            if ((current = menu.getCurrentValue()) == 0) {
                                ((CommunityCanvas) this).dirty = false;
                                returnToMain();
                                return;
                            } else if (current == 1) {
                                ((CommunityCanvas) this).dirty = true;
                                returnToMain();
                                return;
                            }
                            return;
                        case 34:
                            if (object == ((MenuCanvas) this).helpItem()) {
                                if ((current = menu.getCurrentValue()) == 0) {
                                    ((MenuBuilder) this).enterState(35);
                                } else {
                                    ((CommunityCanvas) this).dirty = true;
                                    returnToMain();
                                }
                            }
                            return;
                        case 35:
                            if (object == ((MenuCanvas) this).helpItem() || object == ((MenuCanvas) this).cancelItem()) {
                                // These codes move on to the hidden field. Other codes log in with
                                // the name alone and wait on state 35.
                                if (CommunityCanvas.getCommunityCode().equals("CNG") || CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                                    ((MenuBuilder) this).enterState(36);
                                } else {
                                    ((CommunityCanvas) this).history.login(new String(((InputCanvas) this).name2), null, ((CommunityCanvas) this).self);
                                    setPendingMenu(35, 35);
                                }
                                return;
                            } else if (object == ((MenuCanvas) this).retryItem()) {
                                ((InputCanvas) this).backspaceName();
                                return;
                            } else if (object == ((MenuCanvas) this).backItem()) {
                                ((MenuBuilder) this).enterState(34);
                                return;
                            }
                            break;
                        case 36:
                            if (object == ((MenuCanvas) this).helpItem() || object == ((MenuCanvas) this).cancelItem()) {
                                ((CommunityCanvas) this).history.login(new String(((InputCanvas) this).name2), new String(((InputCanvas) this).alphaText), ((CommunityCanvas) this).self);
                                setPendingMenu(36, 36);
                                return;
                            } else if (object == ((MenuCanvas) this).retryItem()) {
                                ((InputCanvas) this).backspaceAlpha();
                                return;
                            } else if (object == ((MenuCanvas) this).backItem()) {
                                ((MenuBuilder) this).enterState(35);
                                return;
                            }
                            return;
                        case 40:
                            if (object == ((MenuCanvas) this).helpItem()) {
                                // This uses the same 10 - value mapping as handleSelect.
                                int choice = menu.getCurrentValue();
                                clearInput();
                                ((CommunityCanvas) this).history.fetchRanking(10 - choice, null, ((CommunityCanvas) this).self);
                                setPendingMenu(40, 40);
                                return;
                            }

                            ((MenuBuilder) this).enterState(45);
                            return;
                        case 52:
                            if (object == ((MenuCanvas) this).yesItem()) {
                                // The wait state is set before select runs. selectedIndex2 holds
                                // the score stored by addScore.
                                setPendingMenu(52, 5);
                                ((CommunityCanvas) this).select(selectedIndex2);
                            } else {
                                ((MenuCanvas) this).setMode(5);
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
        ((MenuBuilder) this).enterState(32);
    }

    /**
     * Build the wait screen shown while a request is pending
     */
    public final TileMap buildResultMenu() {
        ((MenuBuilder) this).addHeader(32, -3, null, -3, this.pendingAction == -1 ? -3 : -1, null, this.pendingAction == -1 ? null : ((MenuCanvas) this).abortItem());
        ((MenuBuilder) this).addRow(32, 0, ((TextCanvas) this).pickChunk(227, labels, 1), null, -1);
        TileMap tm = ((MenuBuilder) this).finishBuild();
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
        ((MenuBuilder) this).enterState(((MenuBuilder) this).state3);
    }

    public final void onCancel() {
        // With these codes, cancelling in the name field moves to the hidden field.
        if (((MenuBuilder) this).state3 == 35) {
            if (CommunityCanvas.getCommunityCode().equals("CNG") || CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                ((MenuBuilder) this).enterState(36);
                return;
            }
        }
    }

    public final void onConfirm() {
        // With these codes, confirming in the hidden field moves back to the name field.
        if (((MenuBuilder) this).state3 == 36) {
            if (CommunityCanvas.getCommunityCode().equals("CNG") || CommunityCanvas.getCommunityCode().equals("SPR") || CommunityCanvas.getCommunityCode().equals("NXT")) {
                ((MenuBuilder) this).enterState(35);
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
        if (((CommunityCanvas) this).isCommunityMode()) {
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
            if (!((CommunityCanvas) this).dirty) {
                ((StorageCanvas) this).saveProgress(-1);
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
        sb.append(((TextCanvas) this).pickChunk(226, labels, 1));
        sb.append(" ");
        sb.append(truncateName(name, 6));
        sb.append(" ");
        sb.append(((TextCanvas) this).pickChunk(225, labels, 1));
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
            sb.append(((TextCanvas) this).pickChunk(163, ((MenuCanvas) this).labelRows(), 0));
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
        ((MenuCanvas) this).setMode(5);
        ((MenuBuilder) this).enterState(5);
    }

    public abstract void submitName(char[] name);

    public abstract Image loadBanner();
}
