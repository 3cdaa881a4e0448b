package orig;

import javax.microedition.lcdui.Graphics;

/**
 * Between RhythmGame and GameScene: the world behind the main menu (screen 5) and behind the
 * screen that resumes a saved game (27).
 */
public abstract class MainMenuScreen extends RhythmGame {
   // set when the dog has left droppings; GameScene.queueEventMessages fines them and clears it
   public boolean messLeft;

   /**
    * Loads the dog's room. reloadWorld first empties the grid and the object lists and restocks
    * the shop, as a new game does.
    */
   public final void reload(boolean reloadWorld) {
      if (reloadWorld) {
         GameScene.resetWorld();
         GameScene.restockShop();
      }

      enterScene(GameBase.dog.shownScene);
   }

   public final boolean isDirty() {
      return GameBase.dirty;
   }

   public final void clearDirty() {
      GameBase.dirty = false;
   }

   /**
    * The texts changed: the help text is wrapped again when it is next shown.
    */
   public final void refresh() {
      ++this.textStamp;
   }

   /**
    * Screen 5: the room's objects keep moving behind the main menu, and key 21 (soft key 12)
    * starts a new game through the level start screens 20, 31, 32, 33 and 21 into 9, as demo
    * mode does.
    */
   public final void updateMainMenu() {
      EntityManager.updateAll();
      if (GameBase.controller.isNewlyPressed(21)) {
         DogGame.dog.startGame();
         DogGame.setScreen(20);
      }
   }

   /**
    * Screen 27: the room moves on, and key 21 (soft key 171) returns to play.
    */
   public final void updateResume() {
      EntityManager.updateAll();
      if (GameBase.controller.isNewlyPressed(21)) {
         DogGame.setScreen(9);
      }
   }

   /**
    * Leaves any open menu, label or item grid.
    */
   public final void clearState() {
      GameMenu.state = 0;
      showLabel(-1, 0, 0, 8);
      GameBase.setOverlay(0);
   }

   /**
    * The room's background and objects, without the dog.
    */
   public final void renderBackground(Graphics g) {
      int list = GameBase.dog.shownScene;
      g.setClip(GameBase.originX, 0, GameBase.screenWidth, GameBase.screenHeight);
      g.drawImage(background, GameBase.originX, 0, Graphics.TOP | Graphics.LEFT);

      for(int slot = EntityManager.headIndex[list]; slot != -1; slot = EntityManager.nextIndex[list][slot]) {
         EntityManager.objects[list][slot].render(g);
      }

      g.setClip(0, 0, DogGame.screenWidth, DogGame.screenHeight);
   }

   /**
    * The room with the dog in it.
    */
   public final void renderScene(Graphics g) {
      renderBackground(g);
      GameBase.dog.paint(g);
      g.setClip(0, 0, DogGame.screenWidth, DogGame.screenHeight);
   }
}
