/*
 * Declares an abstract class that inherits SoundConstants and adds no members.
 */
package orig;

public abstract class ScriptBase extends SoundConstants {}
