package unnamed;

/**
 * Slot layout: 0 is the int state array (1 cursor, 2 page, 3 primary ref id, 4 secondary ref id, 5
 * secondary index, 6 limit, 7 capacity, 8 running item count). 1 holds pages, 2 the entry per
 * page, 3 item indices, 4 and 5 the targets, 6 labels, 7 overflow.
 */
public final class PageNavigator extends SlotArray
{
    public PageNavigator()
    {
        super(8);
        setSlot(0, new int[11]);
    }

    /**
     * Every page starts empty, so counts stay 0 until setEntry runs. Item indices start at -1.
     */
    public final void allocate(int itemCount)
    {
        char[][][] via_pages;
        setSlot(1, via_pages = new char[itemCount][0][0]);

        int[] via_entries;
        setSlot(2, via_entries = new int[itemCount]);

        int[] via_itemIndices;
        setSlot(3, via_itemIndices = new int[itemCount]);

        for (int via_i = 0; via_i < itemCount; via_i++)
        {
            via_itemIndices[via_i] = -1;
        }
    }

    public final void setItemIndex(int slotIndex, int itemIndex)
    {
        int[] via_indices;
        (via_indices = (int[]) getSlot(3))[slotIndex] = itemIndex;
    }

    public final void setEntry(int slotIndex, char[][] items, int entryIndex)
    {
        char[][][] via_pages;
        (via_pages = (char[][][]) getSlot(1))[slotIndex] = items;

        int[] via_entries;
        (via_entries = (int[]) getSlot(2))[slotIndex] = entryIndex;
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
     * Matching is by identity. If the same object is both targets, the primary ref id wins. No
     * match returns -1.
     */
    public final int indexOfTarget(Object target)
    {
        int _index = -1;

        int[] via_state = (int[]) getSlot(0);
        Object via_primary = getSlot(4);
        Object via_secondary = getSlot(5);

        if (via_primary == target)
        {
            _index = via_state[3];
        }
        else if (via_secondary == target)
        {
            _index = via_state[4];
        }

        return _index;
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
        int via_cursor = ((int[]) getSlot(0))[1];
        return via_cursor;
    }

    public final int getPage()
    {
        int via_page = ((int[]) getSlot(0))[2];
        return via_page;
    }

    /**
     * A cursor of -3 means scroll mode. There the running count is left unchanged.
     */
    public final void setPage(int pageIndex)
    {
        int[] via_state;
        (via_state = (int[]) getSlot(0))[2] = pageIndex;

        // update the running item count unless in scroll mode
        if (via_state[1] != -3)
        {
            via_state[8] = countBefore(via_state[2]);
        }
    }

    public final int getCurrentEntry()
    {
        int via_entry = ((int[]) getSlot(2))[getPage()];
        return via_entry;
    }

    public final char[][][] getPages()
    {
        char[][][] via_pages;
        via_pages = (char[][][]) getSlot(1);
        return via_pages;
    }

    public final void setOverflow(Object overflow)
    {
        setSlot(7, overflow);
    }

    public final int getTotal()
    {
        int via_total = ((int[]) getSlot(0))[8];
        return via_total;
    }

    public final int countAll()
    {
        char[][][] via_pages = getPages();
        return countBefore(via_pages.length);
    }

    /**
     * Sums the item counts of pages before pageLimit. Pages of sizes 3, 2 and 4 with a limit of 2
     * give 5. A null page set through setEntry throws.
     */
    private int countBefore(int pageLimit)
    {
        int via_sum = 0;
        int via_i = 0;

        char[][][] via_pages = getPages();

        while (via_i < pageLimit)
        {
            via_sum += via_pages[via_i].length;
            via_i++;
        }

        return via_sum;
    }

    /**
     * Linear mode wraps from the last page to page 0, where the count is 0. Scroll mode leaves the
     * page index unchanged. With no items at all, the count becomes -1.
     */
    public final void nextPage()
    {
        char[][][] via_pages = getPages();
        int[] via_state;
        int via_page = (via_state = (int[]) getSlot(0))[2];

        if (via_state[1] != -3)
        {
            // linear paging mode
            via_state[2] = (via_page + 1) >= via_pages.length ? 0 : (via_page + 1);
            via_state[8] = countBefore(via_state[2]);
        }
        else
        {
            // scroll mode
            via_state[8] = Math.min(countAll() - 1, via_page + 1);
        }
    }

    /**
     * Linear mode wraps from page 0 to the last page.
     */
    public final void prevPage()
    {
        char[][][] via_pages = getPages();
        int[] via_state;
        int via_page = (via_state = (int[]) getSlot(0))[2];

        if (via_state[1] != -3)
        {
            // linear paging mode
            via_state[2] = (via_page - 1) < 0 ? (via_pages.length - 1) : (via_page - 1);
            via_state[8] = countBefore(via_state[2]);
        }
        else
        {
            // scroll mode
            via_state[8] = Math.max(0, via_page - 1);
        }
    }

    /**
     * The cursor, and with it the mode, is kept.
     */
    public final void reset()
    {
        ((int[]) getSlot(0))[2] = 0;
        ((int[]) getSlot(0))[8] = 0;
    }
}
