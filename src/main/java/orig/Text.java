package orig;

/**
 * The dog's state that the links below use and no link above declares: home point, behaviour,
 * timers, bowl contents, toilet alarms, and the drawing and stage values GameScreen2 sets. Values
 * that only DogGame reads and writes live here too.
 */
public abstract class Text extends SoundPlayer {
	// home point in the scene on screen (shownScene); Fighter walks back to it, GameScene3 returns
	// to it
	public int homeX;
	public int homeY;
	// scene the walk is headed for while it passes an exit, -1 for none
	public int nextScene = -1;

	// behaviour: current action and the one that follows when it ends
	public int action;
	public int nextAction;
	public int idleAnimation;
	public boolean wantsRest;
	public long lastActionTime;
	public int preference;
	public int interrupted;
	public int specialMode;
	public int screen;
	public boolean started;
	public boolean newspaperOut;
	public int lastSceneGroup;

	// timers
	public long circlingStart;
	public int focusTarget;
	public long focusUntil;
	public long blinkTime;
	public long cooldownEnd;
	public long restStart;
	public int circleAngle;

	// food and drink handed over at the bowls, and the speed items
	public int bowlFood;
	public int bowlDrink;
	public int speedLevel;
	public int speedFactor;

	// needs: decay period of the rates, droppings counted
	public int decayPeriod;
	public int droppingCount;
	public boolean timerReached;
	// toilet: eating and drinking set the alarm times; when one passes, the dog has to go (first:
	// action 21, droppings; second: action 22) until handleDrop clears it; streak counts hits on
	// the newspaper
	public long firstAlarmTime;
	public long secondAlarmTime;
	public boolean droppingsDue;
	public boolean weeDue;
	public int streak;

	// drawing: projected onto the floor or at a fixed screen point, and the bubble frame
	public boolean projected;
	public int screenX;
	public int screenY;
	public int sizeScale;
	public int drawHeading;
	public int savedHeading;
	public int mood = -1;
	// a need's bubble (showMessage) stays up until this time
	public long moodUntil;
	// body part (vertex) the hand pointer is on
	public int part;

	// growth stage (configureStage: time limit, size, interval) and the values GameScreen2 sets
	public int stage;
	public boolean autoPlay;
	public int timeLimit;
	public int interval;
	public boolean pendingAction;
	public int menuMode;
	public int lastChoice;
	public boolean paused;
	public int waitTime;
	public int waitMode;
	public int counter;
	public int pendingReset;
	public boolean ready;
	public int spawnX;

	// set by DogGame (save, cheats, screens)
	public boolean playing;
	public int lives;
	public int pendingKey;
	public int pendingSlot;
	public int lastCounter;
	public int extra;
	public int cycleValue;

	public final void setMood(int frame) {
		this.mood = frame;
	}

	/**
	 * Shows a need's bubble over the dog for 3 s. The frames are those of the UI sheet, three a
	 * need (met, wanted, badly wanted: 11-13, 14-16, 17-19, 20-22, 23-25) and 26 for the toilet;
	 * ids 11-26 of the texts are menu labels and help pages, not messages.
	 */
	public final void showMessage(int frame) {
		this.setMood(frame);
		this.moodUntil = System.currentTimeMillis() + 3000L;
	}
}
