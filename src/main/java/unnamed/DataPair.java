/*
 * Base type holding two command objects, one for each side.
 */
package unnamed;

public abstract class DataPair extends BaseObject {
	public Object leftCommand;
	public Object rightCommand;
}
