/*
 * Keeps a fixed-size array of objects that subclasses read and write by slot index.
 */
package unnamed;

public abstract class SlotArray
{
	/**
	 * The slots.
	 */
	public Object[] slots;

	public SlotArray(int numSlots)
	{
		slots = new Object[numSlots];
	}

	public final Object getSlot(int slot)
	{
		// Out-of-range indexes throw ArrayIndexOutOfBoundsException, and slots never set return
		// null.
		return slots[slot];
	}

	public final void setSlot(int slot, Object data)
	{
		slots[slot] = data;
	}
}
