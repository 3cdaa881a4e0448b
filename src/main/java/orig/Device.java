package orig;

/**
 * The link between GameThread and AudioPlayer. It adds nothing.
 */
public abstract class Device extends GameThread
{
}
