package unnamed;

/**
 * Declares no members of its own; it joins DataPair to the frame loop of DebugOverlay.
 */
public abstract class BaseObject extends DebugOverlay {
}
