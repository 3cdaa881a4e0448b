/*
 * Moves an actor a little each tick towards a target, turning its 8-bit heading gradually, and
 * carries it from one scene into another. moveTo sets the target; for a move to another scene
 * while the actor's scene is the shown one, the actor first walks to an exit x at y 10 and the
 * real target is queued. updateMovement then steps by walkSpeed scaled by tickDelta. On arrival it
 * either snaps to the target and applies the final heading, or switches scene and restarts from
 * the entry x towards the queued target. setState stamps the time of each real state change.
 */
package orig;

/**
 * Walks an actor towards a target, possibly through another scene. posX and posY are in 1/256
 * pixel units (value << 8), while targets are whole pixels.
 */
public abstract class MovingActor extends Text {
  public int arrivalHeading;
  public int queuedX;
  public int queuedY;
  public int targetHeading;
  public int speedBoost;
  public int spareValueB;
  public int spareValueC;
  public long stateStartTime;
  public int state;
  public long stateChangedAt;
  public static short[][] waypoints = new short[][]{{96, 128}, {96, 180}, {128, 64}, {128, 128}, {128, 180}, {160, 128}, {160, 180}, {96, 64}, {64, 128}, {64, 180}};
  // Entry and exit positions when walking between scenes, indexed by (from % 3) * 3 + (to % 3).
  public static final int[] exitX = new int[]{0, 240, -20, -20, 0, 240, 240, -20, 0};
  /**
   * From scene 0 to scene 1 the index is 0 * 3 + 1 = 1, so the actor leaves at x 240 and appears
   * in the new scene at x -20.
   */
  public static final int[] entryX = new int[]{0, -20, 240, 240, 0, -20, -20, 240, 0};

  public MovingActor() {
    // -1 means no final heading is applied on arrival.
    this.arrivalHeading = -1;
  }

  public abstract void setAction(int newAction, int next);

  public final void setState(int newState) {
    // Setting the current state again keeps its original timestamp.
    if (this.state != newState) {
      this.state = newState;
      this.stateChangedAt = DogGame.timerClock;
    }

  }

  public final void setTarget(int x, int height, int y) {
    this.targetX = x;
    this.targetY = y;
    this.setState(1);
  }

  public final void placeAtObject(int index, int room) {
    if (index != -1) {
      heading = EntityManager.objects[room][index].facing;
      this.targetHeading = heading;
      posX = EntityManager.objects[room][index].baseX << 8;
      // posZ takes baseY as it is, while x and y are stored in 1/256 pixel units.
      posZ = EntityManager.objects[room][index].baseY;
      posY = EntityManager.objects[room][index].baseZ << 8;
    }

  }

  // Turns an 8-bit angle towards another by at most 21 units per step.
  public static int turnToward(int target, int current) {
    if (MathUtil.abs(current - target) > 128) {
      if (current > target) {
        target += 256;
      } else {
        current += 256;
      }
    }

    // Returns current moved halfway towards target, by at most 21 units. It snaps when within 1.
    // For example, target 250 and current 10: current becomes 266, half is 8, and 258 & 255
    // gives 2.
    int half;
    if (MathUtil.abs(half = (current - target) >> 1) <= 1) {
      current = target;
    } else if (MathUtil.abs(half) < 21) {
      current -= half;
    } else if (half < 0) {
      current += 21;
    } else {
      current -= 21;
    }

    return current & 255;
  }

  public final void moveTo(int x, int y, int finalHeading, int speed, int room) {
    this.walkSpeed = speed;
    if (room != this.scene) {
      // When the actor's scene is not the shown one, the walk is skipped: the actor is placed at
      // the new scene's entry x and y 10 pixels (2560 in 1/256 units), and switches scene at once.
      if (this.shownScene != this.scene) {
        posX = entryX[this.scene % 3 * 3 + room % 3] << 8;
        posY = 2560;
        this.setTarget(x, posY, y);
        this.previousScene = this.scene;
        this.scene = room;
        this.sceneGroup = GameScene2.sceneGroup(room);
        this.nextScene = -1;
      } else {
        this.queuedX = x;
        this.queuedY = y;
        int exitPointX = exitX[this.scene % 3 * 3 + room % 3];
        this.previousScene = this.scene;
        this.nextScene = room;
        // The exit walk targets y 10, and the real target waits in queuedX and queuedY until
        // updateMovement changes scene.
        this.setTarget(exitPointX, posY, 10);
      }
    } else {
      this.nextScene = -1;
      this.setTarget(x, posY, y);
    }

    this.arrivalHeading = finalHeading;
  }

  public final void moveToward(int x, int y) {
    // During a pending scene change the new position is queued, so the walk to the exit is not
    // redirected.
    if (this.nextScene == -1) {
      this.targetX = x;
      this.targetY = y;
    } else {
      this.queuedX = x;
      this.queuedY = y;
    }

  }

  public final boolean isMoving() {
    // True only while a scene change is pending and its target scene is not yet the one shown.
    if (this.nextScene != -1) {
      if (this.nextScene != this.shownScene) {
        return true;
      }
    }

    return false;
  }

  public final boolean isNear(int x, int y, int radius) {
    int dx;
    int dy;
    // Compares in whole pixels with a strict test: dx 3, dy 4 and radius 5 give 25, which is not
    // below 25, so the result is false.
    if ((dx = (posX >> 8) - x) * dx + (dy = (posY >> 8) - y) * dy < radius * radius) {
      return true;
    }

    return false;
  }

  public final boolean updateMovement(boolean arrive) {
    int step;
    int radius;
    // step is this tick's distance in 1/256 pixels, and the arrival radius is that step in whole
    // pixels, at least 2. For example, walkSpeed 5120 and tickDelta 100 give step 512 and radius
    // 2.
    if (MathUtil.abs(radius = (step = (int) (this.walkSpeed * DogGame.tickDelta / 1000L)) >> 8) < 2) {
      radius = 2;
    }

    // With arrive false, the actor keeps stepping even when it is already near the target.
    if (this.isNear(this.targetX, this.targetY, radius) && arrive) {
      heading = this.targetHeading;
      if (this.nextScene == -1) {
        posX = this.targetX << 8;
        posY = this.targetY << 8;
        if (this.arrivalHeading != -1) {
          this.targetHeading = this.arrivalHeading;
          heading = this.targetHeading;
        }
        this.arrivalHeading = -1;
        return true;
      }

      // Reaching the exit point moves the actor into nextScene at its entry x, with the queued
      // position as the new target.
      posX = entryX[this.previousScene % 3 * 3 + this.nextScene % 3] << 8;
      posY = 2560;
      this.setTarget(this.queuedX, 0, this.queuedY);
      this.scene = this.nextScene;
      this.nextScene = -1;
    } else if (currentAnimation == 19 || currentAnimation == 20 || currentAnimation == 131 || currentAnimation == 47 || action == 12) {
      int dy;
      int dx = (this.targetX << 8) - posX;
      dy = (this.targetY << 8) - posY;
      if (step < 0) {
        this.targetHeading = MathUtil.atan2Angle(dy, -dx) & 255;
      } else {
        this.targetHeading = MathUtil.atan2Angle(-dy, dx) & 255;
      }

      heading = turnToward(this.targetHeading, heading);
      posX += step * MathUtil.sin(heading) >> 16;
      posY -= step * MathUtil.cos(heading) >> 16;
    }

    return false;
  }
}
