/*
 * Adds no members; ScreenBase extends it to get FullScreenCanvas.
 */
package orig;

public abstract class BaseCanvas extends FullScreenCanvas
{
}
