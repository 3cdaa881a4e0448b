package orig;

/**
 * Adds two untyped object references to UrlLauncher.
 */
public abstract class Entity extends UrlLauncher
{
    public Object owner;
    public Object attachment;
}
