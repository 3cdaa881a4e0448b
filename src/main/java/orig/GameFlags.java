package orig;

/**
 * Between GameMenu and RhythmGame: the count of trick groups and how many of them are finished.
 */
public abstract class GameFlags extends GameMenu {
   // groups of seven tricks; startup counts the three groups
   public int total;
   // groups whose first trick is unlocked (every seventh entry of GameMenu.unlocked)
   public int unlockedCount;
}
