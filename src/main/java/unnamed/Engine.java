/*
 * A final subclass of Game that adds no members of its own.
 */
package unnamed;

public final class Engine extends Game {
}
