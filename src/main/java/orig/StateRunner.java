package orig;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class StateRunner
   extends Envelope {
   public TileMap current2;
   private TileMap building;
   public int state3;
   private long stateTimer;
   private long historyTimer;
   private Vector entries;

   public final void init3() {
      current2 = new TileMap();
      initScroll();
   }

   public final void reset() {
      entries = null;
      state3 = 0;
      current2.setStride(-1);
      current2.setLabels((char[][])null);
      current2.setFirstSlot((Object)null, -3);
      current2.setSecondSlot((Object)null, -3);
      current2.setPage(-1);
      current2.setStep(-1);
      current2.reset();
   }

   /**
    * A key of -3 means no slot, which is stored as key -2. Call this before addEntry and
    * finishBuild.
    */
   public final void beginBuild(int id, int stride, char[] names, int firstKey, int secondKey, Object firstSlot, Object secondSlot) {
      building = new TileMap();
      building.setStride(stride);
      char[][] resolved;
      if(names == null) {
         resolved = (char[][])null;
      } else {
         resolved = resolveNames(names, (char[][])null);
      }

      building.setLabels(resolved);
      if(firstKey != -3) {
         building.setFirstSlot(firstSlot, firstKey);
      } else {
         building.setFirstSlot((Object)null, -2);
      }

      if(secondKey != -3) {
         building.setSecondSlot(secondSlot, secondKey);
      } else {
         building.setSecondSlot((Object)null, -2);
      }

      building.setCursor(-2);
      building.setPage(-1);
      building.setStep(-1);
      building.reset();
      building.setOwner((Object)null);
   }

   public final void addEntry(int id, int frameValue, char[] names, char[][] labels, int selection) {
      char[][] resolved = resolveNames(names, labels == null?(char[][])null:labels);
      if(entries == null) {
         entries = new Vector(2);
      }

      // entries hold pairs: resolved names, then {frame value, selection}
      entries.addElement(resolved);
      entries.addElement(new int[]{frameValue, selection});
   }

   /**
    * Each pair of entries becomes one frame, so frame i/2 gets the names and its values. This
    * replaces current2 and clears the build, so a second call without beginBuild will fail.
    */
   public final TileMap finishBuild() {
      if(entries != null) {
         building.allocate(entries.size() / 2);

         for(int i = 0; i < entries.size(); i += 2) {
            int[] values = (int[])((int[])entries.elementAt(i + 1));
            building.addFrame(i / 2, (char[][])((char[][])entries.elementAt(i + 0)), values[0]);
            building.setSelection(i / 2, values[1]);
         }

         entries = null;
      }

      current2 = building;
      building = null;
      return current2;
   }

   /**
    * Both timers restart for the new state. Table data 4 and 5 become the targets used by keys 21
    * and 22.
    */
   public final synchronized void enterState(int newState) {
      int previousState = state3;
      state3 = newState;
      stateTimer = 0L;
      historyTimer = 0L;
      current2 = createTable(newState, previousState);
      leftCommand = current2.getItem(4);
      rightCommand = current2.getItem(5);
   }

   public final void paint2(Graphics graphics) {
      drawState(graphics, current2, state3);
   }

   public abstract void onKeyDown2(int state);

   public abstract void onKeyUp(int state);

   public final void tick(int elapsed) {
      // A stride of -2 skips scrollByKeys. Strides -4 and -5 are text entry, which takes the keys, so
      // they do not move the cursor or fire key handlers.
      if(current2.getStride() != -2) {
         scrollByKeys();
      }

      if(current2.getStride() == -4) {
         handleMultiTapKeys(elapsed);
      } else if(current2.getStride() == -5) {
         handleDigitKeys();
      } else if(current2.getStride() != -4 && current2.getStride() != -5 && isNewlyPressed(16)) {
         current2.next();
      } else if(current2.getStride() != -4 && current2.getStride() != -5 && isNewlyPressed(15)) {
         current2.previous();
      }

      if(current2.getStride() != -4 && current2.getStride() != -5 && (isNewlyPressed(17) || isNewlyPressed(4))) {
         onKeyUp(state3);
      } else if(current2.getStride() != -4 && current2.getStride() != -5 && (isNewlyPressed(18) || isNewlyPressed(6))) {
         onKeyDown2(state3);
      }

      // Key 14 advances from any state except 41.
      if(isNewlyPressed(14) && state3 != 41) {
         advanceState();
      } else {
         Object target;
         int index;
         if(isNewlyPressed(21)) {
            if((target = leftCommand) != null) {
               // indexOf returning -2 advances, -1 hands the target to onEnterWithArg, and any
               // other result enters that state.
               if((index = current2.indexOf(target)) == -2 && target != null) {
                  advanceState();
               } else if(index == -1) {
                  onEnterWithArg(current2, state3, target);
               } else {
                  enterState(index);
               }
            }
         } else if(isNewlyPressed(22) && (target = rightCommand) != null) {
            if((index = current2.indexOf(target)) == -2 && target != null) {
               advanceState();
            } else if(index == -1) {
               onEnterWithArg(current2, state3, target);
            } else {
               enterState(index);
            }
         }
      }

      stateTimer += (long)elapsed;
      historyTimer += (long)elapsed;
      int interval;
      // Entry 6 of table data 0 is the onStateStart interval and entry 7 is the onStateEnd
      // interval. A value of -1 turns that timer off.
      if((interval = ((int[])((int[])current2.getItem(0)))[6]) != -1 && stateTimer >= (long)interval) {
         onStateStart(state3);
         stateTimer = 0L;
      }

      interval = ((int[])((int[])current2.getItem(0)))[7];
      historyTimer += 0L;
      if(interval != -1 && historyTimer >= (long)interval) {
         historyTimer = 0L;
         onStateEnd(state3);
      }

   }

   private void advanceState() {
      int nextState;
      // Table data 3 gives the next state for the current item. -1 calls onEnter, and -4 stays in
      // the current state.
      if((nextState = ((int[])((int[])current2.getItem(3)))[current2.getCurrent()]) == -1) {
         onEnter(current2, state3);
      } else if(nextState != -4) {
         enterState(nextState);
      }

   }

   public abstract char[][] resolveNames(char[] names, char[][] labels);

   public abstract void onEnter(TileMap table, int state);

   public abstract void onEnterWithArg(TileMap table, int state, Object target);

   public abstract void onStateStart(int state);

   public abstract void onStateEnd(int state);

   public abstract TileMap createTable(int newState, int previousState);

   public abstract void drawState(Graphics graphics, TileMap table, int state);
}
