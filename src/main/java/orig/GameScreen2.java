package orig;

public final class GameScreen2 extends GameScene3 {
   public final void advanceFrame() {
      if(this.slotIndex != -1) {
         // Drops the target once its flag value 2 is off, so later steps never read a stale slot.
         if((EntityManager.objects[this.slotGroup][this.slotIndex].flags & 2) == 0) {
            this.slotIndex = -1;
         }
      }

      this.update();
      this.decay();
      this.updateNeeds();
      // Positions carry 8 fractional bits. For example, posX 61440 >> 8 = 240 whole units.
      EntityManager.updateTargets(this.posX >> 8, this.posY >> 8, this.scene);
      if(this.projected) {
         this.screenX = GameBase.toScreenX(this.posX >> 8, this.posY >> 8);
         this.screenY = GameBase.toScreenY(this.posX >> 8, this.posZ, this.posY >> 8);
         // sizeScale is 16.16 fixed point (65536 = 1.0). The product is taken in long so it
         // cannot overflow int before the shift. For example, 69632 scales distance by 1.0625.
         this.scale = GameBase.scaleByDepth((int)((long)this.sizeScale * this.scaleX >> 16), this.posY >> 8);
         // Keeps scale between 0.3125 and 1.0 in 16.16 terms.
         this.scale = MathUtil.clamp(this.scale, 20480, 65536);
         this.drawHeading = this.heading;
      } else {
         this.screenX = this.posX >> 8;
         this.screenY = this.posY >> 8;
         this.drawHeading = this.heading;
      }

      this.inShownScene = this.shownScene == this.scene;
      EntityManager.updateAll();
      // Renders only in the shown scene, unless drawEnabled asks for it.
      if(this.inShownScene || this.drawEnabled) {
         this.transformBones(this.screenX, this.screenY, this.posY, this.drawHeading, this.position, this.scale);
         this.updateTopPoint();
      }

   }

   public final int chooseAction() {
      // Clears the bit with value 64 (-65 is ~64).
      this.requestFlags &= -65;
      int v;
      if(this.droppingsDue) {
         this.showMessage(26);
         return this.startMove(22);
      } else {
         for(v = 0; v < this.needCount; ++v) {
            int need;
            byte type;
            int interval = SoundEnvelope.needCheckIntervals[type = this.needTypes[need = this.needOrder[v]]];
            // A need is checked only once its interval has elapsed. Its timer restarts even when
            // no action follows, for example when sceneGroup is not 0.
            if((int)(GameScene.currentTime() - this.needCheckTimes[need]) >= interval) {
               this.needCheckTimes[need] = GameScene.currentTime();
               // Inverted level: a higher level gives a lower value. The thresholds 21626, 16383
               // and 10813 are roughly two thirds, one half and one third of 32767. Tiers are
               // tested highest first and the first match returns. The lowest tier shows no
               // message.
               int value = 32767 - this.needLevels[need];
               switch(type) {
               case 1:
                  if(this.sceneGroup == 0) {
                     if(value > 21626) {
                        this.showMessage(16);
                        return this.startMove(2);
                     }

                     if(value > 16383) {
                        this.showMessage(15);
                        return this.startMove(1);
                     }

                     if(value > 10813) {
                        return this.startMove(0);
                     }
                  }
                  break;
               case 2:
                  if(this.sceneGroup == 0) {
                     if(value > 21626) {
                        this.showMessage(13);
                        return this.startMove(5);
                     }

                     if(value > 16383) {
                        this.showMessage(12);
                        return this.startMove(4);
                     }

                     if(value > 10813) {
                        return this.startMove(3);
                     }
                  }
                  break;
               case 3:
                  if(this.sceneGroup == 0) {
                     if(value > 21626) {
                        this.showMessage(19);
                        return this.startMove(13);
                     }

                     if(value > 16383) {
                        this.showMessage(18);
                        return this.startMove(12);
                     }

                     if(value > 10813) {
                        return this.startMove(11);
                     }
                  }
                  break;
               case 4:
                  if(this.sceneGroup == 0) {
                     if(value > 21626) {
                        this.showMessage(25);
                        return this.startMove(16);
                     }

                     if(value > 16383) {
                        this.showMessage(24);
                        // Any type-49 object in the dog's scene swaps in a different action for
                        // this tier.
                        if(EntityManager.countType(49, this.scene) > 0) {
                           return this.startMove(21);
                        }

                        return this.startMove(15);
                     }

                     if(value > 10813) {
                        if(EntityManager.countType(49, this.scene) > 0) {
                           return this.startMove(20);
                        }

                        return this.startMove(14);
                     }
                  }
                  break;
               case 5:
                  if(this.sceneGroup == 0) {
                     if(value > 21626) {
                        this.showMessage(22);
                        return this.startMove(10);
                     }

                     if(value > 16383) {
                        this.showMessage(21);
                        return this.startMove(9);
                     }

                     if(value > 10813) {
                        return this.startMove(8);
                     }
                  }
               }
            }
         }

         // Reached only when no need triggered an action.
         if(this.chooseItemAction() != -1) {
            return this.startMove(24);
         } else if(this.weeDue && this.menuMode == 1 && !ItemGrid.isActive(3, 34)) {
            return this.startMove(26);
         } else {
            // Returns 1 unless state is 3 or 7.
            return this.state != 3 && this.state != 7?1:this.chooseIdle();
         }
      }
   }

   public final int chooseAlternative() {
      GameObject to;
      // Unlike chooseAction, no timers are involved. The first matching need in needOrder wins,
      // and type 3 ignores sceneGroup.
      for(int v = 0; v < this.needCount; ++v) {
         int need;
         byte type = this.needTypes[need = this.needOrder[v]];
         int value = 32767 - this.needLevels[need];
         switch(type) {
         case 1:
            if(this.sceneGroup == 0 && value > 10813 && (to = EntityManager.findEntry(27, 0)) != null && to.isActive()) {
               return this.startMove(6);
            }
            break;
         case 2:
            if(this.sceneGroup == 0 && value > 10813 && (to = EntityManager.findEntry(28, 0)) != null && to.isActive()) {
               return this.startMove(7);
            }

            if(this.sceneGroup == 1 && value > 10813 && (to = EntityManager.findEntry(40, 5)) != null && to.isActive()) {
               return this.startMove(25);
            }
            break;
         case 3:
            if(value > 10813 && this.chooseItemAction() != -1) {
               return this.startMove(24);
            }
         }
      }

      return 1;
   }

   public final int chooseItemAction() {
      int type;
      // A type of 0 means no item to head for, giving -1.
      if((type = this.headForBestItem()) != 0) {
         return this.actionForItem(type);
      } else {
         return -1;
      }
   }

   public final void useItem(int item) {
      int isHigh;
      // isHigh means value > 10813, and wasMid means 10813 < value <= 16383. After the update,
      // isLow means value < 10813, so exactly 10813 counts as neither. Because wasMid implies
      // isHigh, every score also shows the message. For example, levelA 18000 (value 14767)
      // rising to 23000 (value 9767) triggers both.
      int wasMid = (isHigh = 32767 - this.levelA > 10813?1:0) != 0 && 32767 - this.levelA <= 16383?1:0;
      this.levelA += SoundEnvelope.mainEffect(item);
      this.levelC += SoundEnvelope.sideEffect(item);
      this.clampLevels();
      int isLow = 32767 - this.levelA < 10813?1:0;
      // The first alarm goes off 30000 clock units from now; giveItem sets the second to 60000.
      this.firstAlarmTime = GameScene.currentTime() + 30000L;
      if((wasMid & isLow) != 0) {
         this.addCareScore();
      }

      if((isHigh & isLow) != 0) {
         this.showMessage(14);
      }

   }

   public final void giveItem(int item) {
      int isHigh;
      int wasMid = (isHigh = 32767 - this.levelB > 10813?1:0) != 0 && 32767 - this.levelB <= 16383?1:0;
      this.levelB += SoundEnvelope.mainEffect(item);
      this.levelC += SoundEnvelope.sideEffect(item);
      this.clampLevels();
      int isLow = 32767 - this.levelB < 10813?1:0;
      this.secondAlarmTime = GameScene.currentTime() + 60000L;
      if((wasMid & isLow) != 0) {
         this.addCareScore();
      }

      if((isHigh & isLow) != 0) {
         this.showMessage(11);
      }

   }

   public final void onItemUsed(int item, boolean flag) {
      int isHigh;
      int wasMid = (isHigh = 32767 - this.levelC > 10813?1:0) != 0 && 32767 - this.levelC <= 16383?1:0;
      this.levelC += SoundEnvelope.sideEffect(item);
      // flag chooses whether the main effect goes to levelE or levelA.
      if(flag) {
         this.levelE += SoundEnvelope.mainEffect(item);
      } else {
         this.levelA += SoundEnvelope.mainEffect(item);
      }

      this.clampLevels();
      int isLow = 32767 - this.levelC < 10813?1:0;
      if((wasMid & isLow) != 0) {
         this.addCareScore();
      }

      if((isHigh & isLow) != 0) {
         this.showMessage(17);
      }

   }

   public final void onStart() {
      // start() has set up everything; advanceFrame ranks the needs from the first frame on.
   }

   public final void onReaction(int reaction) {
      int isHigh;
      int wasMid = (isHigh = 32767 - this.levelD > 10813?1:0) != 0 && 32767 - this.levelD <= 16383?1:0;
      this.levelD += SoundEnvelope.sideEffect(reaction);
      this.clampLevels();
      int isLow = 32767 - this.levelD < 10813?1:0;
      if((wasMid & isLow) != 0) {
         this.addCareScore();
      }

      if((isHigh & isLow) != 0) {
         this.showMessage(20);
      }

   }

   public final void onEvent(int event, boolean flag) {
      int isHigh;
      int wasMid = (isHigh = 32767 - this.levelE > 10813?1:0) != 0 && 32767 - this.levelE <= 16383?1:0;
      this.levelE += SoundEnvelope.mainEffect(event);
      // flag chooses whether the side effect goes to levelC or levelD.
      if(flag) {
         this.levelC += SoundEnvelope.sideEffect(event);
      } else {
         this.levelD += SoundEnvelope.sideEffect(event);
      }

      this.clampLevels();
      int isLow = 32767 - this.levelE < 10813?1:0;
      if((wasMid & isLow) != 0) {
         this.addCareScore();
      }

      if((isHigh & isLow) != 0) {
         this.showMessage(23);
      }

   }

   /**
    * Counts every level currently in the low band, not only the one that just crossed. It adds 50
    * per low level, so three low levels add 150.
    */
   private void addCareScore() {
      int lowCount = (32767 - this.levelA < 10813?1:0) + (32767 - this.levelB < 10813?1:0) + (32767 - this.levelC < 10813?1:0) + (32767 - this.levelD < 10813?1:0);
      int lowE = 32767 - this.levelE < 10813?1:0;
      DogGame.score += 50 * (lowCount + lowE);
   }

   public final void resetState() {
      this.posX = 32768;
      this.posY = 20480;
      this.scene = 0;
      this.previousScene = this.scene;
      this.sceneGroup = 0;
      this.shownScene = 0;
      this.menuMode = 0;
      this.heading = 32;
      this.savedHeading = this.heading;
      this.setState(3);
      this.setAction(2, 1);
      this.drawEnabled = true;
      this.projected = true;
      this.playAnimation(108);
   }

   public final void resetForNewGame() {
      DogGame.timerClock = 0;
      this.lastDecayTime = GameScene.currentTime();
      this.resetLevels();
      DogGame.updateClock(true);
      this.nextDecayTime = DogGame.gameTime + 30000L;
      this.scene = 0;
      this.previousScene = this.scene;
      this.walkSpeed = 17920;
      this.lastChoice = -1;
      this.posX = 61440;
      this.posZ = 0;
      this.posY = 2560;
      this.position = 0;
      this.paused = false;
      this.stepCount = 0;
      this.heading = 0;
      this.waitTime = 11;
      this.waitMode = 1;
      this.counter = 0;
      this.pendingReset = 0;
      this.ready = true;
   }

   public final void configureStage(int index, boolean fast) {
      // Four values per stage: time limit / 10, size scale, interval; the fourth is not read here.
      int[] table = new int[]{0, 65536, 0, 1, 2, 69632, 1, 0, 3, 61440, 2, 1, 0, 65536, 3, 0, 2, 69632, 4, 1, 3, 61440, 5, 0};
      // Indices above 5 clamp to the last stage; negative indices are not clamped.
      if(index >= 6) {
         index = 5;
      }

      this.stage = index;
      // For example, index 1 gives base 4: timeLimit 20, sizeScale 69632 (1.0625) and interval 1.
      // Fast mode overrides the time and size but still takes the interval from the table.
      int base = index * 4;
      this.autoPlay = fast;
      if(fast) {
         this.sizeScale = 40960;
         this.timeLimit = 10;
      } else {
         this.timeLimit = table[base + 0] * 10;
         this.sizeScale = table[base + 1];
      }

      this.interval = table[base + 2];
   }

   public final void setupStage(int index, boolean normal) {
      this.drawEnabled = true;
      this.projected = false;
      this.pendingAction = false;
      // normal selects the stage's own settings; false selects fast mode.
      if(normal) {
         this.posX = 34304;
         this.posZ = 0;
         this.posY = 24576;
         this.configureStage(index, false);
         this.playAnimation(100);
      } else {
         this.posX = 25088;
         this.posZ = 0;
         this.posY = 20480;
         this.configureStage(index, true);
         this.playAnimation(17);
      }
   }

   public final void startGame() {
      DogGame.gameStarted = true;
      this.setState(3);
      this.setAction(3, 1);
      this.drawEnabled = true;
      this.projected = true;
      this.playAnimation(15);
      // resetForNewGame must run before resetState, which overwrites posX, posY, scene and savedHeading.
      // The final start position is therefore resetState's.
      this.resetForNewGame();
      this.spawnX = MathUtil.randomRange(32, 208);
      DogGame.initClock();
      this.resetState();
   }
}
