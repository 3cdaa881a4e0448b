/*
 * Wraps a fixed-size Object array that starts empty; getItem and setItem index it directly, so an
 * out-of-range index throws.
 */
package orig;

public abstract class ObjectArray
{
    public Object[] items;

    public ObjectArray(final int size) {
        super();
        this.items = new Object[size];
    }

    public final Object getItem(final int index) {
        return this.items[index];
    }

    public final void setItem(final int index, final Object item) {
        this.items[index] = item;
    }
}
