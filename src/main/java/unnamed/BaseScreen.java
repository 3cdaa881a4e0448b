package unnamed;

/**
 * Declares no members of its own; all behaviour comes from RepaintCanvas.
 */
public abstract class BaseScreen extends RepaintCanvas {
}
