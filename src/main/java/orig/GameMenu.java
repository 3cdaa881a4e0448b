/*
 * Runs the on-screen selection interface that sits over a scene, driven once per frame by
 * updatePlay through a state machine held in the static field state. Depending on that state it
 * moves a marker between active scene objects and the dog, runs a pointer over the dog's body
 * parts, walks trick pages and entries, or reacts to an object being used through useItem. It
 * shares its state with GameBase, EntityManager and ItemGrid: EntityManager.selectedSlot holds the
 * chosen object and ItemGrid.markerX/markerY hold where render draws the marker. A separate help
 * screen is driven by updateHelp and drawn by renderHelp, which rely on geometry that layout must
 * compute first. The level text is only built by loadText once changeLevel has set level to 0 or
 * more.
 */
package orig;

import javax.microedition.lcdui.Graphics;

public class GameMenu extends StatsChart {

   /**
    * Static, so every instance and caller shares it. Values seen in this class: -8 entry cursor,
    * -7 page choice, -6 page choice before a level request, -5 to -3 after an exit was used, -2
    * while a type 45 object is running, -1 pointer on the dog, 0 reselect the first active object,
    * 1 marker on an object, 2 marker on the dog.
    */
   public static int state = 0;
   /**
    * Indexed by GameBase.action (0 to 4); updatePointer passes the name to handSprite.play only on
    * frames where the action changed.
    */
   public static String[] actionNames = new String[] {"point", "pat", "stroke", "tickle", "grab"};
   /**
    * Set by useItem for type 32 objects and cleared by key 22 in updateHelp.
    */
   public boolean showHelp = false;
   /**
    * A value of -1 means no label; render draws the text only when this is not -1.
    */
   public int labelText = -1;
   public int labelX;
   public int labelY;
   /**
    * When true, render draws uiSprites frame ItemGrid.markerFrame at ItemGrid.markerX/markerY.
    */
   public boolean markerShown;
   // trick groups, 3 (counted at startup), and the groups whose first trick is learnt
   public int groupCount;
   public int unlockedCount;
   /**
    * Encodes the group as (group + 1) << 8, so 256, 512 or 768; ((page >> 8) - 1) * 7 recovers the
    * group's first index in unlocked, e.g. 512 gives 7. handleSelect ORs an entry count into the
    * low byte before requestLevel.
    */
   public int page;
   /**
    * In handleCursor this is a position 0..lastOpen within the page, but handleSelect overwrites
    * it with an absolute index into unlocked.
    */
   public int cursor;
   /**
    * Highest position, 0 to 6, of the run of unlocked entries that starts at the page's first
    * entry, as found by handlePageSelect.
    */
   public int lastOpen;
   /**
    * Three groups of seven flags; entry p of group g sits at g * 7 + p, so indexes 0, 7 and 14 are
    * the groups' first entries tested by the paging code.
    */
   public static boolean[] unlocked = new boolean[21];
   /**
    * Text ids for the cursor label, indexed the same way as unlocked (group * 7 + position).
    */
   public final int[] pageItemIds = new int[]{69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 80, 81, 82, 83, 85, 86, 87, 88, 89, 90, 91};
   /**
    * Animation ids passed to dog.playAnimation when an entry is confirmed, indexed like unlocked.
    */
   public final int[] pageIconIds = new int[]{25, 96, 26, 70, 75, 80, 85, 143, 136, 134, 138, 140, 169, 171, 145, 147, 155, 167, 157, 165, 173};
   /**
    * Set to the scheduled time when the level rises in changeLevel; renderHint blinks for 5000 ms
    * after it.
    */
   public long levelTime;
   /**
    * -1 means no rise is pending; updateHelp sets it 900000 ms ahead when the current level's text
    * is first read.
    */
   public long nextLevelTime;
   /**
    * -1 until changeLevel first runs; while negative, no text is loaded and the help view cannot
    * leave the graph.
    */
   public int level = -1;
   /**
    * Cleared on each level change and set the first time the text view is reached, which also
    * hides the hint drawn by renderHint.
    */
   public boolean levelRead;
   /**
    * Index of the first wrapped line shown in the help text view.
    */
   private int scroll;
   /**
    * Chooses between graph view (true) and text view (false) in renderHelp; only the text view
    * scrolls.
    */
   private boolean graphShown;
   /**
    * The fields from here to boxH are help screen geometry written by layout and read by
    * renderHelp and updateHelp.
    */
   private int footerY;
   private int marginX;
   private int textW;
   private int textTop;
   private int textH;
   private int boxY;
   private int boxH;
   /**
    * Wrapped help text, null until loadText runs; changeLevel and updateHelp null it so the next
    * use rebuilds it.
    */
   private char[][] lines;
   /**
    * Moving textStamp away from loadedStamp makes updateHelp reload the text.
    */
   public int textStamp = -1;
   /**
    * Compared with textStamp in updateHelp; they are equal again after each check.
    */
   public int loadedStamp = -1;


   /**
    * Must run before renderHelp or updateHelp use the geometry fields, as they have no other
    * writer.
    */
   public final void layout() {
      // Example for a 240 x 320 screen: pad 16 and gap 16; textW 216 and marginX 12, which centres
      // the text horizontally.
      int pad = DogGame.screenHeight / 20;
      int gap = DogGame.screenHeight * 5 / 100;
      int bottomInset = GameBase.computerSprites.frameHeight(1) + gap;
      textW = DogGame.screenWidth * 90 / 100;
      marginX = (DogGame.screenWidth - textW) / 2;
      footerY = GameBase.computerSprites.frameHeight(0) + pad;
      // The graph box starts at 30 % of the height but never overlaps the top strip drawn from
      // computerSprites frame 0.
      boxY = DogGame.screenHeight * 30 / 100;
      if(GameBase.computerSprites.frameHeight(0) > boxY) {
         boxY = GameBase.computerSprites.frameHeight(0);
      }

      // textH subtracts textTop twice, once for the top strip and once as a matching bottom
      // margin, plus the bottom inset.
      textTop = GameBase.computerSprites.frameHeight(0) + pad;
      textH = DogGame.screenHeight - textTop * 2 - bottomInset;
      boxY += 1;
      footerY -= 0;
      // The bottom frame height is taken twice here, once inside bottomInset and once directly,
      // along with gap.
      boxH = DogGame.screenHeight - boxY - bottomInset - gap - GameBase.computerSprites.frameHeight(1);
   }

   /**
    * Called each frame while playing. Overlay 2 hands input to the item grid, overlay 3 runs the
    * purchase dialog, and anything else is forced back to 0 before the state machine below runs.
    */
   public final void updatePlay() {
      GameBase.idleTime += DogGame.tickDelta;
      // Keys 14 and 5 are the confirm keys throughout this class; pressing either restarts the
      // idle timer.
      if(GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5)) {
         GameBase.idleTime = 0L;
      }

      if(GameBase.overlay == 2) {
         this.updateGrid();
      } else if(GameBase.overlay == 3) {
         if(GameBase.controller.isNewlyPressed(21)) {
            // Confirming spends 6 from DogGame.timeLimit, spawns a type 38 entry in the shown
            // scene and clears bit 1 of the type 37 object's flags so it stops being selectable.
            if(DogGame.timeLimit >= 6) {
               DogGame.timeLimit -= 6;
               EntityManager.spawnEntry(GameBase.dog.shownScene, 38, 192, 0, 192, 6, System.currentTimeMillis());
               int slot = EntityManager.findSlot(37, GameBase.dog.shownScene);
               EntityManager.objects[GameBase.dog.shownScene][slot].flags &= ~1;
               state = 0;
            } else {
               char[][] names;
               (names = new char[1][])[0] = DogGame.ownerName;
               // With too few coins, message 108 is shown with the owner's name, and the dialog
               // still closes below.
               GameScene.enqueueMessage(108, names, null);
            }

            // Both the confirm and cancel paths clear keys, restore commands 62/30 and drop the
            // overlay, so the dialog never stays open past one key press.
            GameBase.controller.clearKeys();
            DogGame.setCommands(62, 30);
            GameBase.setOverlay(0);
         }

         // Key 22 closes the dialog without spending anything.
         if(GameBase.controller.isNewlyPressed(22)) {
            GameBase.controller.clearKeys();
            DogGame.setCommands(62, 30);
            GameBase.setOverlay(0);
         }

      } else {
         int slot;
         GameBase.overlay = 0;
         if(GameBase.overlay != 2 && GameBase.currentMode != 2 && !GameBase.controller.dialogVisible && GameBase.controller.isNewlyPressed(21)) {
            // Key 21 toggles a type 51 entry: one found in another list is removed, and a new one
            // is spawned in the shown scene only when none was found. When it already sits in the
            // shown scene, neither happens.
            if((slot = EntityManager.findFirstSlot(51)) != -1 && EntityManager.lastList != GameBase.dog.shownScene) {
               EntityManager.removeEntry(slot, EntityManager.lastList);
            }

            if(slot == -1) {
               EntityManager.spawnEntry(GameBase.dog.shownScene, 51, 50, 50, 0, 522, DogGame.timerClock);
               GameBase.dog.markReturn();
            }

            GameBase.idleTime = 0L;
            GameBase.controller.play(2, 1);
         }

         // Every state that follows the dog (-8, -7, -1, 2) falls back to state 0 when the dog is
         // moving or hidden, which then reselects the first active object.
         switch(state) {
         // Cursor over the entries of the chosen page. With a single unlocked entry (lastOpen 0)
         // handleCursor is forced and confirms at once.
         case -8:
            if(!GameBase.dog.isMoving() && GameBase.dog.visible) {
               if(this.lastOpen > 0) {
                  this.handleCursor(false);
                  if(GameBase.controller.isNewlyPressed(15)) {
                     this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, true);
                  }

                  if(GameBase.controller.isNewlyPressed(16)) {
                     this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, false);
                  }
               } else {
                  this.handleCursor(true);
               }
            } else {
               state = 0;
            }
            break;
         // Page choice opened from the dog's part 4. With only one group or one unlocked group,
         // handlePageSelect is forced and jumps straight to the entry cursor.
         case -7:
            if(!GameBase.dog.isMoving() && GameBase.dog.visible) {
               if(this.groupCount <= 1 || this.unlockedCount <= 1) {
                  this.handlePageSelect(true);
               } else {
                  this.handlePageSelect(false);
                  if(GameBase.controller.isNewlyPressed(15)) {
                     this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, true);
                  }

                  if(GameBase.controller.isNewlyPressed(16)) {
                     this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, false);
                  }
               }
            } else {
               state = 0;
            }
            break;
         // Page choice opened by a type 36 object. With one group it is confirmed at once;
         // otherwise up and down leave it for the nearest object, but only while no dialog is
         // visible.
         case -6:
            if(this.groupCount <= 1) {
               this.handleSelect(true);
            } else {
               this.handleSelect(false);
               if(!GameBase.controller.dialogVisible) {
                  if(GameBase.controller.isNewlyPressed(15)) {
                     this.moveVertical(EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawX, EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawY, true);
                  }

                  if(GameBase.controller.isNewlyPressed(16)) {
                     this.moveVertical(EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawX, EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawY, false);
                  }
               }
            }
            break;
         // Reached after an exit (type 47 or 48) was used. With action 4 the marker is dropped for
         // the pointer; otherwise the first active object is selected, which also sets state 1.
         case -5:
         case -4:
         case -3:
            if(GameBase.action == 4) {
               this.markerShown = false;
               state = -1;
               break;
            }

            EntityManager.selectFirstActive();
            this.selectCurrent();
            break;
         case -2:
            // Any of these keys, while a type 45 object exists in the shown scene, uses that
            // object again, which switches it off through useItem.
            if((GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5) || GameBase.controller.isNewlyPressed(15) || GameBase.controller.isNewlyPressed(16) || GameBase.controller.isNewlyPressed(17) || GameBase.controller.isNewlyPressed(18) || GameBase.controller.isNewlyPressed(0) || GameBase.controller.isNewlyPressed(1) || GameBase.controller.isNewlyPressed(2) || GameBase.controller.isNewlyPressed(3) || GameBase.controller.isNewlyPressed(4) || GameBase.controller.isNewlyPressed(5) || GameBase.controller.isNewlyPressed(6) || GameBase.controller.isNewlyPressed(7) || GameBase.controller.isNewlyPressed(8) || GameBase.controller.isNewlyPressed(9) || GameBase.controller.isNewlyPressed(10) || GameBase.controller.isNewlyPressed(11)) && (slot = EntityManager.findSlot(45, GameBase.dog.shownScene)) != -1) {
               EntityManager.selectedSlot = slot;
               this.useItem(EntityManager.selectedSlot, GameBase.dog.shownScene);
            }

            // If the dog's shown scene has drifted from its own scene, popup 20 is shown, the dog
            // is sent back, and any type 45 object in either scene is used again.
            if(GameBase.dog.shownScene != GameBase.dog.scene) {
               DogGame.world.showPopup(20);
               GameBase.dog.nextScene = GameBase.dog.scene;
               if((slot = EntityManager.findSlot(45, GameBase.dog.shownScene)) != -1) {
                  EntityManager.selectedSlot = slot;
                  this.useItem(EntityManager.selectedSlot, GameBase.dog.shownScene);
               }

               if((slot = EntityManager.findSlot(45, GameBase.dog.nextScene)) != -1) {
                  EntityManager.selectedSlot = slot;
                  this.useItem(EntityManager.selectedSlot, GameBase.dog.nextScene);
               }
            }
            break;
         // Pointer on the dog's body. Under action 4, keys 17 and 18 jump to the type 47 or type
         // 48 exit; otherwise up and down leave for the nearest object unless an action is
         // latched.
         case -1:
            if(!GameBase.dog.isMoving() && GameBase.dog.visible) {
               this.updatePointer();
               if(GameBase.action == 4) {
                  if(GameBase.controller.isNewlyPressed(17)) {
                     if((slot = EntityManager.findSlot(47, GameBase.dog.shownScene)) != -1) {
                        EntityManager.selectedSlot = slot;
                        this.selectCurrent();
                     }
                  }

                  if(GameBase.controller.isNewlyPressed(18)) {
                     if((slot = EntityManager.findSlot(48, GameBase.dog.shownScene)) != -1) {
                        EntityManager.selectedSlot = slot;
                        this.selectCurrent();
                     }
                  }
               } else {
                  if(GameBase.controller.isNewlyPressed(15) && !GameBase.actionLatched) {
                     this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, true);
                  }

                  if(GameBase.controller.isNewlyPressed(16) && !GameBase.actionLatched) {
                     this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, false);
                  }
               }
            } else {
               state = 0;
            }
            break;
         // Re-entry point: selects the first active object, which sets state 1, or stays at 0 when
         // selectedSlot is -1.
         case 0:
            EntityManager.selectFirstActive();
            this.selectCurrent();
            break;
         // selectCurrent redraws the marker each frame and keeps state at 1.
         case 1:
            this.selectCurrent();
            // Under action 4 only the exits are selectable, and pressing toward the dog (17 on the
            // type 48 exit, 18 on the type 47 exit) returns to pointer state -1.
            if(GameBase.action == 4) {
               if(GameBase.controller.isNewlyPressed(17)) {
                  slot = EntityManager.findSlot(48, GameBase.dog.shownScene);
                  if(EntityManager.selectedSlot == slot) {
                     this.markerShown = false;
                     state = -1;
                  }
               }

               if(GameBase.controller.isNewlyPressed(18)) {
                  slot = EntityManager.findSlot(47, GameBase.dog.shownScene);
                  if(EntityManager.selectedSlot == slot) {
                     this.markerShown = false;
                     state = -1;
                  }
               }
            } else {
               if(GameBase.controller.isNewlyPressed(17)) {
                  this.moveHorizontal(EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawX, EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawY, true);
               }

               if(GameBase.controller.isNewlyPressed(18)) {
                  this.moveHorizontal(EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawX, EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawY, false);
               }

               if(GameBase.controller.isNewlyPressed(15)) {
                  this.moveVertical(EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawX, EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawY, true);
               }

               if(GameBase.controller.isNewlyPressed(16)) {
                  this.moveVertical(EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawX, EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].drawY, false);
               }
            }

            // useItem may move the object to a new slot, for example through putAway or
            // removeEntry, so its return value replaces selectedSlot.
            if(GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5)) {
               EntityManager.selectedSlot = this.useItem(EntityManager.selectedSlot, GameBase.dog.shownScene);
            }
            break;
         // Marker on the dog. Arrows leave for the nearest object in that direction, and confirm
         // hands over to the pointer in state -1.
         case 2:
            if(!GameBase.dog.isMoving() && GameBase.dog.visible) {
               this.selectDog();
               if(GameBase.controller.isNewlyPressed(17)) {
                  this.moveHorizontal(GameBase.dog.screenX, GameBase.dog.screenY, true);
               }

               if(GameBase.controller.isNewlyPressed(18)) {
                  this.moveHorizontal(GameBase.dog.screenX, GameBase.dog.screenY, false);
               }

               if(GameBase.controller.isNewlyPressed(15)) {
                  this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, true);
               }

               if(GameBase.controller.isNewlyPressed(16)) {
                  this.moveVertical(GameBase.dog.screenX, GameBase.dog.screenY, false);
               }

               if(GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5)) {
                  this.markerShown = false;
                  state = -1;
               }
            } else {
               state = 0;
            }
         }

      }
   }

   /**
    * Moves the selection to whatever lies nearest above (up) or below from the point px, py. The
    * dog competes only when it is in the shown scene and lies on that side; it wins when its
    * distanceVertical is smaller. With no object and no qualifying dog, the selection stays as it
    * is.
    */
   private void moveVertical(int px, int py, boolean up) {
      int idx;

      if((idx = this.findNearestVertical(GameBase.dog.shownScene, px, py, up)) == -1) {
         if(GameBase.dog.shownScene == GameBase.dog.scene && (up && GameBase.dog.screenY < py || !up && GameBase.dog.screenY > py)) {
            this.selectDog();
         }
      } else if(GameBase.dog.shownScene == GameBase.dog.scene && (up && GameBase.dog.screenY < py || !up && GameBase.dog.screenY > py) && distanceVertical(px, py, GameBase.dog.screenX, GameBase.dog.screenY) < distanceVertical(px, py, 
    		  EntityManager.objects[GameBase.dog.shownScene][idx].drawX, EntityManager.objects[GameBase.dog.shownScene][idx].drawY)) {
         this.selectDog();
      } else {
         EntityManager.selectedSlot = idx;
         this.selectCurrent();
      }

      // The idle timer restarts even when the selection did not change.
      GameBase.idleTime = 0L;
   }

   /**
    * Left/right counterpart of moveVertical, using screenX and distanceHorizontal instead.
    */
   private void moveHorizontal(int px, int py, boolean left) {
      int idx;
      if((idx = this.findNearestHorizontal(GameBase.dog.shownScene, px, py, left)) == -1) {
         if(GameBase.dog.shownScene == GameBase.dog.scene && (left && GameBase.dog.screenX < px || !left && GameBase.dog.screenX > px)) {
            this.selectDog();
         }
      } else if(GameBase.dog.shownScene == GameBase.dog.scene && (left && GameBase.dog.screenX < px || !left && GameBase.dog.screenX > px) && distanceHorizontal(px, py, GameBase.dog.screenX, GameBase.dog.screenY) < distanceHorizontal(px, py, 
    		  EntityManager.objects[GameBase.dog.shownScene][idx].drawX, EntityManager.objects[GameBase.dog.shownScene][idx].drawY)) {
         this.selectDog();
      } else {
         EntityManager.selectedSlot = idx;
         this.selectCurrent();
      }

      GameBase.idleTime = 0L;
   }

   /**
    * Returns the index of the closest selectable object strictly above or below py, or -1 when
    * there is none.
    */
   private int findNearestVertical(int map, int px, int py, boolean up) {
      int bestIndex = -1;
      int bestDist = 0;

      for(int index = 0; index < EntityManager.objects[map].length; ++index) {
         // An object counts only when its slot is used (typeId not -1), bit 1 of its flags is set
         // and it lies strictly on the requested side; equal drawY is excluded.
         if(EntityManager.objects[map][index].typeId != -1 && (EntityManager.objects[map][index].flags & 1) != 0 && (up && EntityManager.objects[map][index].drawY < py || !up && EntityManager.objects[map][index].drawY > py)) {
            int dist = distanceVertical(px, py, EntityManager.objects[map][index].drawX, EntityManager.objects[map][index].drawY);
            // Only a strictly smaller distance replaces the best, so on a tie the lower index
            // wins.
            if(bestIndex == -1) {
               bestIndex = index;
               bestDist = dist;
            } else if(dist < bestDist) {
               bestIndex = index;
               bestDist = dist;
            }
         }
      }

      return bestIndex;
   }

   // Squared distance scaled up the further the direction leans away from vertical.
   private static int distanceVertical(int x1, int y1, int x2, int y2) {
      int angle;
      int dx = x2 - x1;
      int dy = y2 - y1;
      
      // The folding treats the angle as 256 units per turn and maps it to its distance from 64 or
      // 192, so 80 becomes 16 and 200 becomes 8. A smaller folded angle gives a larger cosine and
      // so a smaller result.
      if((angle = MathUtil.atan2Angle(dx, dy)) <= 64) {
         angle = 64 - angle;
      } else if(angle <= 128) {
         angle -= 64;
      } else if(angle <= 192) {
         angle = 192 - angle;
      } else {
         angle -= 192;
      }     
      // The squared length is shifted while still an int, so very large offsets can overflow
      // before the widening to long.
      int distSq = dx * dx + dy * dy << 8;
      int cosine = MathUtil.cos(angle) >> 8;
      long scaled = (long)distSq << 16;
      // A zero cosine, at right angles to the axis or after the shift drops a small value, is
      // replaced by 1 to avoid dividing by zero, which makes that direction very costly.
      if(cosine == 0) {
         cosine = 1;
      }

      return (int)(scaled / cosine >> 8);
   }

   /**
    * Same search as findNearestVertical, but it compares drawX with px and ranks candidates by
    * distanceHorizontal.
    */
   private int findNearestHorizontal(int map, int px, int py, boolean left) {
      int bestIndex = -1;
      int bestDist = 0;

      for(int index = 0; index < EntityManager.objects[map].length; ++index) {
         if(EntityManager.objects[map][index].typeId != -1 && (EntityManager.objects[map][index].flags & 1) != 0 && (left && EntityManager.objects[map][index].drawX < px || !left && EntityManager.objects[map][index].drawX > px)) {
            int dist = distanceHorizontal(px, py, EntityManager.objects[map][index].drawX, EntityManager.objects[map][index].drawY);
            if(bestIndex == -1) {
               bestIndex = index;
               bestDist = dist;
            } else if(dist < bestDist) {
               bestIndex = index;
               bestDist = dist;
            }
         }
      }

      return bestIndex;
   }

   // Squared distance scaled up the further the direction leans away from horizontal.
   private static int distanceHorizontal(int x1, int y1, int x2, int y2) {
      int angle;
      int dx = x2 - x1;
      int dy = y2 - y1;
      
      // Folds the angle to its distance from 0, 128 or 256, so 140 becomes 12 and 250 becomes 6;
      // the rest matches distanceVertical.
      if((angle = MathUtil.atan2Angle(dx, dy)) <= 64) {
         angle = angle;
      } else if(angle <= 128) {
         angle = 128 - angle;
      } else if(angle <= 192) {
         angle -= 128;
      } else {
         angle = 256 - angle;
      }    
      int distSq = dx * dx + dy * dy << 8;
      int cosine = MathUtil.cos(angle) >> 8;
      long scaled = (long)distSq << 16;
      if(cosine == 0) {
         cosine = 1;
      }

      return (int)(scaled / cosine >> 8);
   }

   /**
    * Shows the marker and label for EntityManager.selectedSlot in the shown scene and sets state
    * 1; it does nothing when selectedSlot is -1.
    */
   private void selectCurrent() {
      if(EntityManager.selectedSlot != -1) {
         byte typeId;
         int markerFrame;
         int label;
         
         this.markerShown = true;
         // Exits use marker frames 0 and 1 and are labelled with the name of the scene they lead
         // to, previousInCycle for type 47 and nextInCycle for type 48.
         if((typeId = EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].typeId) == 47) {
            markerFrame = 0;
            label = SoundConstants.sceneLabels[GameScene2.previousInCycle(GameBase.dog.shownScene)];
         } else if(typeId == 48) {
            markerFrame = 1;
            label = SoundConstants.sceneLabels[GameScene2.nextInCycle(GameBase.dog.shownScene)];
         } else if(typeId == 46) {
            markerFrame = 3;
            if(GameBase.currentMode == 2) {
               label = 104;
            } else if(GameScene2.sceneGroup(GameBase.dog.shownScene) == 0) {
               label = 43;
            } else {
               label = 44;
            }
         } else {
            // Other objects take their label from typeTable column 0, or column 1 when bit 2 of
            // the flags is set, the same bit useItem reads as in use.
            markerFrame = 5;
            int variant = 0;
            if((EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].flags & 2) != 0) {
               variant = 1;
            }

            label = EntityManager.typeTable[EntityManager.objects[GameBase.dog.shownScene][EntityManager.selectedSlot].typeId][variant];
         }
         placeMarker(markerFrame, EntityManager.selectedSlot, GameBase.dog.shownScene);
         int align;
         
         // Types 42 to 44 use alignment 4, which puts the label's right edge at the anchor; type
         // 46 uses 1, which centres it; the rest use 8, which leaves x as the left edge.
         if(typeId != 42 && typeId != 43 && typeId != 44) {
            if(typeId == 46) {
               align = 1;
            } else {
               align = 8;
            }
         } else {
            align = 4;
         }

         // The anchor is the marker's horizontal centre at its bottom edge, so the label hangs
         // below the marker.
         this.showLabel(label, ItemGrid.markerX + (GameBase.uiSprites.frameWidth(markerFrame) >> 1), ItemGrid.markerY + GameBase.uiSprites.frameHeight(markerFrame), align);

         state = 1;
      }
   }

   /**
    * Marks the dog's part 13 with marker frame 5, labels it with text 61 and sets state 2.
    */
   private void selectDog() {
      GameBase.dog.part = 13;
      GameBase.dog.updatePartPoint(GameBase.dog.part);
      this.markerShown = true;
      ItemGrid.setMarker(5, GameBase.dog.partX, GameBase.dog.partY);
      // Unlike selectCurrent, the label starts at the marker's right edge, not its centre.
      this.showLabel(61, ItemGrid.markerX + GameBase.uiSprites.frameWidth(5), ItemGrid.markerY + GameBase.uiSprites.frameHeight(5), 8);
      state = 2;
   }

   /**
    * Columns 5 and 6 of typeTable hold the icon's offset from the slot. Only the left edge is
    * clamped, to GameBase.minX.
    */
   public static void placeMarker(int frame, int slot, int map) {
      byte typeId = EntityManager.objects[map][slot].typeId;
      int x = EntityManager.typeTable[typeId][5] + EntityManager.objects[map][slot].drawX;
      int y = EntityManager.typeTable[typeId][6] + EntityManager.objects[map][slot].drawY;
      if(x < GameBase.minX) {
         x = GameBase.minX;
      }

      // render reads these three values each frame while markerShown is true.
      ItemGrid.markerFrame = frame;
      ItemGrid.markerX = x;
      ItemGrid.markerY = y;
      if(EntityManager.objects[map][slot].typeId == 4) {
         ItemGrid.markerX += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 0) {
         ItemGrid.markerX += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 3) {
         ItemGrid.markerX += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 1) {
         ItemGrid.markerX += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 2) {
         ItemGrid.markerX += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 9) {
         ItemGrid.markerX += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 0) {
         ItemGrid.markerY += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 23) {
         ItemGrid.markerY += 0;
      }

      if(EntityManager.objects[map][slot].typeId == 22) {
         ItemGrid.markerY += 0;
      }

   }

   /**
    * The box is the text width plus 3 pixels on each side. The right edge is clamped before the
    * left, so a label wider than the screen starts at 0. A text of -1 skips all layout, but x
    * and y are still stored and the label is hidden.
    */
   public final void showLabel(int text, int x, int y, int align) {
      if(text != -1) {
         // Example: text 50 pixels wide gives width 56; with align 1 and x 100 the box starts at
         // 72.
         int width = DogGame.measureText(DogGame.textFor(text), 0) + 3 + 3;
         int height = DogGame.fonts[0].height + 3 + 3;
         switch(align) {
         case 1:
            x -= width / 2;
            break;
         case 4:
            x -= width;
         }

         // Clamping the right edge first means a box wider than the screen ends up at x 0, not off
         // the left edge.
         if(x + width > DogGame.screenWidth) {
            x = DogGame.screenWidth - width;
         }

         if(x < 0) {
            x = 0;
         }

         if(y < 0) {
            y = 0;
         }

         // The bottom clamp runs after the y < 0 clamp and reserves two lines of font 1 at the
         // screen's bottom, so on a very short screen it can push y negative again.
         int maxY = DogGame.screenHeight - (DogGame.fonts[1].height << 1);
         if(y + height > maxY) {
            y = maxY - height;
         }
      }

      // Stored even for -1, so calling with -1 is how the label is hidden.
      this.labelText = text;
      this.labelX = x;
      this.labelY = y;
   }

   /**
    * Runs each frame while help is open: it reloads text when asked, closes on key 22, scrolls the
    * text view with keys 15 and 16, and toggles between graph and text on key 21.
    */
   public final void updateHelp(boolean forced) {
      // A changed textStamp drops and reloads the wrapped text, but only once a level has been
      // chosen.
      if(this.textStamp != this.loadedStamp) {
         if(this.level >= 0) {
            this.lines = null;
            System.gc();
            this.loadText();
         }

         this.loadedStamp = this.textStamp;
      }

      if(GameBase.controller.isNewlyPressed(22)) {
         this.showHelp = false;
         DogGame.setCommands(62, 30);
      }

      // Scrolling is only handled in the text view and only once text has been loaded.
      if(!this.graphShown && this.lines != null) {
         if(GameBase.controller.isNewlyPressed(16)) {
            ++this.scroll;
            int visible = ChoiceScreen.visibleLines(DogGame.fonts[0], this.textH);
            // Example: 30 wrapped lines with 10 visible lets scroll reach 20, so the last page
            // fills the box.
            if(this.scroll > this.lines.length - visible) {
               this.scroll = this.lines.length - visible;
            }
         }

         if(GameBase.controller.isNewlyPressed(15)) {
            --this.scroll;
            if(this.scroll < 0) {
               this.scroll = 0;
            }
         }
      }

      // A forced call reloads and rewinds without switching views. Without a level, key 21 does
      // nothing, so the view stays on the graph and renderHelp never needs text.
      if((forced || GameBase.controller.isNewlyPressed(21)) && this.level >= 0) {
         if(this.lines == null) {
            this.loadText();
         }

         this.scroll = 0;
         if(!forced) {
            this.graphShown = !this.graphShown;
         }

         // Arriving at the text view for the first time this level counts as reading it and
         // schedules the next rise 15 minutes (900000 ms) later.
         if(!this.graphShown && !this.levelRead) {
            this.levelRead = true;
            this.nextLevelTime = GameScene.currentTime() + 900000L;
         }
      }

   }

   /**
    * Going forward steps through levels 0 to 13 and wraps. Otherwise the level only rises, once
    * nextLevelTime has passed, and never beyond 13. Clearing lines and levelRead forces a reload and
    * a new hint.
    */
   public final void changeLevel(boolean forward) {
      if(forward) {
         ++this.level;
         if(this.level >= 14) {
            this.level = 0;
         }
         
         this.lines = null;
         this.levelRead = false;
      } else {
         // The rise happens on the first backward call after the scheduled time, not at that time
         // itself.
         if(this.nextLevelTime != -1L && this.nextLevelTime < GameScene.currentTime()) {
            // levelTime takes the scheduled time, not the current time; a call more than 5000 ms
            // late leaves renderHint with no blink.
            this.levelTime = this.nextLevelTime;
            this.nextLevelTime = -1L;
            if(this.level < 13) {
               ++this.level;
               this.lines = null;
               this.levelRead = false;
               GameBase.controller.play(5, 1);
            }
         }

      }
   }

   /**
    * Needs level in 0..13, since it indexes ids with it; updateHelp only calls it when level is 0
    * or more.
    */
   public final void loadText() {
      int[] ids = new int[]{144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157};
      String head  = new String(DogGame.textFor(143));
      // The text is heading 143, a blank line, then the body for the current level, e.g. level 2
      // uses text 146.
      String text = head + "\n\n" + new String(DogGame.textFor(ids[this.level]));
      char[][] names;
      (names = new char[2][])[0] = DogGame.dogName;
      names[1] = DogGame.ownerName;
      // Two names are passed for substitution, the dog's name first and the owner's second, and
      // the text is wrapped to the help box width.
      this.lines = GameScreen.wrapMenuText(DogGame.fonts[0], text.toCharArray(), this.textW, names);
   }

   /**
    * Draws uiSprites frame 28 near the top right while a level is set, its text is unread and the
    * shown scene is in group 0.
    */
   public final void renderHint(Graphics graphics) {
      if(this.level >= 0 && !this.levelRead && GameScene2.sceneGroup(GameBase.dog.shownScene) == 0) {
         short hintX = (short)(DogGame.screenWidth * 90 / 100);
         short hintY = (short)(DogGame.screenHeight * 10 / 100);
         boolean show = true;
         // For the first 5000 ms after levelTime the icon blinks on a 500 ms cycle; afterwards it
         // stays on.
         if(GameScene.currentTime() - this.levelTime < 5000L) {
            show = RhythmGame.blinkOn(500);
         }

         if(show) {
            GameBase.uiSprites.drawFrame(graphics, 28, hintX, hintY, 2);
         }
         
      }
   }

   /**
    * Fills the screen with one colour, tiles frame 0 along the top and frame 1 along the bottom,
    * then draws either the graph with its labels or the scrolling text.
    */
   public final void renderHelp(Graphics graphics) {
      graphics.setColor(6065601);
      graphics.fillRect(0, 0, DogGame.screenWidth, DogGame.screenHeight);

      for(int x = 0; x < DogGame.screenWidth; x += GameBase.computerSprites.frameWidth(0)) {
         GameBase.computerSprites.drawFrame(graphics, 0, x, 0, false);
         GameBase.computerSprites.drawFrame(graphics, 1, x, DogGame.screenHeight, 4);
      }

      // The graph view shows left soft key 2 only once a level exists, since key 21 cannot toggle
      // before that.
      if(this.graphShown) {
         drawGraph(graphics, this.marginX, this.boxY, this.textW, this.boxH);
         drawStatLabels(graphics, this.marginX, this.footerY);
         if(this.level >= 0) {
            drawSoftKey(graphics, 2, true);
         }
      } else {
         int scrollPos = 0;
         int visible;
         
         if((visible = ChoiceScreen.visibleLines(DogGame.fonts[0], this.textH)) < this.lines.length) {
            int arrowGap = DogGame.screenHeight / 10;
            if((scrollPos = this.scroll) > 0) {
               GameBase.uiSprites.drawFrame(graphics, 2, DogGame.screenWidth, this.textTop + arrowGap, 8);
            }

            if(scrollPos < this.lines.length - visible) {
               GameBase.uiSprites.drawFrame(graphics, 3, DogGame.screenWidth, this.textTop + this.textH - arrowGap, 8);
            }
         }

         ChoiceScreen.drawLines(graphics, DogGame.fonts[0], this.lines, this.marginX, this.textTop, this.textW, scrollPos, visible, false);
         drawSoftKey(graphics, 4, true);
      }

      // Right soft key 3 is drawn in both views.
      drawSoftKey(graphics, 3, false);
   }

   /**
    * Places a computerSprites frame in the bottom soft key row, inset by 5 % of the screen width
    * from the left or right edge.
    */
   private static void drawSoftKey(Graphics graphics, int id, boolean left) {
      int margin = DogGame.screenWidth * 5 / 100;
      int rowH = GameBase.computerSprites.frameHeight(1) + margin;
      int anchor = 4;
      int x;
      
      if(left) {
         x = margin;
      } else {
         x = DogGame.screenWidth - margin;
         anchor = 12;
      }

      GameBase.computerSprites.drawFrame(graphics, id, x, DogGame.screenHeight - rowH + 0, anchor);
   }

   /**
    * Draws the pointer hand and its side arrows in state -1, paging arrows around the label in the
    * page and cursor states, then the marker and the label.
    */
   public final void render(Graphics graphics) {
      if(state == -1) {
         int petX = GameBase.handSprite.x;
         int petY = GameBase.handSprite.y;
         GameBase.handSprite.draw(graphics);
         if(GameBase.action == 0) {
            GameBase.uiSprites.drawFrame(graphics, 0, petX - DogGame.screenWidth / 6, petY, false);
            GameBase.uiSprites.drawFrame(graphics, 1, petX + DogGame.screenWidth / 6, petY, false);
         }
      }

      // Arrows appear only when there is something to page through: more than one group in states
      // -6 and -7, or more than one entry in state -8.
      if(state == -6 && this.groupCount > 1 || state == -7 && this.groupCount > 1 || state == -8 && this.lastOpen > 0) {
         int labelW = DogGame.measureText(DogGame.textFor(this.labelText), 0);
         // The subtraction binds before the shift, so this is a quarter of the width left beside
         // the label; e.g. 240 wide with an 80 pixel label puts arrows at 40 and 200.
         int arrowX = DogGame.screenWidth - labelW >>2;
         int arrowY = DogGame.fonts[0].height >> 1;
         GameBase.uiSprites.drawFrame(graphics, 0, arrowX, this.labelY + arrowY, false);
         GameBase.uiSprites.drawFrame(graphics, 1, DogGame.screenWidth - arrowX, this.labelY + arrowY, false);
      }

      if(this.markerShown) {
         GameBase.uiSprites.drawFrame(graphics, ItemGrid.markerFrame, ItemGrid.markerX, ItemGrid.markerY, false);
      }

      if(this.labelText != -1) {
         DogGame.drawText(graphics, DogGame.textFor(this.labelText), 0, this.labelX, this.labelY);
      }

   }

   /**
    * Hides the label and passes input to ItemGrid; the result is always false.
    */
   private boolean updateGrid() {
      this.showLabel(-1, 0, 0, 8);
      if(GameBase.currentMode == 2) {
      }

      ItemGrid.updateInput();
      return false;
   }

   /**
    * Runs the pointer on the dog's body: holding confirm picks an action for the current part,
    * left and right cycle parts, and the hand sprite and label follow the part's point.
    */
   private void updatePointer() {
      // While animation 25 plays, the hand only tracks the part and no keys are read.
      if(GameBase.dog.currentAnimation == 25) {
         GameBase.dog.updatePartPoint(GameBase.dog.part);
         GameBase.handSprite.setPosition(GameBase.dog.partX, GameBase.dog.partY);
         GameBase.handSprite.advance();
      } else {
         int prevAction = GameBase.action;
         // Releasing confirm clears the latch and drops the action to 0, except action 4, which
         // stays until something else changes it.
         if(!GameBase.controller.wasPressed(14) && !GameBase.controller.wasPressed(5)) {
            if(GameBase.action != 4) {
               GameBase.action = 0;
            }

            GameBase.actionLatched = false;
         } else if(!GameBase.actionLatched) {
            GameBase.actionLatched = true;
            switch(GameBase.dog.part) {
            case 1:
               GameBase.action = 4;
               break;
            case 2:
               GameBase.action = 1;
               break;
            case 4:
               // Part 4 opens page selection at once and skips the handleCommand check.
               state = -7;
               return;
            case 13:
               GameBase.action = 2;
               break;
            case 24:
               GameBase.action = 3;
            }

            if(!GameBase.dog.handleCommand(GameBase.action)) {
               GameBase.action = 0;
            }
         }

         // Parts cycle only while no action is active. Going left runs 24, 13, 4 or 2, 2, 1, then
         // back to 24; part 4 always leads to 2.
         if(GameBase.controller.isNewlyPressed(17)) {
            GameBase.actionLatched = false;
            if(GameBase.action == 0) {
               int found;
               switch(GameBase.dog.part) {
               case 1:
                  GameBase.dog.part = 24;
                  break;
               case 2:
                  GameBase.dog.part = 1;
                  break;
               case 4:
                  GameBase.dog.part = 2;
                  break;
               case 13:
                  found = 0;
                  // Finds the first group whose first entry is unlocked and leaves page encoding
                  // it; part 4 is offered only if one exists. Example: unlocked[0] false and
                  // unlocked[7] true gives page 512; with none unlocked page ends at 768.
                  this.page = 0;

                  for(int i = 0; i < unlocked.length; i += 7) {
                     this.page += 256;
                     if(unlocked[i]) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     GameBase.dog.part = 4;
                  } else {
                     GameBase.dog.part = 2;
                  }
                  break;
               case 24:
                  GameBase.dog.part = 13;
               }
            }
         }

         // Going right runs 1, 4 or 2, 2, 13, 24, then back to 1, using the same group search for
         // part 4.
         if(GameBase.controller.isNewlyPressed(18)) {
            GameBase.actionLatched = false;
            if(GameBase.action == 0) {
               int found;
               switch(GameBase.dog.part) {
               case 1:
                  found = 0;
                  this.page = 0;

                  for(int i = 0; i < unlocked.length; i += 7) {
                     this.page += 256;
                     if(unlocked[i]) {
                        found = 1;
                        break;
                     }
                  }

                  if(found != 0) {
                     GameBase.dog.part = 4;
                  } else {
                     GameBase.dog.part = 2;
                  }
                  break;
               case 2:
                  GameBase.dog.part = 13;
                  break;
               case 4:
                  GameBase.dog.part = 2;
                  break;
               case 13:
                  GameBase.dog.part = 24;
                  break;
               case 24:
                  GameBase.dog.part = 1;
               }
            }
         }

         // With the dog shown in another scene, the hand and label are left as they were.
         if(GameBase.dog.shownScene != GameBase.dog.scene) {
            return;
         }

         // Part 1 has no label during animation 25 and shows 64 instead of 63 under action 4.
         int label = -1;
         switch(GameBase.dog.part) {
         case 1:
            if(GameBase.dog.currentAnimation == 25) {
               label = -1;
            } else {
               label = 63;
               if(GameBase.action == 4) {
                  label = 64;
               }
            }
            break;
         case 2:
            label = 57;
            break;
         case 4:
            label = 60;
            break;
         case 13:
            label = 58;
            break;
         case 24:
            label = 59;
         }

         GameBase.dog.updatePartPoint(GameBase.dog.part);
         int cursorX = GameBase.dog.partX;
         int cursorY = GameBase.dog.partY;
         // The hand animation restarts only on frames where the action changed, so a held action
         // keeps playing without resets.
         if(prevAction != GameBase.action) {
            GameBase.handSprite.reset();
            GameBase.handSprite.play(actionNames[GameBase.action]);
         }

         GameBase.handSprite.setPosition(cursorX, cursorY);
         GameBase.handSprite.advance();
         // The label sits one font height plus 12 pixels above the part point.
         this.showLabel(label, cursorX, cursorY - DogGame.fonts[0].height - 12, 8);
      }

   }

   /**
    * Chooses a trick group. Confirm opens the entry cursor (state -8) for the current page, and
    * left or right move between pages whose first entry is unlocked.
    */
   public final void handlePageSelect(boolean forced) {
      if(GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5) || forced) {
         // Counts the unbroken run of unlocked entries from the page's first; if that first entry
         // is locked, lastOpen stays -1 and the state does not change.
         int start = ((this.page >> 8) - 1) * 7;
         int lastOpen = -1;

         // Example: page 768 with unlocked 14 and 15 but not 16 gives lastOpen 1 and a cursor over
         // two entries.
         for(int idx = start; idx < start + 7 && unlocked[idx]; ++idx) {
            lastOpen = idx % 7;
         }

         if(lastOpen >= 0) {
            this.cursor = 0;
            this.lastOpen = lastOpen;
            state = -8;
         }
      }

      // Label 60 is the part-4 label set in updatePointer, so the first unforced frame replaces it
      // with the page name.
      int changed = this.labelText == 60 && !forced ? 1 : 0;
      // Paging needs at least two groups and two unlocked groups; each move skips the next page
      // when its first entry is locked and goes to the remaining one.
      if(this.groupCount > 1 && this.unlockedCount > 1) {
         if(GameBase.controller.isNewlyPressed(17)) {
            switch(this.page) {
            case 256:
               if(unlocked[14]) {
                  this.page = 768;
               } else {
                  this.page = 512;
               }
               break;
            case 512:
               if(unlocked[0]) {
                  this.page = 256;
               } else {
                  this.page = 768;
               }
               break;
            case 768:
               if(unlocked[7]) {
                  this.page = 512;
               } else {
                  this.page = 256;
               }
            }

            changed = 1;
         }

         if(GameBase.controller.isNewlyPressed(18)) {
            switch(this.page) {
            case 256:
               if(unlocked[7]) {
                  this.page = 512;
               } else {
                  this.page = 768;
               }
               break;
            case 512:
               if(unlocked[14]) {
                  this.page = 768;
               } else {
                  this.page = 256;
               }
               break;
            case 768:
               if(unlocked[0]) {
                  this.page = 256;
               } else {
                  this.page = 512;
               }
            }

            changed = 1;
         }
      }

      // Labels 66, 76 and 84 name pages 256, 512 and 768 and are centred horizontally at
      // mid-height.
      if(changed != 0) {
         int idx = -1;
         switch(this.page) {
         case 256:
            idx = 66;
            break;
         case 512:
            idx = 76;
            break;
         case 768:
            idx = 84;
         }

         int labelW = DogGame.measureText(DogGame.textFor(idx), 0);
         this.showLabel(idx, (DogGame.screenWidth >> 1) - (labelW >> 1), DogGame.screenHeight >> 1, 8);
      }

   }

   /**
    * Runs the cursor within the chosen page: confirm plays the entry's animation and sets state 1,
    * and left and right wrap through 0..lastOpen.
    */
   public final void handleCursor(boolean forced) {
      int changed;
      int idx;
      int labelW;
      
      // labelW briefly holds the page's first index into pageIconIds; e.g. page 512 with cursor 2
      // plays pageIconIds[9].
      if(GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5) || forced) {
         labelW = ((this.page >> 8) - 1) * 7;
         idx = this.pageIconIds[labelW + this.cursor];
         GameBase.dog.playAnimation(idx);
         state = 1;
      }

      // Unforced calls set changed at once, so the entry label is redrawn every frame while the
      // cursor is open.
      changed = !forced?1:0;
      // Example: lastOpen 2 and cursor 0; left wraps to 2 and right from 2 wraps back to 0.
      if(GameBase.controller.isNewlyPressed(17)) {
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = this.lastOpen;
         }

         changed = 1;
      }

      if(GameBase.controller.isNewlyPressed(18)) {
         ++this.cursor;
         if(this.cursor > this.lastOpen) {
            this.cursor = 0;
         }

         changed = 1;
      }

      if(changed != 0) {
         labelW = ((this.page >> 8) - 1) * 7;
         idx = this.pageItemIds[labelW + this.cursor];
         labelW = DogGame.measureText(DogGame.textFor(idx), 0);
         this.showLabel(idx, (DogGame.screenWidth >> 1) - (labelW >> 1), DogGame.screenHeight >> 1, 8);
      }

   }

   /**
    * Chooses a page for a level request. Confirm shows the page's intro once, counts its unlocked
    * run, calls requestLevel and sets state 1; left and right cycle all three pages without
    * checking unlocked.
    */
   public final void handleSelect(boolean forced) {
      int changed;
      int idx;
      
      if(GameBase.controller.isNewlyPressed(14) || GameBase.controller.isNewlyPressed(5) || forced) {
         this.showPageIntro();
         idx = ((this.page >> 8) - 1) * 7;
         changed = 0;

         this.cursor = idx;
         // The loop stops one short of the group's end, so the count passed on is at most 6.
         // Example: page 512 with entries 7, 8 and 9 unlocked gives changed 3, cursor 10 and
         // setPending(515).
         for(int i = idx; i < idx + 7 - 1 && unlocked[i]; ++i) {
            changed = i % 7 + 1;
            this.cursor=i + 1;
         }

         // page keeps its group in the high byte and the run length in the low byte, e.g. 512 | 3
         // gives 515.
         GameBase.dog.requestLevel(this.page | changed);
         state = 1;
         // changed is reused to hold the slot of a type 34 object in list 3, whose bit 2 flag is
         // cleared.
         if((changed = EntityManager.findSlot(34, 3)) != -1) {
            EntityManager.objects[3][changed].flags &= ~2;
         }
      }

      // Label 67 is replaced with the page name on the first unforced frame, as label 60 is in
      // handlePageSelect.
      changed = this.labelText == 67 && !forced?1:0;
      if(this.groupCount > 1) {
         if(GameBase.controller.isNewlyPressed(17)) {
            switch(this.page) {
            case 256:
               this.page = 768;
               break;
            case 512:
               this.page = 256;
               break;
            case 768:
               this.page = 512;
            }

            changed = 1;
         }

         if(GameBase.controller.isNewlyPressed(18)) {
            switch(this.page) {
            case 256:
               this.page = 512;
               break;
            case 512:
               this.page = 768;
               break;
            case 768:
               this.page = 256;
            }

            changed = 1;
         }
      }

      if(changed != 0) {
         idx = -1;
         switch(this.page) {
         case 256:
            idx = 66;
            break;
         case 512:
            idx = 76;
            break;
         case 768:
            idx = 84;
         }

         int labelW = DogGame.measureText(DogGame.textFor(idx), 0);
         this.showLabel(idx, (DogGame.screenWidth >> 1) - (labelW >> 1), DogGame.screenHeight >> 1, 8);
      }

   }

   /**
    * Queues each page's intro message only once, using the flags kept in GameScene, with the image
    * path "/li.png".
    */
   public final void showPageIntro() {
      int needed = 0;
      switch(this.page) {
      case 256:
         needed = !GameScene.page256IntroShown?1:0;
         break;
      case 512:
         needed = !GameScene.page512IntroShown?1:0;
         break;
      case 768:
         needed = !GameScene.page768IntroShown?1:0;
      }

      if(needed != 0) {
         char[][] names = new char[1][];
         int id;
         
         if(this.page == 256) {
            id = 92;
            names[0] = DogGame.dogName;
            GameScene.page256IntroShown = true;
         } else if(this.page == 512) {
            id = 93;
            names[0] = DogGame.dogName;
            GameScene.page512IntroShown = true;
         } else {
            // Page 768's message gets no name, so its one name entry stays null.
            id = 94;
            GameScene.page768IntroShown = true;
         }

         GameScene.enqueueMessage(id, names, "/li.png");
      }

   }

   /**
    * Deactivates the type 45 entry found by findSlot in each of lists 0 to 6, skipping lists that
    * have none.
    */
   public static void switchOffCameras() {
      for(int col = 0; col < 7; ++col) {
         int slot;
         if((slot = EntityManager.findSlot(45, col)) != -1) {
            EntityManager.deactivate(col, slot);
         }
      }

   }

   /**
    * Performs the effect of using the object in slot of list map and returns the slot it ends up
    * in, which may change for removed or put-away objects.
    */
   public final int useItem(int slot, int map) {
      byte typeId = EntityManager.objects[map][slot].typeId;
      // An object with bit 2 of its flags clear counts as free, and using it usually switches it
      // on; one with the bit set is switched off.
      int free = (EntityManager.objects[map][slot].flags & 2) != 0?0:1;
      // updateSlot lets the common tail activate a free object or deactivate a busy one; selectNow
      // re-shows the marker afterwards. Cases clear them when they handle this themselves or move
      // away from the object.
      int updateSlot = 1;
      int selectNow = 1;
      switch(typeId) {
      // Types 25, 29, 31 and 39 open an item grid when free and leave the toggle to the grid; each
      // passes its own grid numbers.
      case 25:
         if(free != 0) {
            ItemGrid.openGrid(0, 3, 6, 56, false);
         }

         updateSlot = 0;
         break;
      // Type 26 records its start time when free, and either way goes through the normal toggle.
      case 26:
         if(free != 0) {
            EntityManager.objects[map][slot].startTime = DogGame.timerClock;
         } else {
            updateSlot = 1;
         }
         break;
      case 27:
      case 28:
         break;
      case 29:
         if(free != 0) {
            ItemGrid.openGrid(1, 4, 5, 56, false);
         }

         updateSlot = 0;
         break;
      // Type 30 restarts its timer and starts or stops controller channel 3 to match the toggle.
      case 30:
         EntityManager.objects[map][slot].startTime = DogGame.timerClock;
         if(free != 0) {
            GameBase.controller.play(3, 0);
         } else {
            GameBase.controller.stop(3);
         }
         break;
      case 31:
         if(free != 0) {
            ItemGrid.openGrid(2, 5, 10, 56, false);
         }

         updateSlot = 0;
         break;
      // Type 32 opens help in graph view unless the controller state is 7; in that case the object
      // is simply toggled.
      case 32:
         if(GameBase.controller.currentState() != 7) {
            this.showHelp = true;
            this.graphShown = true;
            DogGame.setCommands(-1, -1);
            updateSlot = 0;
         }
         break;
      case 34:
      case 40:
         EntityManager.objects[map][slot].startTime = DogGame.timerClock;
         break;
      // Type 35 hands over to the controller in mode 3 with menu 55 queued.
      case 35:
         GameBase.controller.setMode(3);
         GameBase.controller.nextMenu = 55;
         updateSlot = 0;
         break;
      // Type 36 starts page selection in state -6 and leaves the marker as it is.
      case 36:
         state = -6;
         updateSlot = 0;
         selectNow = 0;
         break;
      // Type 37 opens the purchase dialog (overlay 3) only while no type 38 object exists in the
      // shown scene.
      case 37:
         if(EntityManager.findSlot(38, GameBase.dog.shownScene) == -1) {
            int midY = (DogGame.screenHeight >> 1) - 0;
            int rightX = DogGame.screenWidth - 10;
            int lowY = (DogGame.screenHeight >> 1) + 0;
            char[][] texts = new char[1][];
            char[] label = DogGame.textFor(134);
            texts[0] = Integer.toString(6).toCharArray();
            GameBase.controller.showDialog(label, texts, 5, midY, rightX, lowY, null, 16);
            DogGame.setCommands(105, 165);
            GameBase.setOverlay(3);
         }

         updateSlot = 0;
         break;
      case 39:
         if(free != 0) {
            ItemGrid.openGrid(4, 9, 10, 56, false);
         }

         updateSlot = 0;
         break;
      // Type 41 picks one of three castle names at random, stores that scene entry's id in
      // typeTable[41][13], makes the object unselectable and returns to state 0.
      case 41:
         if(free != 0) {
            GameScene2.castleName = new StringBuffer().append("castle").append(MathUtil.randomInt(3) + 1).toString();
            int setId = GameScene2.sceneSets[5].findEntry(GameScene2.castleName);
            EntityManager.typeTable[41][13] = (short)setId;
            EntityManager.objects[map][slot].flags &= ~1;
            state = 0;
            selectNow = 0;
         }

         EntityManager.objects[map][slot].startTime = DogGame.timerClock;
         break;
      // Types 42 and 43 open their grid only when grid 6 or 7 has cells; otherwise a message is
      // queued. A missing object set replaces all loaded sets.
      case 42:
         if(free != 0) {
            if(ItemGrid.countCells(6) != 0) {
               ItemGrid.showGridMessage(1);
               ItemGrid.openGrid(6, 10, 17, 101, true);
               // Only set 0 is checked, so a grid is opened with its set loaded while the other
               // sets are unloaded.
               if(GameScene2.objectSets[0] == null) {
                  GameScene2.unloadObjectSets();
                  GameScene2.loadObjectSet(0);
               }
            } else {
               char[][] names;
               (names = new char[1][])[0] = DogGame.ownerName;
               GameScene.enqueueMessage(112, names, null);
            }

            updateSlot = 0;
         }
         break;
      case 43:
         if(free != 0) {
            if(ItemGrid.countCells(7) != 0) {
               ItemGrid.showGridMessage(1);
               ItemGrid.openGrid(7, 10, 5, 102, true);
               if(GameScene2.objectSets[1] == null) {
                  GameScene2.unloadObjectSets();
                  GameScene2.loadObjectSet(1);
               }
            } else {
               GameScene.enqueueMessage(113, null, null);
            }

            updateSlot = 0;
         }
         break;
      // Type 44 opens grid 8 without a cell check and loads sets 3 and 4, checking only whether
      // set 3 is present.
      case 44:
         if(free != 0) {
            ItemGrid.showGridMessage(1);
            ItemGrid.openGrid(8, 10, 20, 103, true);
            if(GameScene2.objectSets[3] == null) {
               GameScene2.unloadObjectSets();
               GameScene2.loadObjectSet(3);
               GameScene2.loadObjectSet(4);
            }

            updateSlot = 0;
         }
         break;
      // Type 45 always enters state -2; when switched on, the marker and label are hidden.
      case 45:
         if(free != 0) {
            this.markerShown = false;
            this.showLabel(-1, 0, 0, 8);
            selectNow = 0;
         }

         state = -2;
         break;
      // Type 46 switches to mode 3 and places the dog at a fixed position and heading with state 3
      // and action 2, clearing the marker and label.
      case 46:
         GameBase.currentMode = 3;
         DogGame.world.showPopup(28);
         GameBase.dog.clearMove();
         GameBase.dog.posX = 32768;
         GameBase.dog.posY = 20480;
         GameBase.dog.heading = 32;
         GameBase.dog.savedHeading = GameBase.dog.heading;
         GameBase.dog.setState(3);
         GameBase.dog.setAction(2, 1);
         this.markerShown = false;
         this.labelText = -1;
         selectNow = 0;
         updateSlot = 0;
         break;
      // Exits set the dog's next scene to the previous or next scene in the cycle and enter state
      // -4 or -5; under action 4 the dog's own scene is changed at once as well.
      case 47:
      case 48:
         if(typeId == 47) {
            GameBase.dog.nextScene = GameScene2.previousInCycle(GameBase.dog.shownScene);
            state = -4;
         } else {
            GameBase.dog.nextScene = GameScene2.nextInCycle(GameBase.dog.shownScene);
            state = -5;
         }

         DogGame.world.showPopup(20);
         if(GameBase.action == 4) {
            GameBase.dog.scene = GameBase.dog.nextScene;
         }

         selectNow = 0;
         updateSlot = 0;
         break;
      // Types 49 and 50 are removed, and the slot returned by removeEntry is handed back to the
      // caller.
      case 49:
      case 50:
         slot = EntityManager.removeEntry(slot, map);
         updateSlot = 0;
         break;
      // Unlisted objects of kind 27 or more toggle here: a busy one is deactivated and put away,
      // which can move its slot, and a free one is activated with fixed velocities 128 and 80.
      default:
         if(typeId != -1 && EntityManager.objects[map][slot].kind >= 27) {
            updateSlot = 0;
            if(free == 0) {
               EntityManager.deactivate(map, slot);
               slot = ItemGrid.putAway(slot, map);
            } else {
               EntityManager.activate(map, slot);
               EntityManager.objects[map][slot].velX = 128;
               EntityManager.objects[map][slot].velZ = 80;
            }
         }
      }

      // Reached by types 26 to 28, 34, 40 and 45, by type 30, by type 32 when the controller state
      // is 7, by types 41 to 44 when busy, and by unlisted objects below kind 27.
      if(updateSlot != 0) {
         if(free != 0) {
            EntityManager.activate(map, slot);
         } else {
            EntityManager.deactivate(map, slot);
         }
      }

      if(selectNow != 0) {
         this.selectCurrent();
      }

      // The slot is returned even when unchanged, since the caller stores it back into
      // selectedSlot.
      return slot;
   }

   /**
    * Always returns true.
    */
   public static boolean isEnabled() {
      return true;
   }

}
