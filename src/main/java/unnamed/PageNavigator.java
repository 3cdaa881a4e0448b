/*
 * Keeps paging state in the inherited slots: slot 0 is an int state array, 1 holds one char-row
 * page per position, 2 an entry number per position, 3 an item index per position, 4 and 5 the
 * primary and secondary targets, 6 labels and 7 an overflow object. In the state array, index 1 is
 * the cursor, 2 the page, 3 and 4 the target ids, 5 a secondary index, 6 a limit, 7 a capacity and
 * 8 a running total. allocate must run before any page access, because the constructor creates
 * only the state array. A cursor of -3 switches paging from wrapping pages to scrolling the total.
 */
package unnamed;

public final class PageNavigator extends SlotArray
{
    public PageNavigator()
    {
        super(8);
        setSlot(0, new int[11]);
    }

    public final void allocate(int itemCount)
    {
        // Each position starts as an empty page, so line counts can be summed before setEntry
        // fills it.
        setSlot(1, new char[itemCount][0][0]);

        setSlot(2, new int[itemCount]);

        int[] itemIndices;
        setSlot(3, itemIndices = new int[itemCount]);

        for (int i = 0; i < itemCount; i++)
        {
            // -1 marks a position with no item index set.
            itemIndices[i] = -1;
        }
    }

    public final void setItemIndex(int slotIndex, int itemIndex)
    {
        ((int[]) getSlot(3))[slotIndex] = itemIndex;
    }

    public final void setEntry(int slotIndex, char[][] items, int entryIndex)
    {
        ((char[][][]) getSlot(1))[slotIndex] = items;

        ((int[]) getSlot(2))[slotIndex] = entryIndex;
    }

    public final void setLabels(char[][] labels)
    {
        setSlot(6, labels);
    }

    public final char[][] getLabels()
    {
        return (char[][]) getSlot(6);
    }

    public final void setPrimaryTarget(Object target, int refId)
    {
        ((int[]) getSlot(0))[3] = refId;
        setSlot(4, target);
    }

    public final void setSecondaryTarget(Object target, int refId)
    {
        ((int[]) getSlot(0))[4] = refId;
        setSlot(5, target);
    }

    public final void setSecondaryIndex(int index)
    {
        ((int[]) getSlot(0))[5] = index;
    }

    /**
     * Targets are compared by identity, and an unknown target gives -1. If both slots hold the
     * same object, the primary id wins.
     */
    public final int indexOfTarget(Object target)
    {
        int index = -1;

        int[] state = (int[]) getSlot(0);
        Object primary = getSlot(4);
        Object secondary = getSlot(5);

        if (primary == target)
        {
            index = state[3];
        }
        else if (secondary == target)
        {
            index = state[4];
        }

        return index;
    }

    public final void setLimit(int limit)
    {
        ((int[]) getSlot(0))[6] = limit;
    }

    public final void setCapacity(int capacity)
    {
        ((int[]) getSlot(0))[7] = capacity;
    }

    public final void setCursor(int cursor)
    {
        ((int[]) getSlot(0))[1] = cursor;
    }

    public final int getCursor()
    {
        return ((int[]) getSlot(0))[1];
    }

    public final int getPage()
    {
        return ((int[]) getSlot(0))[2];
    }

    public final void setPage(int pageIndex)
    {
        int[] state;
        (state = (int[]) getSlot(0))[2] = pageIndex;

        // update the running item count unless in scroll mode
        if (state[1] != -3)
        {
            // Outside scroll mode the total is recomputed as the lines before the new page.
            state[8] = countBefore(state[2]);
        }
    }

    public final int getCurrentEntry()
    {
        return ((int[]) getSlot(2))[getPage()];
    }

    public final char[][][] getPages()
    {
        return (char[][][]) getSlot(1);
    }

    public final void setOverflow(Object overflow)
    {
        setSlot(7, overflow);
    }

    public final int getTotal()
    {
        return ((int[]) getSlot(0))[8];
    }

    public final int countAll()
    {
        return countBefore(getPages().length);
    }

    /**
     * Sums the line counts of pages 0 to pageLimit-1. Example: pages of 3, 2 and 4 lines give
     * countBefore(2) = 5.
     */
    private int countBefore(int pageLimit)
    {
        int sum = 0;
        int i = 0;

        char[][][] pages = getPages();

        while (i < pageLimit)
        {
            sum += pages[i].length;
            i++;
        }

        return sum;
    }

    public final void nextPage()
    {
        char[][][] pages = getPages();
        int[] state;
        int page = (state = (int[]) getSlot(0))[2];

        // In paging mode the page wraps, so with 3 pages, page 2 moves to 0. In scroll mode the
        // page is kept and the total becomes page+1, capped at countAll()-1.
        if (state[1] != -3)
        {
            // linear paging mode
            state[2] = (page + 1) >= pages.length ? 0 : (page + 1);
            state[8] = countBefore(state[2]);
        }
        else
        {
            // scroll mode
            state[8] = Math.min(countAll() - 1, page + 1);
        }
    }

    public final void prevPage()
    {
        char[][][] pages = getPages();
        int[] state;
        int page = (state = (int[]) getSlot(0))[2];

        // In paging mode page 0 wraps to the last page. In scroll mode the total becomes page-1,
        // floored at 0.
        if (state[1] != -3)
        {
            // linear paging mode
            state[2] = (page - 1) < 0 ? (pages.length - 1) : (page - 1);
            state[8] = countBefore(state[2]);
        }
        else
        {
            // scroll mode
            state[8] = Math.max(0, page - 1);
        }
    }

    /**
     * The cursor is left as it is, so scroll mode persists.
     */
    public final void reset()
    {
        ((int[]) getSlot(0))[2] = 0;
        ((int[]) getSlot(0))[8] = 0;
    }
}
