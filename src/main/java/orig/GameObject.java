/*
 * Holds one placed world or interface object whose behavior is looked up in
 * EntityManager.typeTable by typeId. The constructor fixes the screen position, a spot point and a
 * facing. updateFrame then turns a time into a frame number stored in frame, and render draws that
 * frame from the sprite set picked by the type's source column, or draws a disc for source 1280.
 * Flag bit 2 selects the alternate table entry in both updateFrame and isActive, bit 32 hides the
 * object, and bit 16 anchors source-512 drawing to the camera point that
 * ModelRenderer.transformBones writes.
 */
package orig;

import javax.microedition.lcdui.Graphics;

public final class GameObject {
   /**
    * Eight angles on a 256-unit circle, 32 apart. In updateFrame mode 3 the position of the chosen
    * angle indexes the entry's frame values; A serves type 7 and B serves type 5.
    */
   public static final int[] angleTableA = new int[]{64, 32, 0, 224, 192, 160, 128, 96};
   public static final int[] angleTableB = new int[]{0, 32, 64, 96, 128, 160, 192, 224};

   public byte kind;
   public byte typeId;
   public byte cooldown;

   public short baseX;
   public short baseY;
   public short baseZ;
   public short spotX;
   public short spotZ;
   public short drawX;
   public short drawY;
   public short facing;
   public short flags;
   public long useStart;
   public long startTime;
   public int velZ;
   public int velX;
   public short speedStep;
   /**
    * render skips drawing for sprite sources when frame is -1.
    */
   public int frame = -1;

   public GameObject() {
   }

   /**
    * typeTable columns: 3/4 spot offsets, 7/8 draw offsets, 9 kind, 10 frame source, 11 set
    * index, 12/13 entry without/with flag 2. Casts to byte and short truncate larger values.
    */
   public GameObject(int type, int x, int y, int z, int flags, long startTime) {
      short kind = EntityManager.typeTable[type][9];
      this.typeId = (byte)type;
      this.kind = (byte)kind;
      this.cooldown = 0;
      this.flags = (short)flags;
      this.startTime = startTime;
      this.useStart = 0L;
      // Flag 512: position given in percent of the screen size
      if ((flags & 512) != 0) {
         // Example: x 50 on a 240-pixel-wide screen gives drawX 120. baseX, baseY and baseZ stay 0
         // on this path, so the disc drawing in render scales with depth 0.
         this.drawX = (short)(ActorBase.game.screenWidth * x / 100);
         this.drawY = (short)(ActorBase.game.screenHeight * y / 100);
      } else {
         this.baseX = (short)x;
         this.baseY = (short)y;
         this.baseZ = (short)z;
         this.drawX = GameBase.toScreenX(x, z);
         this.drawY = GameBase.toScreenY(x, y, z);
      }

      // The spot is the given x and z moved by the type's offsets; y gets no offset. copyStateTo
      // passes spotX and spotZ on.
      this.spotX = (short)(x + EntityManager.typeTable[type][3]);
      this.spotZ = (short)(z + EntityManager.typeTable[type][4]);
      // Facing depends only on the type's two offsets, not on the position, and is masked into
      // 0..255.
      this.facing = (short)(MathUtil.atan2Angle(EntityManager.typeTable[type][4], -EntityManager.typeTable[type][3]) & 255);
      switch(type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 9:
      case 12:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 64:
      case 67:
         // These types also get speedStep 16384; every other type keeps speedStep 0.
         this.velX = 0;
         this.velZ = 0;
         this.speedStep = 16384;
         return;
      case 5:
      case 6:
      case 7:
      case 8:
      case 66:
      case 68:
         this.velX = 0;
         this.velZ = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Column 10 is the frame source and column 11 the set index. Sources 256 and 512 with a
    * negative set index give -1. Source 768 gives -1 unless flag 2 is set on type 49, 50 or 51,
    * which take fixed frames. Any other source leaves frame unchanged.
    */
   public final void updateFrame(long time) {
      // Indexing typeTable with -1 would throw, so such objects are skipped.
      if (this.typeId == -1) {
         return;
      }
      short sourceType = EntityManager.typeTable[this.typeId][10];
      short setIndex = EntityManager.typeTable[this.typeId][11];
      EntryIndex animSet = null;
      switch(sourceType) {
      case 256:
         if (setIndex < 0) {
            this.frame = -1;
            return;
         }

         animSet = GameScene2.sceneSets[setIndex];
         break;
      case 512:
         if (setIndex < 0) {
            this.frame = -1;
            return;
         }

         animSet = GameScene2.objectSets[setIndex];
         break;
      case 768:
         this.frame = -1;
         if ((this.flags & 2) != 0) {
            switch(this.typeId) {
            case 49:
               this.frame = 26;
               return;
            case 50:
               this.frame = 27;
               return;
            case 51:
               this.frame = 4;
               break;
            default:
               break;
            }
         }
         return;
      case 1024:
         animSet = GameBase.animationPlayer;
         break;
      default:
         return;
      }

      // A null set falls through to the plain table frame below rather than an animation.
      if (animSet != null) {
         short entryIndex;
         if ((this.flags & 2) != 0) {
            entryIndex = EntityManager.typeTable[this.typeId][13];
         } else {
            entryIndex = EntityManager.typeTable[this.typeId][12];
         }

         if (entryIndex < 0) {
            this.frame = -1;
            return;
         } else {
            LabelEntry entry = animSet.getEntry(entryIndex);
            int mode = entry.mode;
            // frameTime divides time in modes 0 to 2, so it must not be 0 there.
            int frameTime = entry.frameTime;
            int length = entry.values.length;
            int step;
            switch(mode) {
            case 0:
               // Play once, then hide
               if ((step = (int)(time / frameTime)) < length) {
                  this.frame = (short)entry.values[step];
                  return;
               }

               this.frame = -1;
               return;
            case 1:
               // Loop
               if ((step = (int)(time / frameTime) % length) < length) {
                  this.frame = (short)entry.values[step];
                  return;
               }

               this.frame = -1;
               return;
            case 2:
               // Play once, then hold the last frame
               if ((step = (int)(time / frameTime)) < length) {
                  this.frame = (short)entry.values[step];
                  return;
               }

               this.frame = (short)entry.values[length - 1];
               return;
            case 3:
               // Pick the frame whose angle is closest to the current heading
               int[] angles = null;
               if (this.typeId == 7) {
                  angles = angleTableA;
               } else if (this.typeId == 5) {
                  angles = angleTableB;
               }

               // Types other than 5 and 7 leave frame unchanged in this mode.
               if (angles != null) {
                  int best = 0;
                  // Masking turns each difference into how far the heading lies past that angle,
                  // going one way round the circle, so the pick is the table angle at or just
                  // below the heading. Example: heading 40 with table B gives differences 40, 8,
                  // 232, 200 and so on, so index 1 wins. The heading is the shared
                  // EntityManager.heading, not this object's facing.
                  int bestDiff = EntityManager.heading - angles[0] & 255;

                  for(int a = 1; a < angles.length; ++a) {
                     int diff;
                     if ((diff = EntityManager.heading - angles[a] & 255) < bestDiff) {
                        best = a;
                        bestDiff = diff;
                     }
                  }

                  this.frame = (short)entry.values[best];
               }
               break;
            default:
               break;
            }
            return;
         }
      } else if ((this.flags & 2) != 0) {
         this.frame = EntityManager.typeTable[this.typeId][13];
         if (this.typeId == 30) {
            // Adds 0..3, which changes every 256 units of timerClock.
            this.frame = (int)(this.frame + (ActorBase.game.timerClock >> 8 & 3L));
            return;
         }

      } else {
         this.frame = EntityManager.typeTable[this.typeId][12];
      }
   }

   /**
    * Each source draws differently. Source 256 draws at originX and y 0 regardless of the object's
    * position. Sources 512, 768 and 1024 draw at the draw point plus the column 7 and 8 offsets.
    * Source 1280 draws a disc.
    */
   public final void render(Graphics graphics) {
      if ((this.flags & 32) != 0) {
         return;
      }

      byte type = this.typeId;
      short sourceType = EntityManager.typeTable[type][10];
      short setIndex = EntityManager.typeTable[type][11];
      switch(sourceType) {
      case 256: {
         if (this.frame == -1 || setIndex == -1) {
            return;
         }

         int offset = 0;
         GameScene2.sceneSets[setIndex].drawFrame(graphics, this.frame, GameBase.originX + offset, 0, false);
         return;
      }
      case 512: {
         int posX;
         int posY;
         // Flag 16 draws relative to GameBase.cameraX and cameraY, which
         // ModelRenderer.transformBones sets from model vertices, so the object follows the model.
         if ((this.flags & 16) != 0) {
            posX = GameBase.cameraX + EntityManager.typeTable[type][7];
            posY = GameBase.cameraY + EntityManager.typeTable[type][8];
         } else {
            posX = this.drawX + EntityManager.typeTable[type][7];
            posY = this.drawY + EntityManager.typeTable[type][8];
         }

         if (this.typeId == 4) {
            posX += 0;
         }

         if (this.typeId == 0) {
            posX += 0;
         }

         if (this.typeId == 3) {
            posX += 0;
         }

         if (this.typeId == 1) {
            posX += 0;
         }

         if (this.typeId == 2) {
            posX += 0;
         }

         if (this.typeId == 9) {
            posX += 0;
         }

         if (this.typeId == 0) {
            posY += 0;
         }

         if (this.typeId == 23) {
            posY += 0;
         }

         if (this.typeId == 22) {
            posY += 0;
         }

         if (this.frame == -1) {
            return;
         }

         GameScene2.objectSets[setIndex].drawFrame(graphics, this.frame, posX, posY, false);
         return;
      }
      case 768: {
         int posX = this.drawX + EntityManager.typeTable[type][7];
         int posY = this.drawY + EntityManager.typeTable[type][8];
         if (this.frame == -1) {
            return;
         }

         GameBase.uiSprites.drawFrame(graphics, this.frame, posX, posY, false);
         return;
      }
      case 1024: {
         // Type 45 is hidden while the world reports that it is running.
         if (this.typeId == 45 && ActorBase.game.world.isRunning()) {
            return;
         }

         int posX = this.drawX + EntityManager.typeTable[type][7];
         int posY = this.drawY + EntityManager.typeTable[type][8];
         if (this.frame == -1) {
            return;
         }

         GameBase.animationPlayer.drawFrame(graphics, this.frame, posX, posY, false);
         return;
      }
      case 1280: {
         // Filled disc with a highlight arc
         int posX = this.drawX + EntityManager.typeTable[type][7];
         int posY = this.drawY + EntityManager.typeTable[type][8];
         int radius = GameBase.scaleByDepth(14, this.baseZ);
         int color = ColorScheme.colorPalette[0];
         if (type == 16) {
            color = 16294540;
         }

         graphics.setColor(color);
         // fillArc takes the bounding box corner and size, hence the center minus radius and a
         // width of twice the radius.
         graphics.fillArc(posX - radius, posY - radius, radius << 1, radius << 1, 0, 360);
         graphics.setColor(16777215);
         radius -= 3;
         // The highlight ring sits 3 pixels inside the disc edge and spans 80 degrees starting at
         // 20, measured counterclockwise from three o'clock as MIDP Graphics does.
         graphics.drawArc(posX - radius, posY - radius, radius << 1, radius << 1, 20, 80);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Tests the same flag 2 that selects column 13 in updateFrame.
    */
   public final boolean isActive() {
      return (this.flags & 2) != 0;
   }

   /**
    * Spot x and z go to posX and posY shifted left by 8, that is times 256. baseY becomes posZ and
    * facing becomes heading.
    */
   public final void copyStateTo(GameScreen2 target) {
      target.posX = this.spotX << 8;
      target.posY = this.spotZ << 8;
      target.posZ = this.baseY;
      target.heading = this.facing;
   }
}
