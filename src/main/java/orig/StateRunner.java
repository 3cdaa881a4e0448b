package orig;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class StateRunner
   extends Envelope {
   public TileMap currentMenu;
   private TileMap newMenu;
   public int menuState;
   private long timeoutTimer;
   private long tickTimer;
   private Vector entries;

   public final void initMenus() {
      currentMenu = new TileMap();
      initScroll();
   }

   public final void reset() {
      entries = null;
      menuState = 0;
      currentMenu.setStride(-1);
      currentMenu.setLabels(null);
      currentMenu.setFirstSlot(null, -3);
      currentMenu.setSecondSlot(null, -3);
      currentMenu.setPage(-1);
      currentMenu.setStep(-1);
      currentMenu.reset();
   }

   /**
    * A target of -3 means no item, which is stored as target -2. Call this before addEntry and
    * finishBuild.
    */
   public final void beginBuild(int id, int stride, char[] names, int leftTarget, int rightTarget, Object leftItem, Object rightItem) {
      newMenu = new TileMap();
      newMenu.setStride(stride);
      char[][] resolved;
      if(names == null) {
         resolved = null;
      } else {
         resolved = resolveNames(names, null);
      }

      newMenu.setLabels(resolved);
      if(leftTarget != -3) {
         newMenu.setFirstSlot(leftItem, leftTarget);
      } else {
         newMenu.setFirstSlot(null, -2);
      }

      if(rightTarget != -3) {
         newMenu.setSecondSlot(rightItem, rightTarget);
      } else {
         newMenu.setSecondSlot(null, -2);
      }

      newMenu.setCursor(-2);
      newMenu.setPage(-1);
      newMenu.setStep(-1);
      newMenu.reset();
      newMenu.setOwner(null);
   }

   public final void addEntry(int id, int frameValue, char[] names, char[][] labels, int selection) {
      char[][] resolved = resolveNames(names, labels);
      if(entries == null) {
         entries = new Vector(2);
      }

      // entries hold pairs: resolved names, then {frame value, selection}
      entries.addElement(resolved);
      entries.addElement(new int[]{frameValue, selection});
   }

   /**
    * Each pair of entries becomes one frame, so frame i/2 gets the names and its values. This
    * replaces currentMenu and clears the build, so a second call without beginBuild will fail.
    */
   public final TileMap finishBuild() {
      if(entries != null) {
         newMenu.allocate(entries.size() / 2);

         for(int i = 0; i < entries.size(); i += 2) {
            int[] values = (int[])entries.elementAt(i + 1);
            newMenu.addFrame(i / 2, (char[][])entries.elementAt(i + 0), values[0]);
            newMenu.setSelection(i / 2, values[1]);
         }

         entries = null;
      }

      currentMenu = newMenu;
      newMenu = null;
      return currentMenu;
   }

   /**
    * Both timers restart for the new state. Table data 4 and 5 become the targets used by keys 21
    * and 22.
    */
   public final synchronized void enterState(int newState) {
      int previousState = menuState;
      menuState = newState;
      timeoutTimer = 0L;
      tickTimer = 0L;
      currentMenu = createMenu(newState, previousState);
      leftCommand = currentMenu.getItem(4);
      rightCommand = currentMenu.getItem(5);
   }

   public final void paintMenu(Graphics graphics) {
      drawState(graphics, currentMenu, menuState);
   }

   public abstract void onRightKey(int state);

   public abstract void onLeftKey(int state);

   public final void tick(int elapsed) {
      // A stride of -2 skips scrollByKeys. Strides -4 and -5 are text entry, which takes the keys, so
      // they do not move the cursor or fire key handlers.
      if(currentMenu.getStride() != -2) {
         scrollByKeys();
      }

      if(currentMenu.getStride() == -4) {
         handleMultiTapKeys(elapsed);
      } else if(currentMenu.getStride() == -5) {
         handleDigitKeys();
      } else if(currentMenu.getStride() != -4 && currentMenu.getStride() != -5 && isNewlyPressed(16)) {
         currentMenu.next();
      } else if(currentMenu.getStride() != -4 && currentMenu.getStride() != -5 && isNewlyPressed(15)) {
         currentMenu.previous();
      }

      if(currentMenu.getStride() != -4 && currentMenu.getStride() != -5 && (isNewlyPressed(17) || isNewlyPressed(4))) {
         onLeftKey(menuState);
      } else if(currentMenu.getStride() != -4 && currentMenu.getStride() != -5 && (isNewlyPressed(18) || isNewlyPressed(6))) {
         onRightKey(menuState);
      }

      // Key 14 advances from any state except 41.
      if(isNewlyPressed(14) && menuState != 41) {
         advanceState();
      } else {
         Object target;
         int index;
         if(isNewlyPressed(21)) {
            if((target = leftCommand) != null) {
               // indexOf returning -2 advances, -1 hands the target to onCommandChosen, and any
               // other result enters that state.
               if((index = currentMenu.indexOf(target)) == -2 && target != null) {
                  advanceState();
               } else if(index == -1) {
                  onCommandChosen(currentMenu, menuState, target);
               } else {
                  enterState(index);
               }
            }
         } else if(isNewlyPressed(22) && (target = rightCommand) != null) {
            if((index = currentMenu.indexOf(target)) == -2 && target != null) {
               advanceState();
            } else if(index == -1) {
               onCommandChosen(currentMenu, menuState, target);
            } else {
               enterState(index);
            }
         }
      }

      timeoutTimer += elapsed;
      tickTimer += elapsed;
      int interval;
      // Entry 6 of table data 0 is the onTimeout interval and entry 7 is the onTick
      // interval. A value of -1 turns that timer off.
      if((interval = ((int[])currentMenu.getItem(0))[6]) != -1 && timeoutTimer >= interval) {
         onTimeout(menuState);
         timeoutTimer = 0L;
      }

      interval = ((int[])currentMenu.getItem(0))[7];
      if(interval != -1 && tickTimer >= interval) {
         tickTimer = 0L;
         onTick(menuState);
      }

   }

   private void advanceState() {
      int nextState;
      // Table data 3 gives the next state for the current item. -1 calls onRowChosen, and -4 stays in
      // the current state.
      if((nextState = ((int[])currentMenu.getItem(3))[currentMenu.getCurrent()]) == -1) {
         onRowChosen(currentMenu, menuState);
      } else if(nextState != -4) {
         enterState(nextState);
      }

   }

   public abstract char[][] resolveNames(char[] names, char[][] labels);

   public abstract void onRowChosen(TileMap table, int state);

   public abstract void onCommandChosen(TileMap table, int state, Object target);

   public abstract void onTimeout(int state);

   public abstract void onTick(int state);

   public abstract TileMap createMenu(int newState, int previousState);

   public abstract void drawState(Graphics graphics, TileMap table, int state);
}
