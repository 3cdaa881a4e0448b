package orig;

/**
 * Steps through a row of CodeTable.codeTable (a move). Entry 0 is the object type the move is
 * about, entry 1 holds flags, and the steps start at entry 2.
 */
public abstract class Fighter extends CodeTable
{
    private int moveIndex;
    private int moveStep;
    public int queuedAction;
    public int queuedNext;
    public int kind;
    public int damage;
    public int slotIndex;
    public int slotGroup;
    private long deadline;
    public int pendingLevel;
    public int destX;
    public int destY;
    public int destHeading;
    public int destRoom;
    public int bestIndex;
    public int bestGroup;
    public long wait;

    public Fighter() {
        super();
        // A deadline of -1 means no delay is pending.
        this.deadline = -1L;
        this.destHeading = -1;
    }

    public final void clearMove() {
        this.moveIndex = -1;
    }

    /**
     * An out-of-range move returns 1 and changes nothing. A new move replaces the current one only
     * when none is running or the current row lacks flag 0x8. Otherwise the current move goes on.
     * Either way, one step runs at once.
     */
    public final int startMove(final int move) {
        if (move < 0 || move >= CodeTable.codeTable.length) {
            return 1;
        }
        if (this.moveIndex == -1 || (CodeTable.codeTable[this.moveIndex][1] & 0x8) == 0x0) {
            this.moveIndex = move;
            this.moveStep = 2;
        }
        return this.runMoveStep();
    }

    public final void clearSelection() {
        this.moveIndex = -1;
    }

    /**
     * Checked only in scene group 0, in the order 0x1, 0x2, 0x4; the first match wins and gives
     * move 6, 7 or 19. Flags 0 means no urgent move.
     */
    private int findUrgentMove() {
        final int flags = CodeTable.codeTable[this.moveIndex][1];
        if (flags == 0) {
            return -1;
        }
        if ((flags & 0x1) != 0x0 && this.sceneGroup == 0) {
            if (EntityManager.findEntry(27, 0).isActive()) {
                return 6;
            }
        }
        if ((flags & 0x2) != 0x0 && this.sceneGroup == 0) {
            if (EntityManager.findEntry(28, 0).isActive()) {
                return 7;
            }
        }
        if ((flags & 0x4) != 0x0 && this.sceneGroup == 0) {
            if (ItemGrid.findActive(2) != -1) {
                return 19;
            }
        }
        return -1;
    }

    /**
     * The step after this one raises moveStep to the row length, so the next update ends the
     * move.
     */
    private void setLastStep() {
        this.moveStep = CodeTable.codeTable[this.moveIndex].length - 1;
    }

    /**
     * Always returns 90, whichever animation is played.
     */
    private int beginAnimation(final int animation) {
        this.queuedAction = 3;
        this.queuedNext = 3;
        this.playAnimation(animation);
        this.setState(102);
        return 90;
    }

    /**
     * While the deadline is in the future, this queues 90 and returns 3 without advancing.
     * When the steps run out, the fighter returns home, the move is cleared, and 4 is returned.
     */
    public final int runMoveStep() {
        int result = 3;
        if (this.deadline != -1L && this.deadline > GameScene.currentTime()) {
            this.queuedNext = 90;
            return 3;
        }
        if (this.moveStep >= CodeTable.codeTable[this.moveIndex].length) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.destHeading = -1;
            this.queuedAction = 10;
            this.queuedNext = 3;
            result = 4;
            this.moveIndex = -1;
        }
        else if (this.moveIndex >= 0) {
            final int counter;
            if ((counter = this.findUrgentMove()) != -1) {
                return this.startMove(counter);
            }
            // Positive entries play an animation, negative ones are script commands
            final int entry = CodeTable.codeTable[this.moveIndex][this.moveStep];
            if (entry > 0) {
                // The low 8 bits give the animation. For example, 0x211 is animation 17 with the 0x200
                // gate set.
                final int animation = entry & 0xFF;
                // Gated entries act only while GameMenu.isEnabled(). When it is not, the step
                // still advances, so the entry is skipped, not retried. In this branch the result
                // stays 3 even when an animation begins.
                if ((entry & 0x200) != 0x0) {
                    if (GameMenu.isEnabled()) {
                        this.beginAnimation(animation);
                    }
                    else {
                        result = 3;
                        this.queuedNext = 90;
                    }
                }
                else {
                    result = this.beginAnimation(animation);
                }
            }
            else {
                result = this.runCommand(entry);
            }
            ++this.moveStep;
        }
        return result;
    }

    /**
     * Each command is tested in turn as a separate if, so a block that changes command lets a
     * later block run. Commands not handled here return 3 with 90 queued next.
     */
    private int runCommand(int command) {
        final int targetType = CodeTable.codeTable[this.moveIndex][0];
        int result = 3;
        this.queuedNext = 90;
        if (command == -4) {
            this.setDestination(0, 140, 160, 85);
            this.queuedAction = 10;
            result = 4;
        }
        if (command == -3) {
            this.setDestination(0, 90, 100, 199);
            this.queuedAction = 10;
            result = 4;
        }
        if (command == -5) {
            this.setDestination(2, 160, 145, 96);
            this.queuedAction = 10;
            result = 4;
        }
        if (command == -1) {
            this.headForType(targetType, -1, -1, -1);
            this.queuedAction = 10;
            result = 4;
        }
        if (command == -29) {
            this.setDestination(5, 200, 256, 96);
            this.queuedAction = 11;
            result = 4;
        }
        if (command == -30) {
            this.setDestination(3, 64, 160, 110);
            this.queuedAction = 11;
            result = 4;
        }
        if (command == -16) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.destHeading = 14;
            this.destRoom = this.shownScene;
            this.queuedAction = 42;
            this.queuedNext = 3;
            result = 4;
        }
        if (command == -6) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.destHeading = 21;
            this.destRoom = this.shownScene;
            this.queuedAction = 11;
            this.queuedNext = 3;
            result = 4;
        }
        if (command == -10) {
            this.destX = 160;
            this.destY = this.homeY;
            this.destHeading = 0;
            this.destRoom = this.shownScene;
            this.queuedAction = 11;
            result = 4;
        }
        if (command == -7) {
            if (this.scene != this.shownScene) {
                this.moveIndex = -1;
                this.interrupted = 1;
                this.queuedNext = 0;
            }
            else {
                this.setFocus(-1);
                this.playAnimation(17);
                this.setState(103);
                this.targetHeading = 248;
                DogGame.world.setLevel(this.pendingLevel);
            }
        }
        if (command == -14) {
            this.destX = this.homeX - 10;
            this.destY = this.homeY + 20;
            this.destHeading = -1;
            this.destRoom = this.shownScene;
            this.queuedAction = 10;
            result = 4;
        }
        if (command == -15) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.destHeading = -1;
            this.destRoom = this.shownScene;
            this.queuedAction = 11;
            result = 4;
        }
        if (command == -11) {
            DogGame.world.requestExit();
            final int firstSlot;
            if ((firstSlot = EntityManager.findFirstSlot(36)) != -1) {
                GameMenu.placeMarker(5, firstSlot, 3);
            }
        }
        // Plays the chosen animation (trickAnimation); with none chosen, the result's animation plays and
        // the move ends after this step.
        if (command == -9) {
            this.queuedNext = 2;
            if (DogGame.world.trickAnimation != -1) {
                DogGame.world.computeScore();
                result = this.beginAnimation(DogGame.world.trickAnimation);
            }
            else {
                result = this.beginAnimation(DogGame.world.resultAnimation());
                this.setLastStep();
            }
        }
        if (command == -12) {
            this.queuedAction = 90;
            // The delay makes runMoveStep hold the following steps until it expires.
            this.setDelay(DogGame.world.showPopup(-2));
            result = this.beginAnimation(17);
        }
        // Acts only when room 2 has an active item the dog can head for; the move then ends
        // after this step. actionForItem returns -1 for types it does not list.
        if (command == -8) {
            final int active;
            if ((active = ItemGrid.findActive(2)) != -1) {
                final byte typeId = EntityManager.objects[2][active].typeId;
                if (this.headForType(typeId, 2, -1, -1)) {
                    this.slotIndex = active;
                    this.slotGroup = 2;
                    this.setLastStep();
                    result = this.actionForItem(typeId);
                }
            }
        }
        if (command == -27) {
            this.queuedAction = 11;
            final int option;
            if ((option = this.chooseItemAction()) != -1) {
                result = option;
            }
        }
        if (command == -28) {
            final int roll;
            if ((roll = MathUtil.randomInt(4)) == 0) {
                result = this.beginAnimation(105);
            }
            else if (roll == 1) {
                result = this.beginAnimation(25);
            }
            else if (roll == 2) {
                result = this.beginAnimation(21);
            }
            else if (roll == 3) {
                result = this.beginAnimation(22);
            }
        }
        if (command == -2) {
            result = this.beginHandOver(targetType, 4);
        }
        if (command == -18) {
            this.queuedAction = 10;
            this.queuedNext = 3;
            result = 31;
            this.beginCircling(3);
        }
        if (command == -19) {
            this.queuedAction = 42;
            this.queuedNext = 3;
            result = 31;
            this.beginCircling(3);
        }
        if (command == -23) {
            final int roll;
            if ((roll = MathUtil.randomInt(3)) == 0) {
                result = this.beginAnimation(24);
            }
            else if (roll == 1) {
                result = this.beginAnimation(23);
            }
            else {
                // falls through to the -13 command below
                command = -13;
            }
        }
        if (command == -24) {
            final int roll;
            if ((roll = MathUtil.randomInt(3)) == 0) {
                result = this.beginAnimation(29);
            }
            else if (roll == 1) {
                result = this.beginAnimation(23);
            }
            else {
                result = this.beginAnimation(169);
            }
        }
        if (command == -13) {
            this.queuedAction = 11;
            this.queuedNext = 3;
            result = 31;
            this.beginCircling(3);
        }
        if (command == -21) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(105);
            }
            else {
                result = this.beginAnimation(25);
            }
        }
        if (command == -31) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(186);
            }
            else {
                result = this.beginAnimation(26);
            }
        }
        if (command == -32) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(186);
            }
            else {
                result = this.beginAnimation(107);
            }
        }
        if (command == -22) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(105);
            }
            else {
                result = this.beginAnimation(42);
            }
        }
        if (command == -17) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(105);
            }
            else {
                result = this.beginAnimation(42);
            }
        }
        if (command == -33) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(106);
            }
            else {
                result = this.beginAnimation(154);
            }
        }
        if (command == -34) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(165);
            }
            else {
                result = this.beginAnimation(38);
            }
        }
        if (command == -35) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAnimation(183);
            }
            else {
                result = this.beginAnimation(105);
            }
        }
        if (command == -20) {
            this.destRoom = this.shownScene;
            this.queuedAction = 10;
            result = 4;
            this.headForDroppings();
        }
        // Applies only below level 5 or in a special mode.
        if (command == -25 && (this.stage < 5 || this.specialMode != 0)) {
            this.setFocus(-1);
            this.beginToilet(21, 4);
            result = 21;
        }
        if (command == -26) {
            this.beginToilet(22, 4);
            result = 22;
        }
        return result;
    }

    /**
     * Defaults to home. If a type 49 entry exists in this room, the position is 20 right of its
     * baseX, at its baseZ.
     */
    public final void headForDroppings() {
        final GameObject droppings = EntityManager.findEntry(49, this.scene);
        this.destX = this.homeX;
        this.destY = this.homeY;
        if (droppings != null) {
            this.destHeading = 199;
            this.destX = droppings.baseX + 20;
            this.destY = droppings.baseZ;
        }
    }

    /**
     * The delay uses the same units as GameScene.currentTime().
     */
    public final void setDelay(final int delay) {
        this.deadline = GameScene.currentTime() + delay;
    }

    /**
     * The frame is shown from the first step: moveStep 2 shows 0.
     */
    public final String describeMove() {
        return "MOD " + this.moveIndex + "," + (this.moveStep - 2);
    }

    public final boolean hasMove() {
        return this.moveIndex != -1;
    }

    public final void setDestination(final int room, final int x, final int y, final int heading) {
        this.destX = x;
        this.destY = y;
        this.destHeading = heading;
        this.destRoom = room;
    }

    /**
     * A room of -1 uses the room that holds the type (findOwner).
     */
    public final boolean headForType(final int type, int room, final int x, final int y) {
        if (room == -1) {
            room = EntityManager.findOwner(type);
        }
        return this.headForObject(EntityManager.findEntry(type, room), room, x, y);
    }

    /**
     * Applies only to objects with flag 0x2 or 0x100. A coordinate of -1 takes the object's screen
     * position. Otherwise it returns false and nothing changes.
     */
    public final boolean headForObject(final GameObject object, final int room, final int x, final int y) {
        if (object != null && (object.flags & 0x102) != 0x0) {
            if (x != -1) {
                this.destX = x;
            }
            else {
                this.destX = object.spotX;
            }
            if (y != -1) {
                this.destY = y;
            }
            else {
                this.destY = object.spotZ;
            }
            this.destRoom = room;
            this.destHeading = -1;
            return true;
        }
        return false;
    }

    public abstract int beginHandOver(final int type, final int next);

    /**
     * The current target cell is used before the state changes. Actions 21 and 22 also play
     * animations 44 and 45.
     */
    public final int beginToilet(final int action, final int next) {
        ItemGrid.putAway(this.slotIndex, this.slotGroup);
        switch (action) {
            case 21: {
                this.playAnimation(44);
                break;
            }
            case 22: {
                this.playAnimation(45);
                break;
            }
        }
        this.setAction(action, next);
        this.setState(6);
        return action;
    }

    public abstract int chooseItemAction();

    /**
     * Returns the chosen item's type id, or 0 when no item is found or the dog cannot head for it.
     * Types 30, 34 and 38 walk to fixed points.
     */
    public final int headForBestItem() {
        this.findBestItem();
        if (this.bestIndex != -1) {
            final byte typeId = EntityManager.objects[this.bestGroup][this.bestIndex].typeId;
            int targetX = -1;
            int targetY = -1;
            if (typeId == 30) {
                targetX = 160;
                targetY = 180;
            }
            else if (typeId == 34) {
                targetX = 100;
                targetY = 160;
            }
            else if (typeId == 38) {
                targetX = 192;
                targetY = 192;
            }
            if (this.headForType(typeId, this.bestGroup, targetX, targetY)) {
                this.slotIndex = this.bestIndex;
                this.slotGroup = this.bestGroup;
                return typeId;
            }
        }
        return 0;
    }

    /**
     * Records the circling start, walks home, and enters state 31.
     */
    public final int beginCircling(final int next) {
        this.playAnimation(20);
        this.circlingStart = GameScene.currentTime();
        this.circleAngle = 0;
        this.moveTo(this.homeX, this.homeY, -1, 17920, this.scene);
        this.setAction(31, next);
        this.setState(9);
        return 31;
    }

    /**
     * Some types take two calls. The first queues the action and returns the walk (13 or 11) that
     * leads to it; once currentAnimation is that walk's, the action itself is returned. Unlisted
     * types return -1.
     */
    public final int actionForItem(final int typeId) {
        switch (typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 38:
            case 64:
            case 65:
            case 67: {
                if (this.currentAnimation != 20) {
                    this.queuedNext = 20;
                    this.queuedAction = 13;
                    return 13;
                }
                return 20;
            }
            case 5:
            case 8:
            case 66:
            case 68: {
                this.queuedNext = 38;
                this.queuedAction = 12;
                return 38;
            }
            case 6:
            case 7: {
                this.queuedNext = 19;
                this.queuedAction = 12;
                return 19;
            }
            case 10:
            case 11:
            case 13: {
                if (this.currentAnimation != 24) {
                    this.queuedNext = 24;
                    this.queuedAction = 13;
                    return 13;
                }
                return 24;
            }
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                this.queuedNext = 16;
                this.queuedAction = 12;
                return 12;
            }
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
                this.wait = DogGame.timerClock;
                if (this.currentAnimation != 34) {
                    this.queuedNext = 34;
                    this.queuedAction = 11;
                    return 11;
                }
                return 34;
            }
            case 30:
            case 70: {
                if (this.currentAnimation != 36) {
                    this.queuedNext = 36;
                    this.queuedAction = 11;
                    return 11;
                }
                return 36;
            }
            case 34: {
                if (this.currentAnimation != 23) {
                    this.queuedNext = 23;
                    this.queuedAction = 11;
                    this.destHeading = 192;
                    return 11;
                }
                return 23;
            }
            case 41: {
                this.queuedNext = 39;
                this.queuedAction = 11;
                return 11;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Scene group 1 searches groups 3 to 5; other scene groups search 0 to 2. The comparison is
     * strict, so ties keep the earlier group. For example, in room 1 with items active in groups 0 and 1,
     * group 0 scores 1 and group 1 scores 2, so group 1 is chosen. With no active item, both
     * results are -1.
     */
    public final void findBestItem() {
        int bestItem = -1;
        int bestGroup = -1;
        int bestScore = 0;
        int firstGroup;
        if (this.sceneGroup == 1) {
            firstGroup = 3;
        }
        else {
            firstGroup = 0;
        }
        // an active item scores 1, one in the current room scores 2
        for (int group = firstGroup; group < firstGroup + 3; ++group) {
            final int active = ItemGrid.findActive(group);
            int score = 0;
            if (active != -1) {
                ++score;
                if (this.scene == group) {
                    ++score;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestItem = active;
                bestGroup = group;
            }
        }
        this.bestIndex = bestItem;
        this.bestGroup = bestGroup;
    }

    /**
     * A focus lasts 3000 units of timerClock; -1 clears it by setting the expiry to now.
     */
    public final void setFocus(final int focus) {
        if (focus != -1) {
            this.focusTarget = focus;
            this.focusUntil = DogGame.timerClock + 3000L;
        }
        else {
            this.focusTarget = focus;
            this.focusUntil = DogGame.timerClock;
        }
    }
}
