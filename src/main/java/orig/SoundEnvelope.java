/*
 * Tracks five levels (A to E) kept in 0..32767, lowers them over game time by per-level rates, and
 * turns them into up to six weighted needs whose slot order is sorted by weight. decay runs at
 * most once per 30000 ms of game time, while decaySlow lowers the levels and then calls
 * updateNeeds on each call. updateNeeds rebuilds the needs from the levels, fires the two alarms
 * once their times pass, appends a percent sample to each level's history row, and finally sorts.
 * initOrder must run before sorting, because sortNeeds only swaps the indices already in
 * needOrder. The static effect lookups map a negative index to a small local table and a
 * non-negative one to a shared array.
 */
package orig;

public abstract class SoundEnvelope
  extends Fighter
{
  public static short[] mainEffects = { 0, 0, 0, 9830, 10485, 11141, 11796, 12451, 6553, 10485, 9830, 6553, 11141, 19660, 8519, 10922, 13107, 12451, 24575, 11141, 9175, 9175, 11141, 9830, 8192, 10485, 19660, 3276, 3932, 5242, 10922, 6553, 5898, 0, 5898, 7864, 6553, 0, 2730, 0, 2730, 5461, 5898, 6553, 7208, 5461, 5461, 5898, 3932, 9830, 2730, 0, 0, 0, 0, 0, 5461, 5461, 0, 2730, 1638, 2730, 0, 10922, 32767, -13652, 16383, 30036, 21844, 16383 };
  public static short[] sideEffects = { 10922, 13652, 16383, 0, 327, 655, 1310, 1966, 6553, 1966, 2621, 7864, 1310, 8519, 4915, 13652, 1966, 5242, 0, 1638, 7864, 4915, 327, 5898, 1966, 5898, 655, 327, 327, 1310, 10922, 983, 655, 13652, 655, 327, 8192, 8191, 27305, 8191, 19114, 16383, 1966, 1966, 2293, 21844, 8191, 327, 983, 1638, 24575, 16383, 10922, 21844, 24575, 32767, 32767, 21844, 32767, 10922, 1638, 13652, 0, 13652, 8191, 13652, 16383,
    -10922, -2730, -8191 };
  /**
   * Parallel arrays indexed by slot 0..5: addNeed fills slots 0..needCount-1, and needOrder holds
   * a permutation of those slot numbers.
   */
  public long[] needCheckTimes = new long[6];
  public byte[] needTypes = new byte[6];
  public int[] needLevels = new int[6];
  public int[] needWeights = new int[6];
  public int[] needOrder = new int[6];
  public int needCount;
  public int levelA;
  public int levelB;
  public int levelC;
  public int levelE;
  public int levelD;
  public static int[] needCheckIntervals = { 0, 35000, 30000, 30000, 30000, 30000, 30000, 30000 };
  public long lastUpdateTime;
  public int rateA;
  public int rateB;
  public int rateC;
  public int rateE;
  public int rateD;
  public int unusedLevel;
  public int unusedRate;
  public long lastDecayTime;
  public long nextHistoryTime;
  /**
   * The char 'È' is 200, so this holds five rows of 40 samples: A at 0, B at 40, C at 80, D at 120
   * and E at 160.
   */
  public int[] levelHistory = new int['È'];
  public long nextDecayTime;
  
  /**
   * Sets needOrder to 0..5 in place; sortNeeds only swaps its entries, so it must start as a
   * full set of need indices.
   */
  public final void initOrder()
  {
    for (int i = 0; i < this.needOrder.length; i++) {
      this.needOrder[i] = i;
    }
    // Every need's check time starts at the current scene time.
    for (int i = 0; i < 6; i++) {
      this.needCheckTimes[i] = GameScene.currentTime();
    }
  }
  
  public final void resetLevels() {
    this.levelB = (this.levelC = this.levelD = this.levelA = 32767);this.levelE = 32767;
  }
  
  public final void decay()
  {
    // Once realElapsed passes 300000, timerReached stays true; nothing here sets it back to false.
    if (!this.timerReached) {
      this.timerReached = (DogGame.realElapsed > 300000L);
    }
    // A run sets the next allowed time 30000 ms ahead, so calls before then return without
    // changing anything.
    if (this.nextDecayTime > DogGame.gameTime) {
      return;
    }
    this.nextDecayTime = (DogGame.gameTime + 30000L);
    long elapsed;
    // Time is counted in 90 ms steps. When at least one step has passed, lastDecayTime moves to
    // now and any remainder under 90 ms is dropped. With a rate of 65536 and 900 ms elapsed, 10
    // steps remove 655360>>16 = 10.
    if ((elapsed = (DogGame.gameTime - this.lastDecayTime) / 90L) > 0L)
    {

      this.lastDecayTime = DogGame.gameTime;
      this.levelA = ((int) (this.levelA - (this.rateA * elapsed >> 16)));
      this.levelB = ((int) (this.levelB - (this.rateB * elapsed >> 16)));
      this.levelC = ((int) (this.levelC - (this.rateC * elapsed >> 16)));
      this.levelD = ((int) (this.levelD - (this.rateD * elapsed >> 16)));
      this.levelE = ((int) (this.levelE - (this.rateE * elapsed >> 16)));
      // Clamping keeps levels in 0..32767 after the subtraction, and also when a negative rate
      // raises a level.
      clampLevels();
    }
  }
  
  /**
   * Has no 30000 gate and always updates the needs. Levels A to D lose half as much per step
   * as in decay(); levelE loses the same amount.
   */
  public final void decaySlow()
  {
	  
	  long elapsed;
	    if ((elapsed = (DogGame.gameTime - this.lastDecayTime) / 90L) > 0L)
	    {

	      this.lastDecayTime = DogGame.gameTime;
	      this.levelA = ((int) (this.levelA - (this.rateA * elapsed >> 17)));
	      this.levelB = ((int) (this.levelB - (this.rateB * elapsed >> 17)));
	      this.levelC = ((int) (this.levelC - (this.rateC * elapsed >> 17)));
	      this.levelD = ((int) (this.levelD - (this.rateD * elapsed >> 17)));
	      this.levelE = ((int) (this.levelE - (this.rateE * elapsed >> 16)));
	      clampLevels();
	    }
	    // Needs are rebuilt even when no whole step has passed and the levels stayed the same.
	    updateNeeds();

	
  }
  
  /**
   * Needs are rebuilt from the current levels before the history reads them through findNeed.
   */
  public final void updateNeeds() {
    // The count is the sum of countType(49, k) for k = 0, 1 and 2.
    this.droppingCount = EntityManager.countType(49, 0);
    this.droppingCount += EntityManager.countType(49, 1);
    this.droppingCount += EntityManager.countType(49, 2);
    clearNeeds();
    addNeed((byte)1, this.levelA, 491);
    addNeed((byte)2, this.levelB, 589);
    addNeed((byte)3, this.levelC, 262);
    addNeed((byte)5, this.levelD, 262);
    addNeed((byte)4, this.levelE, 327);
    // Each alarm fires once: its flag is set and its time zeroed, so later calls skip it until a
    // new time is stored.
    if ((this.firstAlarmTime != 0L) && (this.firstAlarmTime < GameScene.currentTime())) {
      this.droppingsDue = true;
      this.firstAlarmTime = 0L;
    }
    if ((this.secondAlarmTime != 0L) && (this.secondAlarmTime < GameScene.currentTime())) {
      this.weeDue = true;
      this.secondAlarmTime = 0L;
    }
    // A sample is taken at most once per 30000 ms of scene time, and none is taken while
    // currentScreen is 18.
    if ((this.nextHistoryTime < GameScene.currentTime()) && (DogGame.currentScreen != 18))
    {
      this.nextHistoryTime = (GameScene.currentTime() + 30000L);
      
      // shift each 40-entry history row one step to the left
      for (int group = 0; group < 5; group++) {
        // Copying index+1 into index for i < 39 drops each row's oldest sample and leaves the
        // row's last slot (39, 79, ...) free for the new value.
        for (int i = 0; i < 39; i++)
        {
          int index = group * 40 + i;
          this.levelHistory[index] = this.levelHistory[(index + 1)];
        }
      }
      // All five types were just added, so findNeed finds each one. History stores percent: 32767
      // gives 100, 16383 gives 49.
      int need = findNeed(1);
      this.levelHistory[39] = (this.needLevels[need] * 100 / 32767);
      
      need = findNeed(2);
      this.levelHistory[79] = (this.needLevels[need] * 100 / 32767);
      
      need = findNeed(3);
      this.levelHistory[119] = (this.needLevels[need] * 100 / 32767);
      
      need = findNeed(5);
      this.levelHistory[159] = (this.needLevels[need] * 100 / 32767);
      

      need = findNeed(4);
      this.levelHistory[199] = (this.needLevels[need] * 100 / 32767);
    }
    // Sorting comes last, so the order reflects the weights just built.
    sortNeeds();
  }




  public final void clearNeeds()
  {
	  // Only the count is reset. Old types, levels and weights stay in the arrays until addNeed
	  // overwrites them.
	  this.needCount = 0;
  }

  /**
   * Calls past six needs are ignored. A lower level gives a larger weight: level 16383 with
   * weight 491 gives 16384*491>>8 = 31424.
   */
  public final void addNeed(byte needType, int level, int weight)
  {
    if (this.needCount < 6)
    {
      this.needTypes[this.needCount] = needType;
      this.needLevels[this.needCount] = level;
      this.needWeights[this.needCount] = ((32767 - level) * weight >> 8);
      this.needCount += 1;
    }
  }

  /**
   * Scans the whole needTypes array, not just needCount, and returns -1 if no entry holds the
   * type.
   */
  public final int findNeed(int needType)
  {
    for (int i = 0; i < this.needTypes.length; i++) {
      if (this.needTypes[i] == needType) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Bubble sort of needOrder by weight, highest first. The strict < keeps tied needs in their
   * order. Returns the top need's type, or 0 when there are no needs.
   */
  public final int sortNeeds() {
    // needCount-1 passes. After pass i, the i lowest weights sit at the end of the active range.
    // With zero or one need the loop does nothing.
    for (int i = 1; i <= this.needCount - 1; i++) {
      for (int j = 0; j < this.needCount - i; j++)
      {
        int a = this.needOrder[j];
        int b = this.needOrder[(j + 1)];
        if (this.needWeights[a] < this.needWeights[b])
        {
          this.needOrder[j] = b;
          this.needOrder[(j + 1)] = a;
        }
      }
    }
    if (this.needCount > 0) {
      return this.needTypes[this.needOrder[0]];
    }
    return 0;
  }
  
  /**
   * Bounds every level to 0..32767.
   */
  public final void clampLevels()
  {
    this.levelA = MathUtil.clamp(this.levelA, 0, 32767);
    this.levelB = MathUtil.clamp(this.levelB, 0, 32767);
    this.levelC = MathUtil.clamp(this.levelC, 0, 32767);
    this.levelE = MathUtil.clamp(this.levelE, 0, 32767);
    this.levelD = MathUtil.clamp(this.levelD, 0, 32767);
  }
  
  public final void resetToDefaults()
  {
    this.levelA = 18021;
    this.levelB = 19660;
    this.levelC = 21298;
    this.levelD = 16383;
    this.levelE = 26213;
    // Every slot of each row is filled with the starting percent, so a graph begins flat. For
    // example, levelA 18021 gives 1802100/32767 = 54.
    for (int i = 0; i < 40; i++)
    {
      this.levelHistory[(0 + i)] = (this.levelA * 100 / 32767);
      this.levelHistory[(40 + i)] = (this.levelB * 100 / 32767);
      this.levelHistory[(80 + i)] = (this.levelC * 100 / 32767);
      this.levelHistory[(120 + i)] = (this.levelD * 100 / 32767);
      this.levelHistory[(160 + i)] = (this.levelE * 100 / 32767);
    }
    // The alarm flags and times are cleared, so no alarm is pending after a reset.
    this.droppingsDue = false;
    this.weeDue = false;
    this.firstAlarmTime = 0L;
    this.secondAlarmTime = 0L;
  }
  
  public final void maxLevels()
  {
    this.levelA = 32767;
    this.levelB = 32767;
    this.levelC = 32767;
    this.levelD = 32767;
    this.levelE = 32767;
  }
  
  public static int mainEffect(int index)
  {
    if (index < 0)
    {
      int[] defaults = { 21844, 24575, 27305, 13652, 10922, 19114, 16383, 16383, 8191, 16383, 8191, 13652, 21844, 16383, 2730, 8191, 2730 };
      int i;
      // A negative index counts back from -1: -1 gives defaults[0] and -3 gives defaults[2].
      // Indexes past the table fall through and return 0.
      if ((i = -(index + 1)) < defaults.length) {
        return defaults[i];
      }
    }
    else if (index < mainEffects.length)
    {
      // Non-negative indexes past the end of mainEffects also return 0.
      return mainEffects[index];
    }
    return 0;
  }
  
  public static int sideEffect(int index)
  {
    if (index < 0)
    {
      short[] defaults = { 5461, 8191, 10922, 0, 0, 2730, 2730, 2730, 10922, 16383, 13652, 0, 0, 2730, 5461, 2730, 2730 };
      
      int defaultIndex;
      // Uses the same mapping as mainEffect: index -k gives defaults[k-1], and anything past the
      // table returns 0.
      if ((defaultIndex = -(index + 1)) < defaults.length) {
        return defaults[defaultIndex];
      }
    }
    else if (index < sideEffects.length)
    {
      return sideEffects[index];
    }
    return 0;
  }
}
