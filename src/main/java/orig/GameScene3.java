/*
 * Drives an animated creature through a state machine: start() sets its home position, 16.16
 * fixed-point rates and clock fields, and onStart() runs last. After that, update() sends each
 * frame to the per-state method that `state` names. Each state method waits for its animation to
 * end and then calls chooseNext with an outcome code. chooseNext weighs pending requests in
 * requestFlags, return-home requests, walk endings, running move steps and the subclass hooks
 * chooseAction/chooseAlternative. beginAction then turns the final code into a begin* call, which
 * sets the animation, action, nextAction and state. queuedAction, queuedNext and the dest* fields
 * carry a planned walk from one of these calls to the next.
 */
package orig;

import javax.microedition.lcdui.Graphics;

public abstract class GameScene3 extends SoundEnvelope {
    /**
     * Written by pickCandidate from the winning table entry and copied out by chooseIdle as the
     * idle animation and returned action code.
     */
    public int chosenAnimation;
    public int chosenAction;
    /**
     * Compared with GameScene.currentTime() in chooseIdle. It starts at 0, so the first check
     * fires as soon as currentTime() is positive.
     */
    public long nextBonusTime;
    /**
     * Number of filled entries in the three parallel candidate arrays. clearCandidates resets it,
     * and addCandidate caps it at the arrays' length of 12.
     */
    public int candidateCount;
    public int[] candidateWeights;
    public int[] candidateAnimations;
    public int[] candidateActions;
    /**
     * Bit set: 0x400 is a pending level set by requestLevel and consumed in chooseNext, 0x200 is a
     * return recorded by markReturn, and 0x300 is tested by resumeInterrupted. 0x40 marks that the
     * return room was used and blocks further markReturn calls. hasRequest tests 0x700.
     */
    public int requestFlags;
    /**
     * Set together with returnTime by markReturn. resumeInterrupted only sends the creature back
     * here within 30 seconds of returnTime.
     */
    public int returnRoom;
    public long returnTime;
    /**
     * When set, state 99 switches animation on the next update without waiting for the current one
     * to finish, and then clears the flag.
     */
    public boolean forceIdle;
    /**
     * Idle cycle counter in chooseIdle: negative starts a new cycle from an animation pool,
     * positive counts extra pool animations still to play, and zero rolls a new candidate table.
     */
    public int idleRepeats;
    /**
     * Set true in updateUse when item 67, 68 or 69 is used up.
     */
    public boolean rewardPending;
    /**
     * These flags force applyPendingItems past its 1-in-8 roll. The four item-specific ones also
     * fix which item is given and are cleared after each attempt, while giveAnyGift keeps its
     * value.
     */
    public boolean giveAnyGift;
    public boolean giveGift2;
    public boolean giveGift1;
    public boolean giveGift54;
    public boolean giveGift58;
    /**
     * Animation pools picked by the current action in chooseIdle: idleAnimations2 for action 2,
     * idleAnimations32 for action 32, and this one for every other action.
     */
    public final int[] idleAnimations;
    public final int[] idleAnimations2;
    public final int[] idleAnimations32;
    /**
     * playReceiveAnimation picks one of these at random unless bowlFood is 13.
     */
    public final int[] receiveAnimations;
    public final int[] offerAnimations;
    /**
     * Counts update calls for the repeating sound during action 20 in updateUse. At 0 it starts
     * the sound.
     */
    public long soundTimer;
    
    /**
     * The three candidate arrays are sized 12, which is the same limit addCandidate checks before
     * writing.
     */
    public GameScene3() {
        this.candidateWeights = new int[12];
        this.candidateAnimations = new int[12];
        this.candidateActions = new int[12];
        this.forceIdle = false;
        this.idleAnimations = new int[] { 15, 49, 95, 98 };
        this.idleAnimations2 = new int[] { 17, 48, 100 };
        this.idleAnimations32 = new int[] { 50, 51, 97 };
        this.receiveAnimations = new int[] { 117, 118, 119, 120, 121 };
        this.offerAnimations = new int[] { 53, 54, 55, 56, 57, 58 };
        this.soundTimer = 0L;
    }
    
    /**
     * Resets the creature to its home spot and clock before update() runs. onStart is called last,
     * so a subclass sees every field already set.
     */
    public final void start() {
        this.initOrder();
        this.initModel();
        this.homeX = 128;
        this.homeY = 80;
        this.rateA = 110;
        this.rateB = 125;
        this.rateC = 100;
        this.rateD = 50;
        this.rateE = 75;
        this.decayPeriod = 960;
        // The shift must come before the division. 110 / 480 would truncate to 0, while (110 <<
        // 16) / 480 = 7208960 / 480 = 15018 keeps the rate as a 16.16 fixed-point amount per half
        // decayPeriod.
        this.rateA <<= 16;
        this.rateB <<= 16;
        this.rateC <<= 16;
        this.rateD <<= 16;
        this.rateE <<= 16;
        this.rateA /= this.decayPeriod / 2;
        this.rateB /= this.decayPeriod / 2;
        this.rateC /= this.decayPeriod / 2;
        this.rateD /= this.decayPeriod / 2;
        this.rateE /= this.decayPeriod / 2;
        // Positions keep 8 fractional bits, so home (128, 80) is stored as (32768, 20480), and
        // every reader shifts right by 8.
        this.posX = this.homeX << 8;
        this.posY = this.homeY << 8;
        this.heading = 0;
        // lastDecayTime takes gameTime before updateClock(true) refreshes it, while lastTime and
        // nextDecayTime (30000 later) use the refreshed value.
        this.lastDecayTime = DogGame.gameTime;
        // -1 means no object is held. Many methods index EntityManager.objects only after checking
        // slotIndex != -1.
        this.slotIndex = -1;
        DogGame.updateClock(true);
        DogGame.lastTime = DogGame.gameTime;
        this.nextDecayTime = DogGame.gameTime + 30000L;
        this.started = true;
        this.newspaperOut = true;
        this.onStart();
    }
    
    /**
     * Each begin* method records its state through setState, and here that state picks the
     * per-frame handler. The handlers usually return early, and any state value without a case of
     * its own ends in default, which restarts the choice with outcome 0.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                this.updatePause();
                return;
            }
            case 1: {
                this.updateWalk();
                return;
            }
            case 2: {
                this.updateHandOver();
                return;
            }
            case 3: {
                this.updateIdle();
                return;
            }
            case 5: {
                this.updateUse();
                return;
            }
            case 6: {
                this.updateDrop();
                return;
            }
            case 7: {
                this.updateRest();
                return;
            }
            case 8: {
                this.updateFetch();
                return;
            }
            case 9: {
                this.updateCircling();
                return;
            }
            case 10: {
                this.updateGrab();
                return;
            }
            case 11: {
                this.updateReaction();
                return;
            }
            case 99: {
                // State 99 loops random animations: when the current one ends, or when forceIdle
                // is set, roll 0 of randomInt(4) gives animation 17 and rolls 1 to 3 give 21, 25
                // and 22. The state itself stays 99.
                if (this.updateAnimation() == 1 || this.forceIdle) {
                    switch (MathUtil.randomInt(4)) {
                        case 1: {
                            this.playAnimation(21);
                            break;
                        }
                        case 2: {
                            this.playAnimation(25);
                            break;
                        }
                        case 3: {
                            this.playAnimation(22);
                            break;
                        }
                        default: {
                            this.playAnimation(17);
                            break;
                        }
                    }
                    this.forceIdle = false;
                    return;
                }
                break;
            }
            // State 101 only advances its animation and never changes state by itself.
            // beginHandOver lands here when no matching entry exists.
            case 101: {
                this.updateAnimation();
                return;
            }
            case 102: {
                if (this.updateAnimation() == 1) {
                    this.chooseNext(1);
                }
            }
            // Any state with no case of its own starts a new choice with outcome 0 on every
            // update.
            default: {
                this.chooseNext(0);
                break;
            }
            // State 103 keeps turning toward targetHeading. On animation end it hands control to
            // world.showOutcome(), and chooseNext refuses to begin new actions while in this
            // state.
            case 103: {
                this.heading = turnToward(this.targetHeading, this.heading);
                if (this.updateAnimation() == 1) {
                    DogGame.world.showOutcome();
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Resolves an outcome code into the next action. Code 1 means the last action ended and a
     * fresh pick is needed, code 90 prefers the running move's next step, and other codes pass
     * through unchanged. For example, updateFetch calls chooseNext(4) with no flags set: 4 matches
     * no branch, so beginAction(4) starts a pause.
     */
    public final void chooseNext(int outcome) {
        // A requested level outranks everything else and is consumed here once. Its 0x700 bits
        // equal to 512 map to move 18, and any other value maps to move 17.
        if ((this.requestFlags & 0x400) != 0) {
            if ((this.pendingLevel & 0x700) == 512) {
                outcome = this.startMove(18);
            }
            else {
                outcome = this.startMove(17);
            }
            this.requestFlags &= ~0x400;
        }
        else if (this.resumeInterrupted()) {
            this.queuedAction = 11;
            this.queuedNext = 3;
            outcome = 4;
        }
        else if (outcome == 1) {
            switch (this.action) {
                case 4:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 37:
                case 42: {
                    // A walk just ended. Queued or random walks take priority, but when the next
                    // step would be an idle kind (2, 3, 32, 90) the running move's next step
                    // replaces it.
                    boolean idleNext = false;
                    if (this.queuedNext != 0) {
                        outcome = this.queuedAction;
                    }
                    else {
                        outcome = randomWalkAction();
                    }
                    switch (outcome) {
                        case 2:
                        case 3:
                        case 32:
                        case 90: {
                            idleNext = true;
                            break;
                        }
                    }
                    if (idleNext && this.hasMove()) {
                        outcome = this.runMoveStep();
                    }
                    break;
                }
                // Any non-walk action ended. A running move's step wins. Otherwise the subclass
                // chooses, and a result of 1 from chooseAction means nothing was picked, so
                // chooseAlternative is asked instead.
                default: {
                    if (this.hasMove()) {
                        outcome = this.runMoveStep();
                        break;
                    }
                    outcome = this.chooseAction();
                    if (outcome == 1) {
                        outcome = this.chooseAlternative();
                    }
                    break;
                }
            }
        }
        else if (outcome == 90) {
            if (this.hasMove()) {
                outcome = this.runMoveStep();
            }
            else {
                outcome = 1;
            }
        }
        // While the world is running, only outcome 11 reaches beginAction. Every other outcome is
        // dropped and the current state continues.
        if (DogGame.world.isRunning() && outcome != 11) {
            return;
        }
        if (this.state != 103) {
            this.beginAction(outcome);
        }
    }
    
    /**
     * Maps an outcome code to the begin* method that sets animation, action, nextAction and state.
     * Codes without a case, such as 0 and 1, start nothing and leave the current state in place.
     */
    public final void beginAction(final int outcome) {
        switch (outcome) {
            case 2:
            case 3:
            case 32: {
                this.beginIdle(outcome, 1, this.idleAnimation);
                return;
            }
            case 4:
            case 6: {
                this.beginPause(outcome);
                return;
            }
            case 8: {
                this.beginRest(outcome);
                return;
            }
            // For walks, a non-zero queuedNext means the dest* fields were already filled by
            // resumeInterrupted, updateFetch or similar. queuedNext is used once as the walk's
            // follow-up action and then cleared. Otherwise a random waypoint in the current room
            // is chosen with idle 3 as the follow-up.
            case 10:
            case 11:
            case 12:
            case 13:
            case 37:
            case 42: {
                int finalAnim;
                if (this.queuedNext != 0) {
                    finalAnim = this.queuedNext;
                    this.queuedNext = 0;
                }
                else {
                    this.pickDestination(0);
                    finalAnim = 3;
                    this.destRoom = this.scene;
                }
                this.beginWalk(this.destX, this.destY, this.destRoom, this.destHeading, outcome, finalAnim);
                // Reset after every walk so that a heading set for one walk, such as 7 from
                // updateFetch, does not carry over to the next random walk.
                this.destHeading = -1;
                return;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 38: {
                // Uses 16 to 19 and 38 continue with action 1 (a fresh pick), while the group
                // below continues with 4 (a pause).
                this.beginUse(outcome, 1);
                return;
            }
            case 20:
            case 24:
            case 34:
            case 36:
            case 39: {
                this.beginUse(outcome, 4);
                return;
            }
            case 21:
            case 22: {
                this.beginToilet(outcome, 4);
                return;
            }
            case 23: {
                this.beginFetch(outcome, 4);
                break;
            }
            case 31: {
                this.beginCircling(3);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws random waypoints until one is not within 32 pixels of the current position and has
     * destY >= minY. Room 0 draws only from the first 7 waypoints and every other room from the
     * first 10.
     */
    public final void pickDestination(final int minY) {
        boolean flag = true;
        int worldId;
        if (this.scene != 0) {
            worldId = 10;
        }
        else {
            worldId = 7;
        }
        while (flag) {
            final int pt = MathUtil.randomInt(worldId);
            this.destX = waypoints[pt][0];
            this.destY = waypoints[pt][1];
            if (!this.isNear(this.destX, this.destY, 32)) {
                flag = false;
            }
            if (this.destY < minY) {
                flag = true;
            }
        }
    }
    
    /**
     * Records the shown room and time as a return point and sets 0x200. Nothing is recorded while
     * 0x40 is set, which stays until resumeInterrupted times out or action 13's movement clears it
     * in updateWalk.
     */
    public final void markReturn() {
        if ((this.requestFlags & 0x40) == 0) {
            this.returnRoom = this.shownScene;
            this.returnTime = DogGame.gameTime;
            this.requestFlags |= 0x200;
        }
    }
    
    public final boolean hasRequest() {
        return (this.requestFlags & 0x700) != 0;
    }
    
    /**
     * Turns a pending 0x300 request into a walk target, but only while the current action is one
     * of the listed interruptible ones. For example, returnTime 10000 and gameTime 35000 give 25
     * seconds, so the creature heads home in returnRoom. At gameTime 45000 the result is 35 and
     * the request is dropped. Integer division means 30999 ms still counts as 30.
     */
    public final boolean resumeInterrupted() {
        if ((this.requestFlags & 0x300) != 0) {
            switch (this.action) {
                case 2:
                case 3:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 24:
                case 31:
                case 32:
                case 34:
                case 35:
                case 36:
                case 38:
                case 40:
                case 41: {
                    // The check also requires a timeout >= 0, so a gameTime earlier than
                    // returnTime drops the request instead of honouring it.
                    final long timeout = (DogGame.gameTime - this.returnTime) / 1000L;
                    if (timeout >= 0L && timeout <= 30L) {
                        if ((this.requestFlags & 0x200) != 0) {
                            this.destRoom = this.returnRoom;
                            this.requestFlags |= 0x40;
                        }
                        else {
                            this.destRoom = this.scene;
                        }
                        this.requestFlags &= ~0x300;
                        this.destX = this.homeX;
                        this.destY = this.homeY;
                        return true;
                    }
                    // Too late (or gameTime earlier than returnTime): 0x300 and the used-return
                    // bit 0x40 are cleared together, so markReturn can record again.
                    this.requestFlags &= ~0x340;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns an outcome code for the idle creature. The checks run in a fixed order: a wanted
     * rest (8), the periodic bonus move, a pause (4) after too long since lastActionTime, and then
     * the idle cycle kept in idleRepeats. A return of 1 means no new choice was made this time.
     */
    public final int chooseIdle() {
        if (this.wantsRest) {
            this.wantsRest = false;
            this.idleAnimation = 15;
            return 8;
        }
        final long timeout = (DogGame.gameTime - this.lastActionTime) / 1000L;
        // The limit is redrawn on each call as 10 to 19 seconds. With lastActionTime 25 seconds
        // ago, a pause is always returned. At 5 seconds ago it never is.
        final int limit = 10 + MathUtil.randomInt(10);
        // The bonus request fires at most once every 60000 currentTime() units and also restarts
        // the idle cycle.
        if (this.nextBonusTime < GameScene.currentTime()) {
            this.idleRepeats = 0;
            this.nextBonusTime = GameScene.currentTime() + 60000L;
            return this.startMove(23);
        }
        if (timeout > limit) {
            return 4;
        }
        // A new cycle: pick one animation from the pool for the current action and set how many
        // more to play (1 to 3, or 1 to 2 for the default pool). Then return that idle kind so
        // beginIdle plays it.
        if (this.idleRepeats < 0) {
            switch (this.action) {
                case 2: {
                    this.idleAnimation = this.idleAnimations2[MathUtil.randomInt(this.idleAnimations2.length)];
                    this.idleRepeats = 1 + MathUtil.randomInt(3);
                    return 2;
                }
                case 32: {
                    this.idleAnimation = this.idleAnimations32[MathUtil.randomInt(this.idleAnimations32.length)];
                    this.idleRepeats = 1 + MathUtil.randomInt(3);
                    return 32;
                }
                default: {
                    this.idleAnimation = this.idleAnimations[MathUtil.randomInt(this.idleAnimations.length)];
                    this.idleRepeats = 1 + MathUtil.randomInt(2);
                    return 3;
                }
            }
        }
        // Extra animations play directly without changing state or action, and each one uses up
        // one repeat.
        if (this.idleRepeats > 0) {
            switch (this.action) {
                case 2: {
                    this.playAnimation(this.idleAnimations2[MathUtil.randomInt(this.idleAnimations2.length)]);
                    break;
                }
                case 32: {
                    this.playAnimation(this.idleAnimations32[MathUtil.randomInt(this.idleAnimations32.length)]);
                    break;
                }
                default: {
                    this.playAnimation(this.idleAnimations[MathUtil.randomInt(this.idleAnimations.length)]);
                    break;
                }
            }
            --this.idleRepeats;
        }
        else {
            // Repeats used up: set -1 so that the next call starts a fresh cycle, and choose among
            // weighted candidates. For example, with preference 144, (144, 40) keeps 40, (224, 40)
            // becomes 40*176/256 = 27, and (32, 40) becomes 22.
            this.idleRepeats = -1;
            this.clearCandidates();
            switch (this.action) {
                case 32: {
                    this.addCandidate(224, 60, 27, 32);
                    this.addCandidate(80, 40, 25, 2);
                    this.addCandidate(144, 40, 24, 2);
                    this.addCandidate(160, 40, 26, 2);
                    this.addCandidate(224, 40, 22, 3);
                    this.addCandidate(144, 40, 43, 3);
                    this.addCandidate(160, 40, 42, 3);
                    this.addCandidate(144, 40, 160, 32);
                    this.addCandidate(144, 40, 175, 32);
                    this.addCandidate(144, 40, 176, 32);
                    break;
                }
                default: {
                    // The candidate with action 31 (circling) is offered only when lastSceneGroup
                    // is 1.
                    if (this.lastSceneGroup == 1) {
                        this.addCandidate(160, 100, 105, 31);
                    }
                    this.addCandidate(112, 40, 2, 32);
                    this.addCandidate(32, 40, 52, 3);
                    this.addCandidate(96, 40, 25, 2);
                    this.addCandidate(144, 40, 24, 2);
                    this.addCandidate(160, 40, 26, 2);
                    this.addCandidate(224, 40, 22, 3);
                    this.addCandidate(144, 40, 43, 3);
                    this.addCandidate(160, 40, 42, 3);
                    break;
                }
            }
            // -1 means every candidate was dropped for a weight of zero or less, and control falls
            // through to return 1.
            if (this.pickCandidate() != -1) {
                this.idleAnimation = this.chosenAnimation;
                return this.chosenAction;
            }
        }
        return 1;
    }
    
    public final void playReceiveAnimation() {
        // bowlFood 13 always uses animation 59 and never draws from the pool.
        if (this.bowlFood == 13) {
            this.playAnimation(59);
            return;
        }
        this.playAnimation(this.receiveAnimations[MathUtil.randomInt(this.receiveAnimations.length)]);
    }
    
    public final void playOfferAnimation() {
        this.playAnimation(this.offerAnimations[MathUtil.randomInt(this.offerAnimations.length)]);
    }
    
    /**
     * After the receive or offer animation, applies the bowl's effect and then walks 32 pixels as
     * action 37, which beginWalk runs at a negative speed. Returns true only on the update where
     * the animation ended.
     */
    public final boolean updateHandOver() {
        if (this.updateAnimation() == 1) {
            // Room 5 steps 32 pixels left, and other rooms 32 pixels right. Both continue with
            // outcome 90, which prefers the running move's next step.
            if (this.scene == 5) {
                this.destX = (this.posX >> 8) - 32;
                this.destY = this.posY >> 8;
                this.beginWalk(this.destX, this.destY, this.scene, -1, 37, 90);
                this.giveItem(-1);
            }
            else {
                int bowl = -1;
                // Action 14 (food, entry kind 27 in beginHandOver) looks for the kind-27 object.
                // bowlFood values -15, -16 and -17 change speed fields and play sound 5. Any other
                // value goes to the subclass through useItem.
                if (this.action == 14) {
                    bowl = EntityManager.findSlot(27, 0);
                    if (this.bowlFood == -15) {
                        this.speedLevel = 6;
                        GameBase.controller.play(5, 1);
                    }
                    else if (this.bowlFood == -16) {
                        this.speedFactor = 49152;
                        GameBase.controller.play(5, 1);
                    }
                    else if (this.bowlFood == -17) {
                        this.speedFactor = 81920;
                        GameBase.controller.play(5, 1);
                    }
                    else {
                        this.useItem(this.bowlFood);
                    }
                }
                // Action 15 (drink, entry kind 28 or 40) passes bowlDrink to the subclass and
                // looks for the kind-28 object.
                if (this.action == 15) {
                    bowl = EntityManager.findSlot(28, 0);
                    this.giveItem(this.bowlDrink);
                }
                // The found bowl object is deactivated. If findSlot returned -1, nothing is
                // removed.
                if (bowl != -1) {
                    EntityManager.deactivate(0, bowl);
                }
                this.destX = (this.posX >> 8) + 32;
                this.destY = this.posY >> 8;
                this.beginWalk(this.destX, this.destY, this.scene, -1, 37, 90);
            }
            return true;
        }
        return false;
    }
    
    /**
     * The turn runs on every update. A pending request ends idling at once with outcome 1.
     * Otherwise the idle ends when its animation does, with nextAction as the outcome.
     */
    public final boolean updateIdle() {
        this.heading = turnToward(this.targetHeading, this.heading);
        if (this.hasRequest()) {
            this.chooseNext(1);
            return true;
        }
        int outcome;
        if ((outcome = this.updateAnimation()) == 1) {
            this.chooseNext(this.nextAction);
            return true;
        }
        // An updateAnimation result of 2 with no running move lets the subclass interrupt. When
        // chooseAction gives nothing (<= 1) but chooseItemAction finds something, move 24 starts
        // instead. Only a choice other than 1 ends the idle.
        if (outcome == 2 && !this.hasMove()) {
            int choice;
            if ((choice = this.chooseAction()) <= 1 && this.chooseItemAction() != -1) {
                choice = this.startMove(24);
            }
            if (choice != 1) {
                this.chooseNext(choice);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each animation gets one third of the rolls. The only difference from playHappyAnimation is
     * the third choice, 42 instead of 22.
     */
    public final void playExcitedAnimation() {
        final int roll;
        if ((roll = MathUtil.randomInt(3)) == 0) {
            this.playAnimation(104);
            return;
        }
        if (roll == 1) {
            this.playAnimation(25);
            return;
        }
        this.playAnimation(42);
    }
    
    public final void playHappyAnimation() {
        final int roll;
        if ((roll = MathUtil.randomInt(3)) == 0) {
            this.playAnimation(104);
            return;
        }
        if (roll == 1) {
            this.playAnimation(25);
            return;
        }
        this.playAnimation(22);
    }
    
    /**
     * Starts a use of the held object, records action and nextAction, enters state 5 and returns
     * the action actually started. Action 39 becomes 40 or 41 depending on ItemGrid.isActive(5,
     * 41).
     */
    public final int beginUse(int useAction, int next) {
        // useStart is stamped only when it is still 0, so repeated use cycles on the same object
        // measure elapsed time from the first one. updateUse relies on this for its 20-second
        // limit.
        if (this.slotIndex != -1 && EntityManager.objects[this.slotGroup][this.slotIndex].useStart == 0L) {
            EntityManager.objects[this.slotGroup][this.slotIndex].useStart = DogGame.gameTime;
        }
        switch (useAction) {
            case 16: {
                EntityManager.stopEntity(this.slotIndex, this.slotGroup);
                this.playAnimation(30);
                break;
            }
            case 17: {
                this.playAnimation(21);
                break;
            }
            case 18: {
                this.playAnimation(2);
                break;
            }
            case 19: {
                this.playAnimation(22);
                // Uses 19 and 38 queue themselves and continue with a walk (12). beginAction(12)
                // then walks with queuedNext as its follow-up, so the walk leads straight back
                // into the same use.
                this.queuedNext = 19;
                next = 12;
                break;
            }
            case 20: {
                this.placeAtObject(this.slotIndex, this.slotGroup);
                this.playAnimation(2);
                break;
            }
            case 24: {
                this.placeAtObject(this.slotIndex, this.slotGroup);
                this.playAnimation(38);
                break;
            }
            case 34: {
                this.placeAtObject(this.slotIndex, this.slotGroup);
                this.playAnimation(39);
                break;
            }
            case 36: {
                this.targetHeading = 85;
                this.playAnimation(116);
                break;
            }
            case 38: {
                this.playAnimation(22);
                this.queuedNext = 38;
                next = 12;
                break;
            }
            case 39: {
                if (ItemGrid.isActive(5, 41)) {
                    this.playAnimation(163);
                    useAction = 40;
                    break;
                }
                this.playAnimation(162);
                useAction = 41;
                break;
            }
            default: {
                break;
            }
        }
        this.setAction(useAction, next);
        this.setState(5);
        return useAction;
    }
    
    /**
     * A pending request ends the use, tells the subclass through finishUse, and repicks. The first
     * switch runs per-frame effects for the current action, and the second decides what happens
     * once the animation has ended.
     */
    public final boolean updateUse() {
        if (this.hasRequest()) {
            this.finishUse(this.slotIndex, this.slotGroup);
            this.chooseNext(1);
            return true;
        }
        final int finished = this.updateAnimation() == 1 ? 1 : 0;
        switch (this.action) {
            case 20: {
                if (this.slotIndex != -1 && this.inShownScene && (EntityManager.objects[this.slotGroup][this.slotIndex].kind == 4 || EntityManager.objects[this.slotGroup][this.slotIndex].kind == 0 && GameScene.messHintShown)) {
                    // A 31-update sound loop: at 0 sound 8 starts and the timer is set to 30. It
                    // counts down on each later update, and at 1 the sound stops before the timer
                    // reaches 0 and starts again. It only runs in the shown room for object kind
                    // 4, or kind 0 once messHintShown is set.
                    if (this.soundTimer == 0L) {
                        GameBase.controller.play(8, 1);
                        this.soundTimer = 30L;
                        break;
                    }
                    if (this.soundTimer == 1L) {
                        GameBase.controller.stop(8);
                    }
                    this.soundTimer -= 1L;
                }
                break;
            }
            // No break: action 24 marks the object with flag 0x10 and then also turns toward
            // targetHeading like action 36.
            case 24: {
                if (this.slotIndex != -1) {
                    EntityManager.objects[this.slotGroup][this.slotIndex].flags |= 0x10;
                }
            }
            case 36: {
                this.heading = turnToward(this.targetHeading, this.heading);
                break;
            }
            // Carries the object: flag 4 is cleared, 8 is set, and the object is placed at vertex
            // 13. wobble takes 16 values (0 to 15) from gameTime >> 6 and offsets kind 20
            // diagonally and other kinds to the left. Kinds 22 to 24 are instead centred on screen
            // with flag 0x20 toggled every 500 time units.
            case 34: {
                if (this.slotIndex != -1) {
                    EntityManager.objects[this.slotGroup][this.slotIndex].flags &= ~4;
                    EntityManager.objects[this.slotGroup][this.slotIndex].flags |= 8;
                    this.placeObjectAtVertex(13, this.slotGroup, this.slotIndex);
                    final int wobble = (int) (DogGame.gameTime >> 6) & 0xf;
                    switch (EntityManager.objects[this.slotGroup][this.slotIndex].kind) {
                        case 20: {
                            EntityManager.objects[this.slotGroup][this.slotIndex].drawX += wobble >> 1;
                            EntityManager.objects[this.slotGroup][this.slotIndex].drawY += wobble;
                            break;
                        }
                        case 22:
                        case 23:
                        case 24: {
                            EntityManager.objects[this.slotGroup][this.slotIndex].drawX = (short) (DogGame.screenWidth >> 1);
                            EntityManager.objects[this.slotGroup][this.slotIndex].drawY = (short) (DogGame.screenHeight >> 1);
                            if (DogGame.gameTime - this.blinkTime > 500L) {
                                if ((EntityManager.objects[this.slotGroup][this.slotIndex].flags & 0x20) != 0) {
                                    EntityManager.objects[this.slotGroup][this.slotIndex].flags &= ~0x20;
                                }
                                else {
                                    EntityManager.objects[this.slotGroup][this.slotIndex].flags |= 0x20;
                                }
                                this.blinkTime = DogGame.gameTime;
                            }
                            break;
                        }
                        default: {
                            EntityManager.objects[this.slotGroup][this.slotIndex].drawX += 15 - wobble;
                            break;
                        }
                    }
                }
                break;
            }
            // Actions 40 and 41 return here and never reach the shared finish code below. Both end
            // with onEvent(65, true) and a pause (4), and 41 also applies pending gifts and starts
            // a 60000 cooldown.
            case 40: {
                if (this.screen == 7) {
                    ItemGrid.putAway(this.slotIndex, this.slotGroup);
                }
                if (finished != 0) {
                    this.chooseNext(4);
                    this.onEvent(65, true);
                    return true;
                }
                return false;
            }
            case 41: {
                if (finished != 0) {
                    this.applyPendingItems();
                    this.cooldownEnd = DogGame.gameTime + 60000L;
                    this.onEvent(65, true);
                    this.chooseNext(4);
                    return true;
                }
                return false;
            }
            default: {
                break;
            }
        }
        // With an object held, nothing happens until the animation ends. Without one (slotIndex
        // -1), this guard is skipped and elapsed is treated as 100 seconds, so every time-limited
        // case below finishes at once.
        if (finished == 0 && this.slotIndex != -1) {
            return false;
        }
        long elapsed;
        if (this.slotIndex != -1) {
            elapsed = (DogGame.gameTime - EntityManager.objects[this.slotGroup][this.slotIndex].useStart) / 1000L;
        }
        else {
            elapsed = 100L;
        }
        switch (this.action) {
            // Within 20 seconds of useStart the object is set moving along the heading, and a walk
            // (12) after it is started with 16 queued. For example, useStart 5000 and gameTime
            // 24000 give 19, so the use continues, while 27000 gives 22 and the use ends with
            // outcome 2.
            case 16:
            case 17:
            case 18:
            case 38: {
                if (elapsed >= 0L && elapsed <= 20L) {
                    EntityManager.startMotion(this.slotIndex, this.slotGroup, this.heading);
                    this.queuedNext = 16;
                    this.chooseNext(12);
                    return true;
                }
                this.finishUse(this.slotIndex, this.slotGroup);
                this.chooseNext(2);
                return true;
            }
            case 19: {
                if (elapsed >= 0L && elapsed <= 20L) {
                    EntityManager.startMotion(this.slotIndex, this.slotGroup, this.heading);
                    this.queuedNext = 19;
                    this.chooseNext(12);
                    return true;
                }
                this.finishUse(this.slotIndex, this.slotGroup);
                this.chooseNext(2);
                return true;
            }
            case 20: {
                if (elapsed >= 0L && elapsed <= 20L) {
                    // Animation 31 has a 50% chance of an excited break between its loops.
                    // pendingAnimation 31 records where to resume.
                    if (this.currentAnimation == 31 && MathUtil.randomInt(10) < 5) {
                        this.playExcitedAnimation();
                        this.pendingAnimation = 31;
                    }
                    else {
                        this.playAnimation(31);
                    }
                    return false;
                }
                this.finishUse(this.slotIndex, this.slotGroup);
                ItemGrid.putAway(this.slotIndex, this.slotGroup);
                this.chooseNext(4);
                return true;
            }
            case 24: {
                if (elapsed >= 0L && elapsed <= 20L) {
                    this.playAnimation(38);
                    return false;
                }
                this.finishUse(this.slotIndex, this.slotGroup);
                if (this.slotIndex != -1) {
                    EntityManager.objects[this.slotGroup][this.slotIndex].flags &= ~0x10;
                }
                this.chooseNext(4);
                return true;
            }
            case 34: {
                if (elapsed >= 0L && elapsed <= 20L || this.slotIndex == -1) {
                    if (this.slotIndex != -1) {
                        this.playAnimation(39);
                        return false;
                    }
                    break;
                }
                // The typeId is read before putAway in case the slot changes. The item-specific
                // animations play after chooseNext(4) has started the pause's animation 0, so each
                // one replaces it while state 0 stays.
                final byte item = EntityManager.objects[this.slotGroup][this.slotIndex].typeId;
                this.onItemUsed(item, false);
                EntityManager.objects[this.slotGroup][this.slotIndex].flags &= ~8;
                EntityManager.objects[this.slotGroup][this.slotIndex].flags |= 4;
                ItemGrid.putAway(this.slotIndex, this.slotGroup);
                this.chooseNext(4);
                if (item == 46) {
                    this.playAnimation(24);
                }
                if (item == 30) {
                    this.playAnimation(102);
                }
                if (item == 67) {
                    this.playAnimation(29);
                    this.rewardPending = true;
                }
                if (item == 68) {
                    this.playAnimation(28);
                    this.rewardPending = true;
                }
                if (item == 69) {
                    this.playAnimation(22);
                    this.rewardPending = true;
                }
                return true;
            }
            case 36: {
                if (elapsed >= 0L && elapsed <= 20L) {
                    // Action 36 loops animation 116, with a 1-in-10 chance of 171 instead.
                    switch (MathUtil.randomInt(10)) {
                        case 4: {
                            this.playAnimation(171);
                            break;
                        }
                        default: {
                            this.playAnimation(116);
                            break;
                        }
                    }
                    return false;
                }
                this.finishUse(this.slotIndex, this.slotGroup);
                this.chooseNext(4);
                return true;
            }
            default: {
                break;
            }
        }
        this.chooseNext(this.nextAction);
        return true;
    }
    
    /**
     * Reports the end of a use to the subclass through onEvent. With no object held (index -1),
     * the group number itself is passed as the event id.
     */
    public final void finishUse(final int index, final int group) {
        int item;
        if (index != -1) {
            item = EntityManager.objects[group][index].typeId;
        }
        else {
            item = group;
        }
        this.onEvent(item, false);
    }
    
    public final boolean updateCircling() {
        if (this.hasRequest()) {
            this.chooseNext(1);
            return true;
        }
        // circleAngle counts 256 steps per turn (masked with 0xff) and advances 92 steps per
        // second of gameTime. A 50 ms frame adds 92*50/1000 = 4. Frames of 10 ms or less add
        // nothing because of integer truncation.
        this.circleAngle = (int) (this.circleAngle + 92L * (DogGame.gameTime - DogGame.lastTime) / 1000L);
        this.circleAngle &= 0xff;
        // The target is (128, 128) plus offsets of 40 * sin and 40 * cos, each shifted right by
        // 16.
        this.moveToward(128 + (40 * MathUtil.sin(this.circleAngle) >> 16), 128 + (40 * MathUtil.cos(this.circleAngle) >> 16));
        this.updateMovement(false);
        // Circling ends only when the animation ends and more than 20 currentTime() units have
        // passed since circlingStart. Otherwise the animation keeps looping.
        if (this.updateAnimation() == 1 && GameScene.currentTime() - this.circlingStart > 20L) {
            this.onEvent(62, false);
            this.chooseNext(2);
            return true;
        }
        return false;
    }
    
    public final boolean updateDrop() {
        // When the drop animation ends, handleDrop applies the effect for the current action (21
        // or 22), then animation 16 plays and idle 2 follows.
        if (this.updateAnimation() == 1) {
            this.handleDrop(this.action);
            this.playAnimation(16);
            this.chooseNext(2);
            return true;
        }
        return false;
    }
    
    public final boolean isOverNewspaper() {
        if (this.newspaperOut) {
            // Positions are shifted right by 8 to whole pixels before the distance test. With
            // newspaperOut false the result is always false.
            final int x = this.posX >> 8;
            final int y = this.posY >> 8;
            final int dx = x - 140;
            final int dy = y - 210;
            final int distSq = dx * dx + dy * dy;
            // Within 16 pixels of (140, 210), since 16 squared is 256. The same point is the drop
            // target in handleDrop and the carry goal in updateGrab.
            if (distSq <= 256) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gives a gift only when the creature is in the shown room and either a 1-in-8 roll succeeds
     * or a give flag is set. Specific flags override the random pick in the order gift 2, gift 1,
     * gift 54, gift 58.
     */
    public final void applyPendingItems() {
        if (this.inShownScene && (MathUtil.randomInt(8) == 0 || this.giveAnyGift || this.giveGift2 || this.giveGift1 || this.giveGift54 || this.giveGift58)) {
            final char[][] body = new char[2][];
            body[0] = DogGame.dogName;
            final int[] items = { 2, 1, 54, 58 };
            int itemId = items[MathUtil.randomInt(items.length)];
            if (this.giveGift2) {
                itemId = items[0];
            }
            else if (this.giveGift1) {
                itemId = items[1];
            }
            else if (this.giveGift54) {
                itemId = items[2];
            }
            else if (this.giveGift58) {
                itemId = items[3];
            }
            // Items 1, 2 and 54 are added to grid row 2 only if that row does not already hold
            // them and no slot already uses them. Otherwise itemId becomes -1 and no message is
            // shown. Item 58 always adds 50 to timeLimit.
            switch (itemId) {
                case 1: {
                    if (ItemGrid.findItem(2, itemId) == -1 && EntityManager.findSlot(itemId, 2) == -1) {
                        ItemGrid.addCell(2, 515, 7, 1, 20);
                        body[1] = DogGame.textFor(190);
                        break;
                    }
                    itemId = -1;
                    break;
                }
                case 2: {
                    if (ItemGrid.findItem(2, itemId) == -1 && EntityManager.findSlot(itemId, 2) == -1) {
                        ItemGrid.addCell(2, 515, 7, 2, 8);
                        body[1] = DogGame.textFor(189);
                        break;
                    }
                    itemId = -1;
                    break;
                }
                case 54: {
                    if (ItemGrid.findItem(2, itemId) == -1 && EntityManager.findSlot(itemId, 2) == -1) {
                        ItemGrid.addCell(2, 515, 7, 54, 25);
                        body[1] = DogGame.textFor(183);
                        break;
                    }
                    itemId = -1;
                    break;
                }
                case 58: {
                    DogGame.timeLimit += 50;
                    body[1] = DogGame.textFor(184);
                    break;
                }
                default: {
                    break;
                }
            }
            if (itemId != -1) {
                GameScene.enqueueMessage(182, body, "/pi.png");
                GameBase.controller.play(5, 1);
            }
            this.giveGift58 = false;
            this.giveGift54 = false;
            this.giveGift1 = false;
            this.giveGift2 = false;
        }
    }
    
    /**
     * Counts drops that land on target, up to 5. Each hit shows popup 36 + streak (36 to 40), and
     * the fifth hit also queues message 136. A miss resets the streak to 0. Once the streak
     * reaches 5, nothing changes any more, not even on a miss.
     */
    public final void countDrop(final boolean onTarget) {
        if (this.streak >= 5) {
            return;
        }
        if (onTarget) {
            DogGame.world.showPopup(36 + this.streak);
            ++this.streak;
            if (this.streak == 5) {
                final char[][] text = new char[1][];
                text[0] = DogGame.dogName;
                GameScene.enqueueMessage(136, text, "/li.png");
            }
            GameBase.controller.play(5, 1);
            return;
        }
        this.streak = 0;
        GameBase.controller.play(4, 1);
    }
    
    /**
     * Only action 21 with droppingsDue spawns something. Action 22 just clears weeDue and its
     * alarm time, and other actions do nothing.
     */
    public final void handleDrop(final int toiletAction) {
        switch (toiletAction) {
            case 21: {
                if (this.droppingsDue) {
                    final int rad = 36;
                    this.droppingsDue = false;
                    this.firstAlarmTime = 0L;
                    int dropX;
                    int dropY;
                    if (this.isOverNewspaper()) {
                        dropX = 140;
                        dropY = 210;
                        this.countDrop(true);
                    }
                    else {
                        // Off the newspaper, the drop lands 36 pixels from the creature along its
                        // heading and is clamped to x 80..192 and y 64..200. For example, a target
                        // of (60, 230) becomes (80, 200).
                        int targetX = this.posX >> 8;
                        int targetY = this.posY >> 8;
                        targetX -= rad * MathUtil.sin(this.heading) >> 16;
                        targetY += rad * MathUtil.cos(this.heading) >> 16;
                        dropX = MathUtil.clamp(targetX, 80, 192);
                        dropY = MathUtil.clamp(targetY, 64, 200);
                        this.countDrop(false);
                    }
                    EntityManager.spawnEntry(this.scene, 49, dropX, 0, dropY, 7, DogGame.gameTime);
                    // The next room entered fines droppings left outside (GameScene.queueEventMessages).
                    DogGame.world.messLeft = true;
                    // The hint message 129 is queued at most once, and only in scene group 1.
                    if (this.sceneGroup == 1 && !GameScene.messHintShown) {
                        GameScene.enqueueMessage(129, null, "/pi.png");
                        GameScene.messHintShown = true;
                        return;
                    }
                }
                break;
            }
            case 22: {
                this.weeDue = false;
                this.secondAlarmTime = 0L;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts one of the reactions 28 to 30 in state 11, with idle 2 as the follow-up action.
     * Reactions 28 and 29 both open with animation 23, and 30 opens with 28.
     */
    public final void beginReaction(final int reaction) {
        // Rest state draws vertices 5 and 6 in their second colour (see updateRest), so leaving it
        // for a reaction turns that off.
        if (this.state == 7) {
            this.setAltColor(5, false);
            this.setAltColor(6, false);
        }
        switch (reaction) {
            case 28: {
                this.playAnimation(23);
                break;
            }
            case 29: {
                this.playAnimation(23);
                break;
            }
            case 30: {
                this.playAnimation(28);
                break;
            }
            default: {
                break;
            }
        }
        this.setAction(reaction, 2);
        this.setState(11);
    }
    
    public final boolean updateReaction() {
        if (this.updateAnimation() == 1) {
            // The reaction completes once the hand's key is let go (actionLatched). While it is
            // held, the reaction's animations keep cycling and the state stays 11.
            if (!GameBase.actionLatched) {
                // For action 30, animation 27 or 40 first plays 151 and waits for it to end before
                // onReaction.
                if (this.action == 30) {
                    switch (this.currentAnimation) {
                        case 27:
                        case 40: {
                            this.playAnimation(151);
                            return false;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Actions 30, 29 and 28 map to reactions 2, 1 and 0.
                if (this.action == 30) {
                    this.onReaction(2);
                }
                if (this.action == 29) {
                    this.onReaction(1);
                }
                if (this.action == 28) {
                    this.onReaction(0);
                }
                this.chooseNext(2);
                return true;
            }
            // The key is still held: the reaction keeps looping. Action 28 replays 23 and 29 plays
            // 24. Action 30 steps 28 → 27 → 40 and starts nothing new after 40.
            switch (this.action) {
                case 28: {
                    this.playAnimation(23);
                    break;
                }
                case 29: {
                    this.playAnimation(24);
                    break;
                }
                case 30: {
                    switch (this.currentAnimation) {
                        case 27: {
                            this.playAnimation(40);
                            break;
                        }
                        case 28: {
                            this.playAnimation(27);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }
    
    public final boolean handleCommand(final int command) {
        boolean accepted = true;
        // Commands are accepted only at x <= 192 in the room shown. Elsewhere false is returned and
        // nothing happens. A command of -1 returns true without acting.
        if (this.posX >> 8 <= 192 && this.scene == this.shownScene) {
            if (command != -1) {
                switch (command) {
                    case 1: {
                        this.beginReaction(28);
                        break;
                    }
                    case 2: {
                        this.beginReaction(29);
                        break;
                    }
                    case 3: {
                        this.beginReaction(30);
                        break;
                    }
                    case 4: {
                        // During a grab (state 10) that is not already being let go, command 4 lets
                        // go instead and reports false.
                        if (this.state == 10 && this.action != 27) {
                            this.beginLetGo();
                            accepted = false;
                            break;
                        }
                        this.beginGrab();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            return accepted;
        }
        return false;
    }
    
    /**
     * Starts being held: the popup is hidden with -1, action 25 runs with next 26, animation 35
     * plays, alternate colours are turned off, and state 10 begins.
     */
    public final void beginGrab() {
        DogGame.world.showPopup(-1);
        this.setAction(25, 26);
        this.playAnimation(35);
        this.setAltColor(5, false);
        this.setAltColor(6, false);
        this.setState(10);
    }
    
    /**
     * Changes only the animation and action. The state stays 10, so updateGrab handles action 27's
     * end.
     */
    public final void beginLetGo() {
        this.playAnimation(37);
        this.setAction(27, 4);
    }
    
    /**
     * Returns true on the update where the animation ended.
     */
    public final boolean updateGrab() {
        // Pins scene, previous scene and scene group every update while in this state.
        this.scene = this.shownScene;
        this.previousScene = this.scene;
        this.lastSceneGroup = this.sceneGroup;
        final boolean finished = this.updateAnimation() == 1;
        if (finished) {
            switch (this.action) {
                case 25: {
                    this.playAnimation(36);
                    // After action 25's animation, 36 plays as action 26. Only action 27 ends this
                    // state, either in the droppings action (21) or in idle.
                    this.action = 26;
                    break;
                }
                case 27: {
                    if (this.droppingsDue && this.newspaperOut) {
                        this.beginToilet(21, 4);
                        break;
                    }
                    this.beginIdle(2, 1, 17);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        int goalX;
        int goalY;
        // When droppings are due and the newspaper is out in room 0, the goal is the newspaper
        // instead of home.
        if (this.droppingsDue && this.newspaperOut && this.scene == 0) {
            goalX = 140;
            goalY = 210;
        }
        else {
            goalX = this.homeX;
            goalY = this.homeY;
        }
        // Each update moves 1/16 of the remaining distance in whole pixels and snaps to the goal
        // within 16 pixels. For example, dx 100 gives a 6-pixel step. dx -100 gives -7, because
        // the arithmetic shift rounds down. Any dx from 16 to 31 gives a 1-pixel step.
        final int dx = goalX - (this.posX >> 8);
        final int dy = goalY - (this.posY >> 8);
        if (MathUtil.abs(dx) < 16) {
            this.posX = goalX << 8;
        }
        else {
            this.posX += dx >> 4 << 8;
        }
        if (MathUtil.abs(dy) < 16) {
            this.posY = goalY << 8;
        }
        else {
            this.posY += dy >> 4 << 8;
        }
        return finished;
    }
    
    public final void setAction(final int newAction, final int next) {
        this.action = newAction;
        this.nextAction = next;
    }
    
    /**
     * Starts a pause with animation 0 and next 1. When it ends, chooseNext(1) sees action 4 or 6
     * in the walk list and takes the queued walk, or a random one if none is queued.
     */
    public final int beginPause(final int pauseAction) {
        this.playAnimation(0);
        this.setAction(pauseAction, 1);
        this.setState(0);
        return pauseAction;
    }
    
    public final boolean updatePause() {
        if (this.updateAnimation() == 1) {
            this.chooseNext(this.nextAction);
            return true;
        }
        return false;
    }
    
    /**
     * 3 rolls in 10 give the faster walk 11, and the rest give walk 10.
     */
    public static int randomWalkAction() {
        final int roll;
        if ((roll = MathUtil.randomInt(10)) < 3) {
            return 11;
        }
        return 10;
    }
    
    /**
     * Starts a fetch (state 8) only if a kind-34 object in group 3 has flag 2 set. Otherwise the
     * creature goes idle with action 2 and animation 17, and the return value is 2 instead of the
     * fetch action.
     */
    public final int beginFetch(final int fetchAction, final int next) {
        final int slot;
        if ((slot = EntityManager.findSlot(34, 3)) != -1 && (EntityManager.objects[3][slot].flags & 2) != 0) {
            switch (fetchAction) {
                case 23: {
                    this.playAnimation(28);
                    break;
                }
                default: {
                    break;
                }
            }
            this.setAction(fetchAction, next);
            this.setState(8);
            return fetchAction;
        }
        return this.beginIdle(2, 1, 17);
    }
    
    public final boolean updateFetch() {
        // The first end of animation 28 reports item 66 as used and plays 29. When 29 (or any
        // other animation) ends, a walk home facing heading 7 is queued, with idle animation 29
        // afterwards.
        if (this.updateAnimation() == 1) {
            if (this.currentAnimation != 28) {
                this.destX = this.homeX;
                this.destY = this.homeY;
                this.destHeading = 7;
                this.destRoom = this.shownScene;
                this.queuedAction = 11;
                this.queuedNext = 3;
                this.idleAnimation = 29;
                // Outcome 4 starts a pause. When the pause ends, chooseNext(1) sees action 4 and
                // picks up queuedAction 11, then beginAction walks home with queuedNext 3 as the
                // follow-up.
                this.chooseNext(4);
                return true;
            }
            this.onItemUsed(66, true);
            this.playAnimation(29);
        }
        return false;
    }
    
    /**
     * Picks the walk animation and speed for each walk action: 10 uses 15360, 11 to 13 use 17920,
     * 42 uses 12800, and 37 uses -15360 so the creature steps back. Any other action keeps the
     * current animation and uses 15360. Then it records action and next and enters state 1.
     */
    public final int beginWalk(final int x, final int y, final int walkRoom, final int finalHeading, final int walkAction, final int next) {
        int speed = 15360;
        switch (walkAction) {
            case 10: {
                this.playAnimation(19);
                speed = 15360;
                break;
            }
            case 11:
            case 12:
            case 13: {
                this.playAnimation(20);
                speed = 17920;
                break;
            }
            case 37: {
                this.playAnimation(47);
                speed = -15360;
                break;
            }
            case 42: {
                this.playAnimation(131);
                speed = 12800;
                break;
            }
            default: {
                break;
            }
        }
        this.moveTo(x, y, finalHeading, speed, walkRoom);
        this.setAction(walkAction, next);
        this.setState(1);
        return walkAction;
    }
    
    public final boolean updateWalk() {
        short spotX = 0;
        short spotY = 0;
        final int finished = this.updateAnimation() == 1 ? 1 : 0;
        // Object-following walks apply only while no room change is pending (nextScene -1).
        // Otherwise only updateMovement decides when the walk ends.
        if (this.nextScene == -1) {
            // Walk 12 follows the object's spot (spotX, spotZ) every update and ends within 10
            // pixels of it. When the walk animation ends, object 55 gets a 30% chance of animation
            // 22, and other objects a 60% chance of a happy animation. pendingAnimation 20 marks
            // where to resume.
            if (this.action == 12) {
                if (this.slotIndex != -1) {
                    spotX = EntityManager.objects[this.slotGroup][this.slotIndex].spotX;
                    spotY = EntityManager.objects[this.slotGroup][this.slotIndex].spotZ;
                    this.moveToward(spotX, spotY);
                    if (EntityManager.objects[this.slotGroup][this.slotIndex].typeId == 55 && finished != 0) {
                        if (this.currentAnimation == 20 && MathUtil.randomInt(10) < 3) {
                            this.playAnimation(22);
                            this.pendingAnimation = 20;
                        }
                    }
                    else if (finished != 0 && this.currentAnimation == 20 && MathUtil.randomInt(10) < 6) {
                        this.playHappyAnimation();
                        this.pendingAnimation = 20;
                    }
                }
                if (this.isNear(spotX, spotY, 10)) {
                    this.chooseNext(this.nextAction);
                    return true;
                }
            }
            // Walk 13 heads to the object's base and ends within 10 pixels of it. When
            // updateMovement reports arrival first, only bit 0x40 is cleared and the walk
            // continues. With no object held, a fresh pick (1) starts at once.
            if (this.action == 13) {
                if (this.slotIndex != -1) {
                    final short approachX = EntityManager.objects[this.slotGroup][this.slotIndex].baseX;
                    final short approachY = EntityManager.objects[this.slotGroup][this.slotIndex].baseZ;
                    this.moveToward(approachX, approachY);
                    if (this.isNear(approachX, approachY, 10)) {
                        this.chooseNext(this.nextAction);
                        return true;
                    }
                    if (this.updateMovement(true)) {
                        this.requestFlags &= ~0x40;
                    }
                    return false;
                }
                this.chooseNext(1);
                return true;
            }
        }
        // Every other walk, and walk 12 while it is still out of range, ends when
        // updateMovement(true) reports arrival, and then nextAction is chosen.
        if (this.updateMovement(true)) {
            this.chooseNext(this.nextAction);
            return true;
        }
        return false;
    }
    
    /**
     * Starts a hand-over for entry kind 27 (action 14) or kind 28/40 (action 15) in state 2. The
     * cast means this object must be a GameScreen2 at run time, or copyStateTo is never reached
     * and a ClassCastException is thrown. If no entry is found, action 0 runs in state 101, which
     * only plays out its animation.
     */
    public final int beginHandOver(final int kind, final int next) {
        int nextState = 101;
        int chosen = 0;
        final GameObject target;
        if ((target = EntityManager.findEntry(kind, this.scene)) != null) {
            switch (kind) {
                case 27: {
                    target.copyStateTo((GameScreen2) this);
                    nextState = 2;
                    this.playReceiveAnimation();
                    chosen = 14;
                    break;
                }
                case 28:
                case 40: {
                    if (kind == 28) {
                        target.copyStateTo((GameScreen2) this);
                    }
                    nextState = 2;
                    this.playOfferAnimation();
                    chosen = 15;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.setAction(chosen, next);
        this.setState(nextState);
        return chosen;
    }
    
    /**
     * Idle kinds 2 and 3 with animation 17 first face heading 240 when the current heading is past
     * 128, or 32 otherwise. Kind 32 keeps its heading. Any other kind ignores next and anim and
     * becomes a pause (state 0) with animation 15 and next 1.
     */
    public final int beginIdle(final int idle, final int next, final int anim) {
        switch (idle) {
            case 2:
            case 3: {
                if (anim == 17) {
                    if (this.heading > 128) {
                        this.targetHeading = 240;
                        break;
                    }
                    this.targetHeading = 32;
                }
                break;
            }
            case 32: {
                break;
            }
            default: {
                this.playAnimation(15);
                this.setAction(idle, 1);
                this.setState(0);
                return idle;
            }
        }
        this.playAnimation(anim);
        this.setAction(idle, next);
        this.setState(3);
        return idle;
    }
    
    /**
     * Puts away any held object, lies down with animation 32, stamps restStart for the 30000 check
     * in updateRest, faces heading 149, and records next 8.
     */
    public final int beginRest(final int rest) {
        ItemGrid.putAway(this.slotIndex, this.slotGroup);
        this.playAnimation(32);
        this.restStart = GameScene.currentTime();
        this.targetHeading = 149;
        this.setAction(rest, 8);
        this.setState(7);
        return rest;
    }
    
    /**
     * The wake animation is rolled 50/50 between 34 and 161 on every update, even when it is not
     * used.
     */
    public final boolean updateRest() {
        final int roll;
        int wakeAnimation;
        if ((roll = MathUtil.randomInt(2)) == 0) {
            wakeAnimation = 34;
        }
        else {
            wakeAnimation = 161;
        }
        this.heading = turnToward(this.targetHeading, this.heading);
        switch (this.currentAnimation) {
            case 32:
            case 33: {
                // This check runs before updateAnimation, so a return request (0x200) or level
                // request (0x400) wakes the creature at once. queuedNext 1 makes the wake end in a
                // fresh pick.
                if ((this.requestFlags & 0x200) == 0 && (this.requestFlags & 0x400) == 0) {
                    break;
                }
                this.queuedNext = 1;
                this.playAnimation(wakeAnimation);
                this.setAltColor(5, false);
                this.setAltColor(6, false);
                return true;
            }
            default: {
                break;
            }
        }
        if (this.updateAnimation() == 1) {
            switch (this.currentAnimation) {
                case 32: {
                    // Animation 32 is followed by 33, the looping rest, and vertices 5 and 6
                    // switch to their second colour.
                    this.playAnimation(33);
                    this.setAltColor(5, true);
                    this.setAltColor(6, true);
                    break;
                }
                case 33: {
                    // After 30000 currentTime() units of resting, a different activity may wake
                    // the creature. The 8 check keeps a queued rest from being replaced.
                    if (!this.wantsRest && GameScene.currentTime() - this.restStart > 30000L) {
                        final int alternative = this.chooseAlternative();
                        if (this.queuedNext != 8 && alternative != 1) {
                            this.queuedNext = alternative;
                            this.playAnimation(wakeAnimation);
                            this.setAltColor(5, false);
                            this.setAltColor(6, false);
                        }
                    }
                    break;
                }
                // Any other animation here is a wake animation. When it ends, chooseNext receives
                // the queued outcome.
                default: {
                    this.chooseNext(this.queuedNext);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The request waits in the 0x400 bit until chooseNext runs. Meanwhile it wakes a resting
     * creature, and hasRequest cuts short idle, use and circling.
     */
    public final void requestLevel(final int level) {
        this.pendingLevel = level;
        this.requestFlags |= 0x400;
    }
    
    public final void clearCandidates() {
        this.candidateCount = 0;
    }
    
    /**
     * Drops the candidate when the table already holds 12 or the scaled weight is zero or less,
     * which happens once the value is 256 or more away from preference. For example, with
     * preference 144, weight 40 at value 224 becomes 40*176/256 = 27.
     */
    public final void addCandidate(final int value, final int weight, final int anim, final int candidateAction) {
        if (this.candidateCount < 12) {
            final int scaled;
            // weight grows as the value approaches the current preference
            if ((scaled = weight * (256 - MathUtil.abs(value - this.preference)) / 256) <= 0) {
                return;
            }
            this.candidateWeights[this.candidateCount] = scaled;
            this.candidateAnimations[this.candidateCount] = anim;
            this.candidateActions[this.candidateCount] = candidateAction;
            ++this.candidateCount;
        }
    }
    
    /**
     * Roulette pick: returns the first index whose running weight sum exceeds a roll in [0,
     * total). For example, weights 40, 27 and 22 give a total of 89, and roll 50 passes 40 and
     * stops at 67, so index 1 wins. With no entries, or a total of 0, it returns -1 and leaves
     * chosen* unchanged.
     */
    public final int pickCandidate() {
        int total = 0;
        for (int k = 0; k < this.candidateCount; ++k) {
            total += this.candidateWeights[k];
        }
        if (total > 0) {
            final int roll = MathUtil.randomInt(total);
            int sum = 0;
            for (int k = 0; k < this.candidateCount; ++k) {
                sum += this.candidateWeights[k];
                if (roll < sum) {
                    this.chosenAnimation = this.candidateAnimations[k];
                    this.chosenAction = this.candidateActions[k];
                    return k;
                }
            }
        }
        return -1;
    }
    
    /**
     * Draws five 10-pixel-wide bars for levelA to levelE in red, blue, yellow, green and magenta,
     * each with a 100-pixel black outline. Bar height is (32767 - level) * 100 / 32767, so level 0
     * fills the bar and 32767 leaves it empty. The running move's description is drawn below at y
     * 101.
     */
    public final void drawDebug(final Graphics graphics) {
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 10, (32767 - this.levelA) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 10, 100);
        graphics.setColor(255);
        graphics.fillRect(10, 0, 10, (32767 - this.levelB) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(10, 0, 10, 100);
        graphics.setColor(16776960);
        graphics.fillRect(20, 0, 10, (32767 - this.levelC) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(20, 0, 10, 100);
        graphics.setColor(65280);
        graphics.fillRect(30, 0, 10, (32767 - this.levelD) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(30, 0, 10, 100);
        graphics.setColor(16711935);
        graphics.fillRect(40, 0, 10, (32767 - this.levelE) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(40, 0, 10, 100);
        if (this.hasMove()) {
            graphics.drawString(this.describeMove(), 1, 101, 0);
        }
    }
    
    /**
     * Called last in start(), after position, rates and clock are set.
     */
    public abstract void onStart();
    
    /**
     * Receives the bowlFood value in updateHandOver when it is none of the speed codes -15, -16 or
     * -17.
     */
    public abstract void useItem(final int item);
    
    /**
     * Receives bowlDrink after a drink hand-over, and -1 after a room-5 hand-over.
     */
    public abstract void giveItem(final int item);
    
    /**
     * Called with the carried object's typeId and false when a carry (action 34) ends, and with 66
     * and true during a fetch.
     */
    public abstract void onItemUsed(final int item, final boolean success);
    
    /**
     * Receives the used object's typeId, or the group number when no object is held, from
     * finishUse. It also receives 65 with true after actions 40 and 41, and 62 with false after
     * circling.
     */
    public abstract void onEvent(final int event, final boolean success);
    
    /**
     * Receives 0, 1 or 2 for reactions 28, 29 and 30 once the held key is let go.
     */
    public abstract void onReaction(final int reaction);
    
    /**
     * Returns an outcome code for beginAction. chooseNext and updateIdle treat 1 (and updateIdle
     * any value <= 1) as no choice.
     */
    public abstract int chooseAction();
    
    /**
     * Asked in chooseNext when chooseAction returns 1, and in updateRest after long rests. A
     * result of 1 means no alternative.
     */
    public abstract int chooseAlternative();
}
