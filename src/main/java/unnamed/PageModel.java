/*
 * Holds a paged list model in eight slots of the inherited Store. Slot 0 is an int array of
 * scalars (mode at 1, page index at 2, two target values at 3 and 4, another value at 5, limit at
 * 6, extent at 7, line position at 8). Slot 1 holds the pages as arrays of lines, slots 2 and 3
 * hold per-page ints, slots 4 and 5 the two target objects, slot 6 a text block and slot 7 a
 * payload. setPageCount must run before any page or navigation call. Navigation moves the page
 * index and recomputes the line position, except in mode -3, where only the line position moves.
 */
package unnamed;

public final class PageModel extends Store
{
    public PageModel()
    {
        super(8);
        this.setSlot(0, new int[11]);
    }

    public final void setPageCount(int newPageCount)
    {
        // Each page starts as an empty line array, so its line count is 0 until setPage fills it;
        // earlier pages, modes and index values are discarded.
        this.setSlot(1, new char[newPageCount][0][0]);
        this.setSlot(2, new int[newPageCount]);
        int[] indexValues = new int[newPageCount];
        for (int i = 0; i < newPageCount; i++)
        {
            // -1 marks a page with no index value set.
            indexValues[i] = -1;
        }
        this.setSlot(3, indexValues);
    }

    public final void setIndexValue(int i, int value)
    {
        ((int[]) this.getSlot(3))[i] = value;
    }

    public final void setPage(int i, char[][] pageArray, int mode)
    {
        char[][][] pages = (char[][][]) this.getSlot(1);
        pages[i] = pageArray;
        int[] pageModes = (int[]) this.getSlot(2);
        pageModes[i] = mode;
    }

    public final void setText(char[][] textArray)
    {
        this.setSlot(6, textArray);
    }

    public final char[][] getText()
    {
        return (char[][]) this.getSlot(6);
    }

    public final void setFirstTarget(Object model, int x)
    {
        ((int[]) this.getSlot(0))[3] = x;
        this.setSlot(4, model);
    }

    public final void setSecondTarget(Object model, int y)
    {
        ((int[]) this.getSlot(0))[4] = y;
        this.setSlot(5, model);
    }

    public final void setSecondValue(int y)
    {
        ((int[]) this.getSlot(0))[5] = y;
    }

    public final int findTarget(Object model)
    {
        int[] values = (int[]) this.getSlot(0);
        Object first = this.getSlot(4);
        Object second = this.getSlot(5);

        // Objects are compared by identity. If one object is set as both targets, the first
        // target's value wins, and an object that matches neither gives -1.
        if (first == model)
        {
            return values[3];
        }

        return second == model ? values[4] : -1;
    }

    public final void setLimit(int value)
    {
        ((int[]) this.getSlot(0))[6] = value;
    }

    public final void setExtent(int value)
    {
        ((int[]) this.getSlot(0))[7] = value;
    }

    public final void setMode(int value)
    {
        ((int[]) this.getSlot(0))[1] = value;
    }

    public final int getMode()
    {
        return ((int[]) this.getSlot(0))[1];
    }

    public final int getCurrent()
    {
        return ((int[]) this.getSlot(0))[2];
    }

    public final void setCurrent(int value)
    {
        ((int[]) this.getSlot(0))[2] = value;
        // In mode -3 the page index changes but the line position at index 8 keeps its old value.
        if (((int[]) this.getSlot(0))[1] != -3)
        {
            ((int[]) this.getSlot(0))[8] = this.countUpTo(
                    ((int[]) this.getSlot(0))[2]);
        }
    }

    public final int currentEntry()
    {
        // Reads slot 2, the int passed to setPage for the current page.
        return ((int[]) this.getSlot(2))[this.getCurrent()];
    }

    public final char[][][] getPages()
    {
        return (char[][][]) this.getSlot(1);
    }

    public final void setPayload(Object payload)
    {
        this.setSlot(7, payload);
    }

    public final int getTotal()
    {
        return ((int[]) this.getSlot(0))[8];
    }

    public final int getTotalLength()
    {
        return this.countUpTo(this.getPages().length);
    }

    /**
     * Sums the line counts of the pages before limit; for page sizes 2, 3 and 1 with limit 2 this
     * gives 5. A limit above the page count throws.
     */
    private int countUpTo(int limit)
    {
        char[][][] pages = this.getPages();
        int count = 0;
        for (int i = 0; i < limit; i++)
        {
            count += pages[i].length;
        }
        return count;
    }

    public final void advance()
    {
        char[][][] pages = this.getPages();
        int current = ((int[]) this.getSlot(0))[2];
        // Outside mode -3 the index wraps from the last page to 0, and the line position becomes
        // the number of lines before that page. In mode -3 the index stays and the line position
        // becomes the index plus one, capped at total lines minus one, so index 0 with 5 lines
        // gives 1.
        if (((int[]) this.getSlot(0))[1] != -3)
        {
            ((int[]) this.getSlot(0))[2] = current + 1 < pages.length ? current + 1 : 0;
            ((int[]) this.getSlot(0))[8] = this.countUpTo(
                    ((int[]) this.getSlot(0))[2]);
        }
        else
        {
            ((int[]) this.getSlot(0))[8] = Math.min(this.getTotalLength() - 1,
                                                    current + 1);
        }
    }

    public final void retreat()
    {
        char[][][] pages = this.getPages();
        int current = ((int[]) this.getSlot(0))[2];
        // Mirrors advance: the index wraps from 0 to the last page, and in mode -3 the line
        // position becomes the index minus one, floored at 0.
        if (((int[]) this.getSlot(0))[1] != -3)
        {
            ((int[]) this.getSlot(0))[2] = current - 1 >= 0 ? current - 1
                                                            : pages.length - 1;
            ((int[]) this.getSlot(0))[8] = this.countUpTo(
                    ((int[]) this.getSlot(0))[2]);
        }
        else
        {
            ((int[]) this.getSlot(0))[8] = Math.max(0, current - 1);
        }
    }

    /**
     * Mode and page data are kept; only the page index and the line position return to 0, in every
     * mode.
     */
    public final void reset()
    {
        ((int[]) this.getSlot(0))[2] = 0;
        ((int[]) this.getSlot(0))[8] = 0;
    }
}
