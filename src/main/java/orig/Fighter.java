package orig;

/**
 * Steps through a row of CodeTable.codeTable. Entry 0 is the move id, entry 1 holds flags, and the
 * steps start at entry 2.
 */
public abstract class Fighter extends CodeTable
{
    private int moveIndex;
    private int frameIndex;
    public int state2;
    public int pose;
    public int kind;
    public int damage;
    public int slotIndex;
    public int slotGroup;
    private long deadline;
    public int pendingRequest;
    public int destX;
    public int destY;
    public int hitStun;
    public int direction2;
    public int bestIndex;
    public int bestSide;
    public long wait;

    public Fighter() {
        super();
        // A deadline of -1 means no delay is pending.
        this.deadline = -1L;
        this.hitStun = -1;
    }

    public final void clearMove() {
        this.moveIndex = -1;
    }

    /**
     * An out-of-range move returns 1 and changes nothing. A new move replaces the current one only
     * when none is running or the current row lacks flag 0x8. Otherwise the current move goes on.
     * Either way, one step runs at once.
     */
    public final int startAction(final int move) {
        if (move < 0 || move >= CodeTable.codeTable.length) {
            return 1;
        }
        if (this.moveIndex == -1 || (CodeTable.codeTable[this.moveIndex][1] & 0x8) == 0x0) {
            this.moveIndex = move;
            this.frameIndex = 2;
        }
        return this.messageAction();
    }

    public final void clearSelection() {
        this.moveIndex = -1;
    }

    /**
     * Checked only on floor 0, in the order 0x1, 0x2, 0x4; the first match wins and gives move 6,
     * 7 or 19. Flags 0 means no counter.
     */
    private int findCounter() {
        final int flags = CodeTable.codeTable[this.moveIndex][1];
        if (flags == 0) {
            return -1;
        }
        if ((flags & 0x1) != 0x0 && this.phase == 0) {
            if (EntityManager.findEntry(27, 0).isCollidable()) {
                return 6;
            }
        }
        if ((flags & 0x2) != 0x0 && this.phase == 0) {
            if (EntityManager.findEntry(28, 0).isCollidable()) {
                return 7;
            }
        }
        if ((flags & 0x4) != 0x0 && this.phase == 0) {
            if (ItemGrid.findActive(2) != -1) {
                return 19;
            }
        }
        return -1;
    }

    /**
     * The step after this one raises frameIndex to the row length, so the next update ends the
     * move.
     */
    private void setFrameEnd() {
        this.frameIndex = CodeTable.codeTable[this.moveIndex].length - 1;
    }

    /**
     * Always returns 90, whichever item type is used.
     */
    private int beginAttack(final int targetItemType) {
        this.state2 = 3;
        this.pose = 3;
        this.playAnimation(targetItemType);
        this.setState(102);
        return 90;
    }

    /**
     * While the deadline is in the future, this holds pose 90 and returns 3 without advancing.
     * When the steps run out, the fighter returns home, the move is cleared, and 4 is returned.
     */
    public final int messageAction() {
        int result = 3;
        if (this.deadline != -1L && this.deadline > GameScene.currentTime()) {
            this.pose = 90;
            return 3;
        }
        if (this.frameIndex >= CodeTable.codeTable[this.moveIndex].length) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.hitStun = -1;
            this.state2 = 10;
            this.pose = 3;
            result = 4;
            this.moveIndex = -1;
        }
        else if (this.moveIndex >= 0) {
            final int counter;
            if ((counter = this.findCounter()) != -1) {
                return this.startAction(counter);
            }
            // Positive entries start an action on an item type, negative ones are script commands
            final int entry = CodeTable.codeTable[this.moveIndex][this.frameIndex];
            if (entry > 0) {
                // The low 8 bits give the item type. For example, 0x211 is type 17 with the 0x200
                // gate set.
                final int targetItemType = entry & 0xFF;
                // Gated entries act only while GameMenu.isEnabled(). When it is not, the step
                // still advances, so the entry is skipped, not retried. In this branch the result
                // stays 3 even when an attack begins.
                if ((entry & 0x200) != 0x0) {
                    if (GameMenu.isEnabled()) {
                        this.beginAttack(targetItemType);
                    }
                    else {
                        result = 3;
                        this.pose = 90;
                    }
                }
                else {
                    result = this.beginAttack(targetItemType);
                }
            }
            else {
                result = this.applyResult(entry);
            }
            ++this.frameIndex;
        }
        return result;
    }

    /**
     * Each command is tested in turn as a separate if, so a block that changes command lets a
     * later block run. Commands not handled here return 3 with pose 90.
     */
    private int applyResult(int command) {
        final int moveId = CodeTable.codeTable[this.moveIndex][0];
        int result = 3;
        this.pose = 90;
        if (command == -4) {
            this.setPosition(0, 140, 160, 85);
            this.state2 = 10;
            result = 4;
        }
        if (command == -3) {
            this.setPosition(0, 90, 100, 199);
            this.state2 = 10;
            result = 4;
        }
        if (command == -5) {
            this.setPosition(2, 160, 145, 96);
            this.state2 = 10;
            result = 4;
        }
        if (command == -1) {
            this.playSequence(moveId, -1, -1, -1);
            this.state2 = 10;
            result = 4;
        }
        if (command == -29) {
            this.setPosition(5, 200, 256, 96);
            this.state2 = 11;
            result = 4;
        }
        if (command == -30) {
            this.setPosition(3, 64, 160, 110);
            this.state2 = 11;
            result = 4;
        }
        if (command == -16) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.hitStun = 14;
            this.direction2 = this.targetState;
            this.state2 = 42;
            this.pose = 3;
            result = 4;
        }
        if (command == -6) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.hitStun = 21;
            this.direction2 = this.targetState;
            this.state2 = 11;
            this.pose = 3;
            result = 4;
        }
        if (command == -10) {
            this.destX = 160;
            this.destY = this.homeY;
            this.hitStun = 0;
            this.direction2 = this.targetState;
            this.state2 = 11;
            result = 4;
        }
        if (command == -7) {
            if (this.currentState != this.targetState) {
                this.moveIndex = -1;
                this.interrupted = 1;
                this.pose = 0;
            }
            else {
                this.setFocus(-1);
                this.playAnimation(17);
                this.setState(103);
                this.targetHeading = 248;
                DogGame.world.setLevel(this.pendingRequest);
            }
        }
        if (command == -14) {
            this.destX = this.homeX - 10;
            this.destY = this.homeY + 20;
            this.hitStun = -1;
            this.direction2 = this.targetState;
            this.state2 = 10;
            result = 4;
        }
        if (command == -15) {
            this.destX = this.homeX;
            this.destY = this.homeY;
            this.hitStun = -1;
            this.direction2 = this.targetState;
            this.state2 = 11;
            result = 4;
        }
        if (command == -11) {
            DogGame.world.requestExit();
            final int firstSlot;
            if ((firstSlot = EntityManager.findFirstSlot(36)) != -1) {
                GameMenu.placeIcon(5, firstSlot, 3);
            }
        }
        // With no running attack, a picked attack is begun and the move ends after this step.
        if (command == -9) {
            this.pose = 2;
            if (DogGame.world.backAudio != -1) {
                DogGame.world.computeScore();
                result = this.beginAttack(DogGame.world.backAudio);
            }
            else {
                result = this.beginAttack(DogGame.world.resultMessageId());
                this.setFrameEnd();
            }
        }
        if (command == -12) {
            this.state2 = 90;
            // The delay makes updateMove hold the following steps until it expires.
            this.setDelay(DogGame.world.playSound(-2));
            result = this.beginAttack(17);
        }
        // Acts only when group 2 has an active item and its sequence can play; the move then ends
        // after this step. moveFor returns -1 for types it does not list.
        if (command == -8) {
            final int active;
            if ((active = ItemGrid.findActive(2)) != -1) {
                final byte typeId = EntityManager.objects[2][active].typeId;
                if (this.playSequence(typeId, 2, -1, -1)) {
                    this.slotIndex = active;
                    this.slotGroup = 2;
                    this.setFrameEnd();
                    result = this.moveFor(typeId);
                }
            }
        }
        if (command == -27) {
            this.state2 = 11;
            final int option;
            if ((option = this.chooseOption()) != -1) {
                result = option;
            }
        }
        if (command == -28) {
            final int randomInt;
            if ((randomInt = MathUtil.randomInt(4)) == 0) {
                result = this.beginAttack(105);
            }
            else if (randomInt == 1) {
                result = this.beginAttack(25);
            }
            else if (randomInt == 2) {
                result = this.beginAttack(21);
            }
            else if (randomInt == 3) {
                result = this.beginAttack(22);
            }
        }
        if (command == -2) {
            result = this.lookup(moveId, 4);
        }
        if (command == -18) {
            this.state2 = 10;
            this.pose = 3;
            result = 31;
            this.startTimed(3);
        }
        if (command == -19) {
            this.state2 = 42;
            this.pose = 3;
            result = 31;
            this.startTimed(3);
        }
        if (command == -23) {
            final int randomInt2;
            if ((randomInt2 = MathUtil.randomInt(3)) == 0) {
                result = this.beginAttack(24);
            }
            else if (randomInt2 == 1) {
                result = this.beginAttack(23);
            }
            else {
                // falls through to the -13 command below
                command = -13;
            }
        }
        if (command == -24) {
            final int randomInt3;
            if ((randomInt3 = MathUtil.randomInt(3)) == 0) {
                result = this.beginAttack(29);
            }
            else if (randomInt3 == 1) {
                result = this.beginAttack(23);
            }
            else {
                result = this.beginAttack(169);
            }
        }
        if (command == -13) {
            this.state2 = 11;
            this.pose = 3;
            result = 31;
            this.startTimed(3);
        }
        if (command == -21) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(105);
            }
            else {
                result = this.beginAttack(25);
            }
        }
        if (command == -31) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(186);
            }
            else {
                result = this.beginAttack(26);
            }
        }
        if (command == -32) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(186);
            }
            else {
                result = this.beginAttack(107);
            }
        }
        if (command == -22) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(105);
            }
            else {
                result = this.beginAttack(42);
            }
        }
        if (command == -17) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(105);
            }
            else {
                result = this.beginAttack(42);
            }
        }
        if (command == -33) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(106);
            }
            else {
                result = this.beginAttack(154);
            }
        }
        if (command == -34) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(165);
            }
            else {
                result = this.beginAttack(38);
            }
        }
        if (command == -35) {
            if (MathUtil.randomInt(2) == 0) {
                result = this.beginAttack(183);
            }
            else {
                result = this.beginAttack(105);
            }
        }
        if (command == -20) {
            this.direction2 = this.targetState;
            this.state2 = 10;
            result = 4;
            this.setSpawnPos();
        }
        // Applies only below level 5 or in a special mode.
        if (command == -25 && (this.stage < 5 || this.specialMode != 0)) {
            this.setFocus(-1);
            this.enterState(21, 4);
            result = 21;
        }
        if (command == -26) {
            this.enterState(22, 4);
            result = 22;
        }
        return result;
    }

    /**
     * Defaults to home. If a type 49 entry exists in this room, the position is 20 right of its
     * baseX, at its baseZ.
     */
    public final void setSpawnPos() {
        final GameObject findEntry = EntityManager.findEntry(49, this.currentState);
        this.destX = this.homeX;
        this.destY = this.homeY;
        if (findEntry != null) {
            this.hitStun = 199;
            this.destX = findEntry.baseX + 20;
            this.destY = findEntry.baseZ;
        }
    }

    /**
     * The delay uses the same units as GameScene.currentTime().
     */
    public final void setDelay(final int delay) {
        this.deadline = GameScene.currentTime() + delay;
    }

    /**
     * The frame is shown from the first step: frameIndex 2 shows 0.
     */
    public final String getMessage() {
        return "MOD " + this.moveIndex + "," + (this.frameIndex - 2);
    }

    public final boolean hasMessage() {
        return this.moveIndex != -1;
    }

    public final void setPosition(final int direction2, final int posX, final int posY, final int hitStun) {
        this.destX = posX;
        this.destY = posY;
        this.hitStun = hitStun;
        this.direction2 = direction2;
    }

    /**
     * An index of -1 uses the default index for the type.
     */
    public final boolean playSequence(final int type, int index, final int x, final int y) {
        if (index == -1) {
            index = EntityManager.findOwner(type);
        }
        return this.applyMove(EntityManager.findEntry(type, index), index, x, y);
    }

    /**
     * Applies only to objects with flag 0x2 or 0x100. A coordinate of -1 takes the object's screen
     * position. Otherwise it returns false and nothing changes.
     */
    public final boolean applyMove(final GameObject gameObject, final int direction2, final int posX, final int posY) {
        if (gameObject != null && (gameObject.flags & 0x102) != 0x0) {
            if (posX != -1) {
                this.destX = posX;
            }
            else {
                this.destX = gameObject.screenX;
            }
            if (posY != -1) {
                this.destY = posY;
            }
            else {
                this.destY = gameObject.screenY;
            }
            this.direction2 = direction2;
            this.hitStun = -1;
            return true;
        }
        return false;
    }

    public abstract int lookup(final int moveId, final int mode);

    /**
     * The current target cell is used before the state changes. States 21 and 22 also play
     * animations 44 and 45.
     */
    public final int enterState(final int state, final int arg) {
        ItemGrid.useCell(this.slotIndex, this.slotGroup);
        switch (state) {
            case 21: {
                this.playAnimation(44);
                break;
            }
            case 22: {
                this.playAnimation(45);
                break;
            }
        }
        this.setAction(state, arg);
        this.setState(6);
        return state;
    }

    public abstract int chooseOption();

    /**
     * Returns the chosen item's type id, or 0 when no item is found or its sequence cannot play.
     * Types 30, 34 and 38 walk to fixed points.
     */
    public final int loadBestMove() {
        this.findBestCandidate();
        if (this.bestIndex != -1) {
            final byte typeId = EntityManager.objects[this.bestSide][this.bestIndex].typeId;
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
            if (this.playSequence(typeId, this.bestSide, targetX, targetY)) {
                this.slotIndex = this.bestIndex;
                this.slotGroup = this.bestSide;
                return typeId;
            }
        }
        return 0;
    }

    /**
     * Records the timer start, walks home, and enters state 31.
     */
    public final int startTimed(final int arg) {
        this.playAnimation(20);
        this.timerStart = GameScene.currentTime();
        this.circleAngle = 0;
        this.moveTo(this.homeX, this.homeY, -1, 17920, this.currentState);
        this.setAction(31, arg);
        this.setState(9);
        return 31;
    }

    /**
     * Some types take two calls. The first sets the pose and returns 13 or 11; once currentAnimation
     * matches, the pose number is returned. Unlisted types return -1.
     */
    public final int moveFor(final int typeId) {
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
                    this.pose = 20;
                    this.state2 = 13;
                    return 13;
                }
                return 20;
            }
            case 5:
            case 8:
            case 66:
            case 68: {
                this.pose = 38;
                this.state2 = 12;
                return 38;
            }
            case 6:
            case 7: {
                this.pose = 19;
                this.state2 = 12;
                return 19;
            }
            case 10:
            case 11:
            case 13: {
                if (this.currentAnimation != 24) {
                    this.pose = 24;
                    this.state2 = 13;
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
                this.pose = 16;
                this.state2 = 12;
                return 12;
            }
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
                this.wait = DogGame.daysSinceStart;
                if (this.currentAnimation != 34) {
                    this.pose = 34;
                    this.state2 = 11;
                    return 11;
                }
                return 34;
            }
            case 30:
            case 70: {
                if (this.currentAnimation != 36) {
                    this.pose = 36;
                    this.state2 = 11;
                    return 11;
                }
                return 36;
            }
            case 34: {
                if (this.currentAnimation != 23) {
                    this.pose = 23;
                    this.state2 = 11;
                    this.hitStun = 192;
                    return 11;
                }
                return 23;
            }
            case 41: {
                this.pose = 39;
                this.state2 = 11;
                return 11;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Floor 1 searches groups 3 to 5; other floors search 0 to 2. The comparison is strict, so
     * ties keep the earlier group. For example, in room 1 with items active in groups 0 and 1,
     * group 0 scores 1 and group 1 scores 2, so group 1 is chosen. With no active item, both
     * results are -1.
     */
    public final void findBestCandidate() {
        int bestItem = -1;
        int bestGroup = -1;
        int bestScore = 0;
        int firstGroup;
        if (this.phase == 1) {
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
                if (this.currentState == group) {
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
        this.bestSide = bestGroup;
    }

    /**
     * A focus lasts 3000 units of daysSinceStart; -1 clears it by setting the expiry to now.
     */
    public final void setFocus(final int focus) {
        if (focus != -1) {
            this.focusTarget = focus;
            this.focusUntil = DogGame.daysSinceStart + 3000L;
        }
        else {
            this.focusTarget = focus;
            this.focusUntil = DogGame.daysSinceStart;
        }
    }
}
