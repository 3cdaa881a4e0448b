/*
 * Loads the art for one of seven scenes and binds entity types to entries in it. enterScene first
 * clears the previous scene's images, sets and some per-type bindings through unloadScene. It then
 * has loadSceneAssets fill background, sceneSets[id] and sometimes an object set, and records the
 * shown scene and its group on the dog. bindTypes writes entry positions into columns 12 and 13 of
 * EntityManager.typeTable for every type whose columns 10 and 11 name the set just loaded, so a
 * set must be loaded before it is bound. sceneGroup and the two cycle methods map scene ids to
 * groups and to their neighbours in SoundConstants.sceneCycle.
 */
package orig;

import javax.microedition.lcdui.Image;

/**
 * Loads each scene's background and sprite sets, and binds entity types to entries in them through
 * bindTypes.
 */
public abstract class GameScene2 extends ItemGrid {
  /**
   * One sprite set per scene id 0 to 6; slot n is filled when scene n loads, and unloadScene
   * clears every slot.
   */
  public static EntryIndex[] sceneSets = new EntryIndex[7];
  /**
   * loadObjectSet fills slots 0, 1, 3 and 4; unloadObjectSets clears all five.
   */
  public static EntryIndex[] objectSets = new EntryIndex[5];
  /**
   * Entry label that bindTypes looks up for type 41 in place of a table label, so it must be set
   * before that type's set is bound.
   */
  public static String castleName = "";
  /**
   * When nonzero, type 33 binds to "flower" plus this number, so 3 looks up "flower3"; 0 keeps the
   * table label.
   */
  public static int flowerIndex = 0;
  /**
   * Created only by scene 6 and cleared again by unloadScene.
   */
  public static Archive movingThing = null;
  /**
   * Cleared by unloadScene; at the end of loadSceneAssets its size sets the screen size and the
   * horizontal origin.
   */
  public Image background;

  public final void enterScene(int sceneId) {
    // Unloading first releases the old scene's images and the type 52 and 53 bindings before the
    // new assets are loaded.
    this.unloadScene();
    this.loadSceneAssets(sceneId);
    EntityManager.nextAmbientTime = 0L;
    GameBase.dog.shownScene = sceneId;
    GameBase.dog.sceneGroup = sceneGroup(sceneId);
    // Called only after the scene's assets and type bindings are in place.
    EntityManager.selectFirstActive();
    GameScene.eventsPending = true;
  }

  /**
   * Scene ids 0 to 6 each load their own assets, and any other id loads nothing. Night 1
   * picks the night palette variants of scenes 2 to 5.
   */
  public final void loadSceneAssets(int sceneId) {
    if (sceneId == 0) {
      this.background = ImageLoader.loadImage("/kiB.png");
      sceneSets[0] = new EntryIndex(GameBase.controller);
      sceneSets[0].loadWithPath("/kiO.ani", "/kiO.png", "/kiO.dat");
      bindTypes(256, 0);
      // Object set 0 is loaded with loadFile and, unlike sets 1, 3 and 4, is never passed to
      // bindTypes.
      loadObjectSet(0);
      // Newspaper type 69 in set 0 stays active only while streak is below 5. A slot of -1 means
      // no newspaper exists, and nothing is toggled.
      int paperSlot = EntityManager.findSlot(69, 0);
      if (paperSlot != -1) {
        if (GameBase.dog.streak < 5) {
          GameBase.dog.newspaperOut = true;
          EntityManager.activate(0, paperSlot);
        } else {
          GameBase.dog.newspaperOut = false;
          EntityManager.deactivate(0, paperSlot);
        }
      }

      EntityManager.startAmbientFor("fridgeClock", 0, 0);
    }

    if (sceneId == 1) {
      this.background = ImageLoader.loadImage("/loB.png");
      sceneSets[1] = new EntryIndex(GameBase.controller);
      sceneSets[1].loadWithPath("/loO.ani", "/loO.png", "/loO.dat");
      bindTypes(256, 1);
      if (sceneId == 2) {
        loadObjectSet(3);
      } else {
        loadObjectSet(1);
      }
      EntityManager.startAmbientFor("lavalamp", 1, 1);
    }

    if (sceneId == 2) {
      if (GameBase.night == 1) {
        // Night 1 builds the background from the same image plus a separate palette file; any
        // other night value uses the plain image.
        this.background = Archive.loadWithPalette("/stB.png", "/stB_night.pal");
      } else {
        this.background = ImageLoader.loadImage("/stB.png");
      }

      sceneSets[2] = new EntryIndex(GameBase.controller);
      if (GameBase.night == 1) {
        // The four-argument form adds the night palette file between the image and the data file.
        sceneSets[2].loadWithPath("/stO.ani", "/stO.png", "/stO_night.pal", "/stO.dat");
      } else {
        sceneSets[2].loadWithPath("/stO.ani", "/stO.png", "/stO.dat");
      }

      bindTypes(256, 2);
      if (sceneId == 2) {
        loadObjectSet(3);
      }

      // The old computer sprites are dropped before the new archive is built, and world layout
      // runs only once they are loaded.
      GameBase.computerSprites = null;
      GameBase.computerSprites = new Archive(GameBase.controller);
      GameBase.computerSprites.image = ImageLoader.loadImage("/pc.png");
      GameBase.computerSprites.load("/pc.dat");
      DogGame.world.layout();
      EntityManager.startAmbientFor("screensaver", 2, 2);
    }

    if (sceneId == 3) {
      // Only scene 3 sets tileImage, and unloadScene clears it again.
      GameBase.tileImage = ImageLoader.loadImage("/wP.png");
      if (GameBase.night == 1) {
        this.background = Archive.loadWithPalette("/grB.png", "/grB_night.pal");
      } else {
        this.background = ImageLoader.loadImage("/grB.png");
      }

      sceneSets[3] = new EntryIndex(GameBase.controller);
      if (GameBase.night == 1) {
        sceneSets[3].loadWithPath("/grO.ani", "/grO.png", "/grO_night.pal", "/grO.dat");
      } else {
        sceneSets[3].loadWithPath("/grO.ani", "/grO.png", "/grO.dat");
      }

      bindTypes(256, 3);
      GameBase.bubbleSprites = new Archive(GameBase.controller);
      GameBase.bubbleSprites.image = ImageLoader.loadImage("/tS.png");
      GameBase.bubbleSprites.load("/tS.dat");
      // Centres the bubble sprites at half their size, for example at (20, 10) for a 40 by 20
      // sheet.
      GameBase.bubbleSprites.setCenter(GameBase.bubbleSprites.width / 2, GameBase.bubbleSprites.height / 2);
    }

    if (sceneId == 4) {
      if (GameBase.night == 1) {
        this.background = Archive.loadWithPalette("/laB.png", "/laB_night.pal");
      } else {
        this.background = ImageLoader.loadImage("/laB.png");
      }

      sceneSets[4] = new EntryIndex(GameBase.controller);
      if (GameBase.night == 1) {
        sceneSets[4].loadWithPath("/laO.ani", "/laO.png", "/laO_night.pal", "/laO.dat");
      } else {
        sceneSets[4].loadWithPath("/laO.ani", "/laO.png", "/laO.dat");
      }

      bindTypes(256, 4);
      loadObjectSet(4);
      EntityManager.startAmbientFor("ripples", 4, 4);
    }

    if (sceneId == 5) {
      if (GameBase.night == 1) {
        this.background = Archive.loadWithPalette("/plB.png", "/plB_night.pal");
      } else {
        this.background = ImageLoader.loadImage("/plB.png");
      }

      sceneSets[5] = new EntryIndex(GameBase.controller);
      if (GameBase.night == 1) {
        sceneSets[5].loadWithPath("/plO.ani", "/plO.png", "/plO_night.pal", "/plO.dat");
      } else {
        sceneSets[5].loadWithPath("/plO.ani", "/plO.png", "/plO.dat");
      }

      bindTypes(256, 5);
    }

    if (sceneId == 6) {
      this.background = ImageLoader.loadImage("/shB.png");
      sceneSets[6] = new EntryIndex(GameBase.controller);
      // Scene 6 loads its set but never calls bindTypes, so no type takes its entries from set 6
      // here.
      sceneSets[6].loadWithPath("/shO.ani", "/shO.png", "/shO.dat");
      movingThing = new Archive(GameBase.controller);
      movingThing.image = ImageLoader.loadImage("/sk.png");
      movingThing.load("/sk.dat");
      EntityManager.startAmbientFor("movingthing", 6, 6);
    }

    // For an id outside 0 to 6 after unloadScene, background stays null and the screen size keeps
    // its previous values. originX centres the scene on the display: a 240-wide display and a
    // 176-wide background give (240 - 176) / 2 = 32, and a wider background gives a negative
    // origin.
    if (this.background != null) {
      GameBase.screenWidth = this.background.getWidth();
      GameBase.screenHeight = this.background.getHeight();
      GameBase.originX = (DogGame.screenWidth - GameBase.screenWidth) / 2;
    }
  }

  /**
   * Ids 0, 1, 3 and 4 each load their set and centre it at half its width and height; 2 and any
   * other id load nothing.
   */
  public static void loadObjectSet(int setId) {
    if (setId == 0) {
      objectSets[0] = new EntryIndex(GameBase.controller);
      objectSets[0].loadFile("/fO.png", "/fO.dat");
      objectSets[0].setCenter(objectSets[0].width / 2, objectSets[0].height / 2);
    }

    if (setId == 1) {
      objectSets[1] = new EntryIndex(GameBase.controller);
      objectSets[1].loadWithPath("/hO.ani", "/hO.png", "/hO.dat");
      bindTypes(512, 1);
      objectSets[1].setCenter(objectSets[1].width / 2, objectSets[1].height / 2);
    }

    if (setId == 3) {
      objectSets[3] = new EntryIndex(GameBase.controller);
      objectSets[3].loadWithPath("/iTO.ani", "/iTO.png", "/iTO.dat");
      bindTypes(512, 3);
      objectSets[3].setCenter(objectSets[3].width / 2, objectSets[3].height / 2);
    }

    if (setId == 4) {
      objectSets[4] = new EntryIndex(GameBase.controller);
      objectSets[4].loadWithPath("/oTO.ani", "/oTO.png", "/oTO.dat");
      bindTypes(512, 4);
      objectSets[4].setCenter(objectSets[4].width / 2, objectSets[4].height / 2);
    }
  }

  /**
   * Resolves sprite entries for every entity type owned by one set. ownerType 256 picks sceneSets,
   * 512 objectSets and 1024 the animation player, and any other value returns at once. A type
   * matches when typeTable column 10 equals ownerType and column 11 equals ownerIndex. Its labels
   * are then found through labelMap and searched in the set. For example, type 45 maps to (45, 12,
   * 11): column 12 gets the entry for "cameraOff", column 13 gets the entry for "cameraOn", and
   * that second entry's frame time becomes 500.
   */
  public static void bindTypes(int ownerType, int ownerIndex) {
    // Triples of (type id, label for column 13, label for column 12); -1 marks no label.
    short[] labelMap = new short[]{26, 0, -1, 27, 1, -1, 28, 2, -1, 1, 3, -1, 21, 4, -1, 5, 5, -1, 11, 6, -1, 10, 7, -1, 20, 8, -1, 4, 9, -1, 69, 10, -1, 45, 12, 11, 30, 13, -1, 33, 14, -1, 34, 15, -1, 38, 16, -1, 36, -1, 17, 40, 18, -1, 41, 20, 19, 0, 21, -1, 2, 22, -1, 3, 23, -1, 6, 24, -1, 7, 25, -1, 12, 26, -1, 12, 27, -1, 22, 28, -1, 23, 29, -1, 24, 30, -1, 54, 31, -1, 55, 32, -1, 56, 33, -1, 57, 34, -1, 8, 35, -1, 9, 36, -1};
    String[] labels = new String[]{"tap", "foodBowl", "waterBowl", "bone", "dogcomb", "car", "rope", "tugtoy", "dogbrush", "chicken", "paper", "cameraOff", "cameraOn", "music", "flowerdefault", "firehydrant", "icecream1", "treat", "fountain", "dust", "", "teddy", "wellie", "rabbit", "fairy", "heli", "bumbleBall", "bubble", "powder", "shampoo", "tablets", "lamp", "loto", "pixidust", "flowers", "robotdef", "dogdefault"};
    EntryIndex index;
    if (ownerType == 256) {
      index = sceneSets[ownerIndex];
    } else if (ownerType == 512) {
      index = objectSets[ownerIndex];
    } else {
      if (ownerType != 1024) {
        return;
      }

      index = GameBase.animationPlayer;
    }

    // Covers type ids 0 to 70, the rows this method reads and writes in typeTable.
    for (int typeId = 0; typeId < 71; ++typeId) {
      if (EntityManager.typeTable[typeId][10] == ownerType && EntityManager.typeTable[typeId][11] == ownerIndex) {
        int mapPos = -1;

        // Linear search over the triples; the first triple whose type id matches is the one used.
        for (int pos = 0; pos < labelMap.length; pos += 3) {
          if (labelMap[pos] == typeId) {
            mapPos = pos;
            break;
          }
        }

        if (mapPos != -1) {
          int entry;
          // -1 means the type has no column 12 label, and column 12 is then left unchanged.
          if (labelMap[mapPos + 2] != -1) {
            entry = index.findEntry(labels[labelMap[mapPos + 2]]);
            EntityManager.typeTable[typeId][12] = (short) entry;
            LabelEntry staticLabel;
            // Column 2 is filled only while it is still -1. Column 12 is resolved before column
            // 13, so when both labels exist, the column 12 entry's first value wins.
            if ((staticLabel = index.getEntry(entry)) != null && EntityManager.typeTable[typeId][2] == -1) {
              EntityManager.typeTable[typeId][2] = (short) staticLabel.values[0];
            }
          }

          if (labelMap[mapPos + 1] != -1) {
            // These cases replace the table label for column 13. Type 41 uses castleName, type 33
            // uses the numbered flower when flowerIndex is nonzero, and types 9 and 8 switch to
            // other entries once the matching RhythmGame reward flag is set.
            if (labelMap[mapPos] == 41) {
              entry = index.findEntry(castleName);
            } else if (labelMap[mapPos] == 33 && flowerIndex != 0) {
              entry = index.findEntry(new StringBuffer().append("flower").append(flowerIndex).toString());
            } else if (labelMap[mapPos] == 9 && RhythmGame.page512Rewarded) {
              entry = index.findEntry("doganimation");
            } else if (labelMap[mapPos] == 8 && RhythmGame.page768Rewarded) {
              entry = index.findEntry("robotani");
            } else {
              entry = index.findEntry(labels[labelMap[mapPos + 1]]);
            }

            EntityManager.typeTable[typeId][13] = (short) entry;
            LabelEntry label;
            if ((label = index.getEntry(entry)) != null) {
              if (EntityManager.typeTable[typeId][2] == -1) {
                EntityManager.typeTable[typeId][2] = (short) label.values[0];
              }

              // Per-type frame time and mode changes, applied to the column 13 entry only when
              // getEntry returned one.
              switch (typeId) {
                case 45:
                  label.frameTime = 500;
                  break;
                case 5:
                case 7:
                  label.mode = 3;
                  break;
                case 30:
                  label.frameTime = 250;
              }
            }
          }
        }
      }
    }
  }

  public final void unloadScene() {
    this.background = null;
    int i;
    if (sceneSets != null) {
      for (i = 0; i < sceneSets.length; ++i) {
        sceneSets[i] = null;
      }
    }

    // With column 11 at -1, types 52 and 53 match none of the owner indices 0 to 6 used here, so
    // bindTypes skips them until column 11 is set again.
    EntityManager.typeTable[52][12] = -1;
    EntityManager.typeTable[52][11] = -1;
    EntityManager.typeTable[53][12] = -1;
    EntityManager.typeTable[53][11] = -1;
    GameBase.computerSprites = null;
    GameBase.bubbleSprites = null;
    GameBase.tileImage = null;
    movingThing = null;
    unloadObjectSets();
    System.gc();
  }

  public static void unloadObjectSets() {
    if (objectSets != null) {
      for (int i = 0; i < objectSets.length; ++i) {
        objectSets[i] = null;
      }
    }

    System.gc();
  }

  /**
   * Ids 0 to 2 give group 0 and 3 to 5 give group 1; 6, negative and larger ids all give group 2,
   * so -1 gives 2.
   */
  public static int sceneGroup(int scene) {
    return (scene < 0 || scene > 2) ? ((scene >= 3 && scene <= 5) ? 1 : 2) : 0;
  }

  /**
   * Scenes 0 to 2 search the first cycleLengths[0] entries of sceneCycle, and 3 to 6 search
   * cycleLengths[1] entries after them. Returns -1 when the id is out of range or not listed.
   */
  public static int previousInCycle(int scene) {
    if (scene >= 0 && scene < 7) {
      int group = scene >= 3 ? 1 : 0;
      int count = SoundConstants.cycleLengths[group];
      int offset = group * SoundConstants.cycleLengths[0];

      for (int i = 0; i < count; ++i) {
        if (SoundConstants.sceneCycle[offset + i] == scene) {
          // Wraps around, so the first position in the group returns the id at the last position.
          int prev = i > 0 ? i - 1 : count - 1;
          return SoundConstants.sceneCycle[offset + prev];
        }
      }
    }

    return -1;
  }

  /**
   * Mirror of previousInCycle: it finds the scene in its group's part of sceneCycle and returns
   * the following id, wrapping from the last position to the first. It returns -1 when the id is
   * outside 0 to 6 or not listed. For example, in a group of three ids at positions 0 to 2, the id
   * at position 2 returns the one at position 0.
   */
  public static int nextInCycle(int scene) {
    if (scene >= 0 && scene < 7) {
      int group = scene >= 3 ? 1 : 0;
      int count = SoundConstants.cycleLengths[group];
      // Group 1's ids start right after group 0's, so its offset is cycleLengths[0].
      int offset = group * SoundConstants.cycleLengths[0];

      for (int i = 0; i < count; ++i) {
        if (SoundConstants.sceneCycle[offset + i] == scene) {
          int next = i < count - 1 ? i + 1 : 0;
          return SoundConstants.sceneCycle[offset + next];
        }
      }
    }

    return -1;
  }
}
