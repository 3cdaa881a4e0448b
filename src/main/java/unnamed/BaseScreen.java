package unnamed;

/**
 * Declares no members of its own; all behaviour comes from GameCanvas.
 */
public abstract class BaseScreen extends GameCanvas {
}
