package orig;

/**
 * Adds two untyped soft-key commands to UrlLauncher.
 */
public abstract class Entity extends UrlLauncher
{
    public Object leftCommand;
    public Object rightCommand;
}
