/*
 * Declares an empty abstract base type with no fields or methods.
 */
package orig;

public abstract class BaseEntity {}
