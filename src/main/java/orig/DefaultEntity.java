/*
 * Gives BaseEntity a concrete subclass that adds no fields or methods.
 */
package orig;

public class DefaultEntity extends BaseEntity {}
