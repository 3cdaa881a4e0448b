package unnamed;

/**
 * Declares no members of its own; Engine extends it.
 */
public abstract class Game {
}
