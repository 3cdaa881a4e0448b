/*
 * Builds the menu scenes for a handful of menu ids and reacts to selections and soft-key commands
 * in them. createMenu either delegates to the subclass's createItem or createLayout, or assembles
 * scene 59, a list with a sound toggle, and scene 60, a yes/no confirmation, by calling
 * buildScene, addBuildEntry and finishBuild in that order. handleAction and handleCommand then act
 * on those two scenes: leaving the menu, toggling and saving the sound setting, or confirming and
 * switching the app mode.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends TextBank {

    public final PageNavigator createMenu(int menuIndex) {
        // Ids with no case return the current scene unchanged.
        PageNavigator menu = scene;
        switch (menuIndex) {
            case 12:
            case 13:
            case 48:
            case 49:
            case 50:
                // These ids get an item screen whose back target is scene 61.
                return createItem(menuIndex, 61);
            case 14:
            case 15:
                char[][] appInfo = new char[3][];
                appInfo[0] = getAppName().toCharArray();
                appInfo[1] = getAppVersion().toCharArray();
                appInfo[2] = getAppVendor().toCharArray();
                char[] headerEntry = lookupEntry(13, getTextTable(), 0);
                // Cases 14 and 15 both build layout 14, using name, version and vendor as body
                // text.
                return createLayout(14, -10, headerEntry, getTextTable(), 0, 14, appInfo, 61);
            case 59:
                buildScene(59, -2, lookupEntry(16, getTextTable(), 0), -2, -1, getSelectKey(), getBackKey());
                addBuildEntry(59, 0, lookupEntry(17, getTextTable(), 0), null, -1);
                char[] selectedLabel;
                // The label of entry 2 follows the current sound state: text 10 when enabled, text
                // 11 otherwise.
                if (enabled) {
                    selectedLabel = lookupEntry(10, getTextTable(), 0);
                } else {
                    selectedLabel = lookupEntry(11, getTextTable(), 0);
                }
                addBuildEntry(59, 2, selectedLabel, null, -1);
                addBuildEntry(59, 3, lookupEntry(4, getTextTable(), 0), null, 61);
                // Entry 4, which leads to confirmation scene 60, is added only in modes 9 and 30.
                if (AppMain.mode == 9 ||
                    AppMain.mode == 30) {
                    addBuildEntry(59, 4, lookupEntry(18, getTextTable(), 0), null, 60);
                }
                return finishBuild();
            case 60:
                buildScene(60, -3, null, -1, 59, getYesKey(), getNoKey());
                addBuildEntry(60, 0, lookupEntry(19, getTextTable(), 0), null, -4);
                return finishBuild();
            case 61:
                // Scene 61 is an item screen whose back target is scene 59.
                return createItem(menuIndex, 59);
            default:
                return menu;
        }
    }

    public abstract Object getBackKey();

    public abstract Object getNoKey();

    public abstract Object getOkKey();

    public abstract Object getSelectKey();

    public abstract Object getYesKey();

    public abstract Object getDeleteKey();

    public abstract Object getCancelKey();

    public abstract char[] getUpMarker();

    public abstract char[] getDownMarker();

    public abstract char[][] getTextTable();

    public abstract int popMode();

    public final void resetScreen() {
        resetScene();
        setImage(null);
    }

    public final void exitApp(boolean state) {
        // Settings and text are both saved before the app is destroyed.
        saveSettings(-1);
        saveText(-1);
        AppHolder.getInstance().destroyApp(true);
    }

    public abstract void setMode(int mode);

    public abstract PageNavigator createItem(int menuType, int backScene);

    public abstract Image getBanner();

    public final void handleAction(PageNavigator menu, int id) {
        int entry = menu.getCurrentEntry();
        // Only scene 59 reacts to selections: entry 0 leaves the menu and entry 2 toggles sound.
        if (id == 59) {
            if (entry == 0) {
                resetScreen();
                popMode();
            } else if (entry == 2) {
                setEnabled(!enabled);
                saveSettings(-1);
                if (enabled) {
                    // play only sounds while enabled, so this check matches the state just set.
                    play(5, 0);
                }
                // Rebuilding the scene refreshes the label of entry 2; the saved page is restored
                // so the list stays where it was.
                int page = scene.getPage();
                changeScene(59);
                scene.setPage(page);
            }
        }
    }

    public final void handleCommand(int id, Object command) {
        if (id == 59) {
            if (command == getBackKey()) {
                resetScreen();
                popMode();
            }
        } else if (id == 60) {
            // Yes leaves the menu, drops one scroll level and sets mode 28 after popMode; any
            // other command returns to scene 59.
            if (command == getYesKey()) {
                resetScreen();
                popScroll();
                popMode();
                AppMain.mode = 28;
            } else {
                changeScene(59);
            }
        }
    }

    public abstract PageNavigator createLayout(int menuType, int cursor, char[] title, char[][] table, int property, int textId, char[][] params, int backScene);

    public abstract String getAppName();

    public abstract String getAppVersion();

    public abstract String getAppVendor();

    public abstract void setImage(Image banner);
}
