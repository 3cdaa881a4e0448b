/*
 * Builds the option menus by numeric id, reacts to their commands and selections, and either exits
 * the app or returns to screen 5 after saving. Subclasses supply the item objects, label rows, app
 * details, the mode stack and two builders. Other menus are assembled here with beginBuild,
 * addEntry and finishBuild, in that order. Menu 49 offers entries leading to 51 and, on screens 9
 * and 30 only, to 50, and 51 is built with parent 49.
 */
package orig;

import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends LocalizedTextField {
  public abstract Object backItem();

  public abstract Object noItem();

  public abstract Object okItem();

  public abstract Object selectItem();

  public abstract Object yesItem();

  public abstract Object menuItem();

  public abstract Object deleteItem();

  public abstract Object extraItemA();

  public abstract Object cancelItem();

  public abstract char[] upMarker();

  public abstract char[] downMarker();

  public abstract char[][] labelRows();

  /**
   * Mode stack; popMode runs when menu 49 or 50 is closed and when returnToMenu is asked to leave
   * the current mode.
   */
  public abstract void pushMode(int index);

  public abstract int popMode();

  public abstract void setMode(int mode);

  public abstract String appName();

  public abstract String appVersion();

  public abstract String appVendor();

  public abstract TileMap buildSimpleMenu(int id, int parentId);

  public abstract TileMap buildTextMenu(int id, int type, char[] title, char[][] rows, int start, int count, char[][] lines, int parentId);

  public abstract Image menuImage();

  public abstract void setMenuImage(Image image);

  /**
   * Ids not listed return currentMenu unchanged. Menus 12, 13 and 21 to 23 are built with parent 51,
   * and 51 with parent 49.
   */
  public final TileMap buildMenu(int id) {
    TileMap result = this.currentMenu;
    switch (id) {
      case 12:
      case 13:
      case 21:
      case 22:
      case 23:
        result = this.buildSimpleMenu(id, 51);
        break;
      case 14:
        char[][] infoLines;
        (infoLines = new char[3][])[0] = this.appName().toCharArray();
        infoLines[1] = this.appVersion().toCharArray();
        infoLines[2] = this.appVendor().toCharArray();
        // Menu 14 shows the app name, version and vendor as three text lines under title chunk 28.
        result = this.buildTextMenu(14, -10, this.pickChunk(28, this.labelRows(), 0), this.labelRows(), 0, 29, infoLines, 51);
        break;
      case 15:
        this.beginBuild(15, -3, this.pickChunk(9, this.labelRows(), 0), 20, 49, this.yesItem(), this.noItem());
        this.addEntry(15, 0, this.pickChunk(18, this.labelRows(), 0), null, -1);
        result = this.finishBuild();
        break;
      case 20:
        this.beginBuild(20, -2, this.pickChunk(9, this.labelRows(), 0), -2, 15, this.selectItem(), this.backItem());
        char[][] titleLines;
        (titleLines = new char[1][])[0] = DogGame.dogName;
        this.addEntry(20, 0, this.pickChunk(16, this.labelRows(), 0), titleLines, -1);
        this.addEntry(20, 1, this.pickChunk(17, this.labelRows(), 0), titleLines, -1);
        result = this.finishBuild();
        break;
      case 49:
        this.beginBuild(49, -2, this.pickChunk(31, this.labelRows(), 0), -2, -1, this.selectItem(), this.backItem());
        this.addEntry(49, 0, this.pickChunk(32, this.labelRows(), 0), null, -1);
        // Entry 2's label follows the current enabled flag, chunk 14 when on and chunk 15 when
        // off, so the menu has to be built again after a toggle to show the change.
        this.addEntry(49, 2, this.enabled ? this.pickChunk(14, this.labelRows(), 0) : this.pickChunk(15, this.labelRows(), 0), null, -1);
        this.addEntry(49, 3, this.pickChunk(8, this.labelRows(), 0), null, 51);
        // Entry 4 is added only on screens 9 and 30.
        if (DogGame.currentScreen == 9 || DogGame.currentScreen == 30) {
          this.addEntry(49, 4, this.pickChunk(35, this.labelRows(), 0), null, 50);
        }

        result = this.finishBuild();
        break;
      case 50:
        this.beginBuild(50, -3, null, -1, 49, this.yesItem(), this.noItem());
        this.addEntry(50, 0, this.pickChunk(36, this.labelRows(), 0), null, -4);
        result = this.finishBuild();
        break;
      case 51:
        result = this.buildSimpleMenu(id, 49);
        break;
    }

    return result;
  }

  public final void resetView() {
    this.reset();
    this.setMenuImage(null);
  }

  /**
   * Options are always saved, and progress only when not offline. Saving and the canvas flush both
   * happen before destroyApp.
   */
  public final void exitApp(boolean liveWhileAway) {
    DogGame.liveWhileAway = liveWhileAway;
    this.saveOptions(-1);
    if (!this.offline) {
      this.saveProgress(-1);
    }

    App.getScreen().flush();
    App.getMidlet().destroyApp(true);
  }

  /**
   * gameStarted is cleared before saving progress, and the world is cleared before it is reloaded.
   */
  public final void returnToMenu(boolean leaveMode, boolean reloadWorld) {
    DogGame.gameStarted = false;
    this.saveProgress(-1);
    DogGame.world.unloadScene();
    this.enterState(5);
    DogGame.world.reload(reloadWorld);
    DogGame.setScreen(5);
    if (leaveMode) {
      this.popMode();
    }
  }

  public final void onCommand(TileMap menu, int id) {
    int value = menu.getCurrentValue();
    switch (id) {
      case 20:
        // Entry 0 of menu 20 exits with liveWhileAway true, and any other entry exits with it
        // false.
        this.exitApp(value == 0);
        break;
      case 49:
        if (value == 0) {
          this.resetView();
          this.popMode();
        } else if (value == 2) {
          // The toggle is saved at once, and play(5, 0) is called only when switching on.
          this.setEnabled(!this.enabled);
          this.saveOptions(-1);
          if (this.enabled) {
            this.play(5, 0);
          }

          // The cursor index is read before state 49 is entered again and restored after it,
          // keeping the selection on the toggled entry.
          int selected = this.currentMenu.getCurrent();
          this.enterState(49);
          this.currentMenu.setCurrent(selected);
        }
    }

  }

  public final void onSelect(int id, Object obj) {
    switch (id) {
      case 49:
        if (obj == this.backItem()) {
          this.resetView();
          this.popMode();
        }
        break;
      case 50:
        if (obj == this.yesItem()) {
          this.resetView();
          this.popScroll();
          this.popMode();
          // Progress is saved on leaving only when the world reports changes, and the flag is
          // cleared afterwards.
          if (DogGame.world.isDirty()) {
            this.saveProgress(-1);
            DogGame.world.clearDirty();
          }

          DogGame.world.showHelp = false;
          DogGame.currentScreen = 28;
        } else {
          // Any item other than yesItem goes back to menu 49.
          this.enterState(49);
        }
    }

  }
}
