package orig;

/**
 * Between GameMenu and RhythmGame.
 */
public abstract class GameFlags extends GameMenu {
}
