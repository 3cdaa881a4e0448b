package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Head of the world chain. Holds the state every link shares as statics: the dog, the canvas, the
 * sprite sheets, the UI and day/night state, and the ground-plane projection.
 */
public abstract class GameBase {
   // the dog; GameScene's constructor stores it
   public static GameScreen2 dog;
   // the canvas: dialogs, keys and sounds
   public static DogGame controller;
   // shared sheet of owner type 1024; the hand pointer plays its named sequences
   public static EntryIndex animationPlayer;
   // UI sheet: 0/1 arrows, 6/7/8 border tiles, 9 grid cell, 26/27 types 49/50, 32 popup, 34 timer
   public static Archive uiSprites;
   public static Archive bubbleSprites;
   public static Archive computerSprites;
   public static Image tileImage;
   public static FrameAnimator handSprite;
   // point that ModelRenderer.transformBones sets for objects with flag 16
   public static int cameraX;
   public static int cameraY;
   // 0 normal, 2 shop, 3 set by the exit object 46
   public static int currentMode;
   // overlay: 0 none, 1 just closed, 2 item grid open, 3 dialog
   public static int overlay;
   // 1 at night
   public static int night;
   // age of the dog in days
   public static int daysPlayed;
   // hour of the day
   public static int hour;
   public static boolean sceneReady;
   // set by DogGame; quitting the current activity saves the world only while it is set
   public static boolean dirty;
   // play area: the background's size, centred originX from the left
   public static int originX;
   public static int screenWidth;
   public static int screenHeight;
   // hand pointer: action is an index into GameMenu.actionNames
   public static int action;
   public static boolean actionLatched;
   public static long idleTime;
   public static int minX;

   public static void setOverlay(int mode) {
      overlay = mode;
   }

   /**
    * Loads the UI sheet.
    */
   public static void loadUiSheet() {
      uiSprites = new Archive(controller);
      uiSprites.image = ImageLoader.loadImage("/gS.png");
      uiSprites.load("/gS.dat");
   }

   /**
    * Loads the animation player and the hand pointer that plays on it. Its types are bound by
    * GameScene2.bindTypes(1024, 0).
    */
   public static void loadAnimationPlayer() {
      animationPlayer = new EntryIndex(controller);
      animationPlayer.loadWithPath("/aP.ani", "/aP.png", "/aP.dat");
      handSprite = new FrameAnimator(animationPlayer, controller);
   }

   /**
    * Draws the popup bubble over the dog's head with the frame the dog's mood picks: -1 none, -2
    * the hand pointer, otherwise a frame of the UI sheet. The mood lasts for one draw, a need's
    * bubble until its time (Text.showMessage).
    */
   public static void drawDogBubble(Graphics g) {
      int frame = dog.mood;
      if (frame == -1) {
         return;
      }

      if (System.currentTimeMillis() >= dog.moodUntil) {
         dog.mood = -1;
      }
      int h = uiSprites.frameHeight(32);
      // 20 centres the bubble on the head and stands it there; 2 centres the content in it.
      uiSprites.drawFrame(g, 32, dog.topX, dog.topY, 20);
      if (frame == -2) {
         handSprite.setPosition(dog.topX, dog.topY - h / 2);
         handSprite.drawWithMode(g, 2);
      } else {
         uiSprites.drawFrame(g, frame, dog.topX, dog.topY - h / 2, 2);
      }
   }

   /**
    * Depth scaling: z 80, the front of the floor, keeps v, and z 336 halves it.
    */
   public static int scaleByDepth(int v, int z) {
      return v * 256 / (z + 176);
   }

   /**
    * x is centred on the play area and scaled by depth.
    */
   public static short toScreenX(int x, int z) {
      return (short)(originX + (screenWidth >> 1) + scaleByDepth(x - (screenWidth >> 1), z));
   }

   /**
    * The floor runs from the bottom of the play area at z 80 up towards a horizon a quarter of
    * the way down; y is the height above the floor.
    */
   public static short toScreenY(int x, int y, int z) {
      return (short)((screenHeight >> 2) + scaleByDepth(screenHeight - (screenHeight >> 2) - y, z));
   }
}
