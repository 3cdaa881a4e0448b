/*
 * Keeps seven pools of twenty GameObject slots, each pool threaded into a doubly linked list
 * ordered by descending baseZ, plus a per-type table of fourteen short columns filled from
 * ItemTable. init builds the tables and lists and then seeds every list through spawnEntry. Later
 * code adds and drops entries with spawnEntry and removeEntry, and finds them by typeId through
 * findSlot and its wrappers. Each tick, updateAll walks only the list named by dog.shownScene. It
 * runs per-type behaviour (random timed scene events, blinking, a timed switch-off, movement) and
 * then advances each object's frame. Movement reads and writes the class-wide heading and
 * turnTimer, so all moving entities share one direction and one turn countdown.
 */
package orig;

/**
 * Holds only static state and methods, so these tables exist once for the whole program.
 */
public abstract class EntityManager extends GameBase 
{
	
	
    /**
     * Seven lists of twenty slots each. A slot is free when its object's typeId is -1, and
     * spawnEntry replaces the whole object when it reuses the slot.
     */
    public static GameObject[][] objects;
    /**
     * First slot of each list in link order, or -1 when the list is empty.
     */
    public static byte[] headIndex;
    /**
     * Free slots left in each list. A value of 20 means empty, and findSlot and nextActive test
     * this instead of headIndex.
     */
    public static byte[] freeCount;
    /**
     * Per-slot forward links within a list, -1 at the tail. Bytes are enough because slot numbers
     * stay below 20.
     */
    public static byte[][] nextIndex;
    /**
     * Per-slot backward links, -1 at the head. removeEntry and spawnEntry must keep them in step
     * with nextIndex.
     */
    public static byte[][] prevIndex;
    /**
     * Indexed by typeId 0 to 70, fourteen columns per row. Columns 11 and 12 of rows 52 and 53 are
     * rewritten at run time by startAmbientFor and startAmbientAt.
     */
    public static short[][] typeTable;
    /**
     * Cursor slot in the list of dog.shownScene, or -1. selectFirstActive sets it, and removeEntry
     * moves it when its entry is removed.
     */
    public static int selectedSlot;
    /**
     * Written by every findSlot call, so it names the last list searched, not necessarily a list
     * where anything was found.
     */
    public static int lastList;
    /**
     * One direction shared by every entity that moveStep drives, and every setFacing call
     * overwrites it. moveStep keeps its own turns within 0 to 255 with a 0xff mask.
     */
    public static int heading;
    /**
     * Steps left before kinds 29, 31 and 55 pick a new heading. It is one counter for all of them.
     */
    public static int turnTimer;
    /**
     * Clock time at which the next ambient event may start, or 0 when none is pending. It is
     * shared by every type-53 object.
     */
    public static long nextAmbientTime;
    /**
     * Only the outer arrays are made here. init allocates the per-list arrays and the type rows,
     * so no list may be touched before init runs.
     */
    static
    {
    	nextAmbientTime = 0L;
    	objects = new GameObject[7][];
    	headIndex = new byte[7];
    	freeCount = new byte[7];
    	nextIndex = new byte[7][];
    	prevIndex = new byte[7][];
    	typeTable = new short[71][];
    	selectedSlot = -1;
    	lastList = -1;
    }
    
    /**
     * Rebuilds everything from scratch. The steps run in this order because spawnEntry needs the
     * emptied lists and selectFirstActive needs the spawned entries.
     */
    public static void init()
    {
        clearTables();
        initTypeTable();
        for(int i = 0; i < 7; i++)
        {
            objects[i] = new GameObject[20];
            for(int j = 0; j < 20; j++)
            {
                // Every slot gets an object now, so a free slot is never null. spawnEntry later
                // swaps in a fully built object.
                objects[i][j] = new GameObject();
            }

            nextIndex[i] = new byte[20];
            prevIndex[i] = new byte[20];
            for(int k = 0; k < 20; k++)
            {
                // typeId -1 is the free marker that spawnEntry scans for.
                objects[i][k].typeId = -1;
                nextIndex[i][k] = -1;
                prevIndex[i][k] = -1;
            }

            // A freeCount of 20 together with a head of -1 is the empty-list state that spawnEntry
            // and findSlot expect.
            freeCount[i] = 20;
            headIndex[i] = -1;
        }

        dog.bowlFood = 3;
        dog.bowlDrink = 18;
        loadSpawns();
        selectFirstActive();
    }
    
    /**
     * Drops all rows and per-list arrays but keeps the outer arrays. Until initTypeTable and init
     * refill them, any list or type lookup meets a null.
     */
    public static void clearTables()
    {
        for(int i = 0; i < 71; i++)
        {
            typeTable[i] = null;
        }

        for(int j = 0; j < 7; j++)
        {
            objects[j] = null;
            nextIndex[j] = null;
            prevIndex[j] = null;
        }

    }
    
    /**
     * Gives every type the same default row, then overlays the entries in ItemTable.itemData. A
     * type with no itemData row keeps only the defaults.
     */
    public static void initTypeTable()
    {
        for(int i = 0; i < 71; i++)
        {
            typeTable[i] = new short[14];
        }

        for(int i = 0; i < 71; i++)
        {
            // Types 49 and 50 differ from the others only in column 1, with 55 instead of 54.
            // Column 0 is never set here and stays 0 unless itemData writes it.
            if(i == 49 || i == 50)
            {
                typeTable[i][1] = 55;
            }
            else
            {
                typeTable[i][1] = 54;
            }
            typeTable[i][3] = 0;
            typeTable[i][4] = 0;
            typeTable[i][5] = 0;
            typeTable[i][6] = 0;
            typeTable[i][7] = 0;
            typeTable[i][8] = 0;
            typeTable[i][2] = -1;
            typeTable[i][9] = -1;
            typeTable[i][10] = -1;
            typeTable[i][11] = 0;
            typeTable[i][12] = -1;
            typeTable[i][13] = -1;
        }

        // Each itemData row is a type id followed by column/value pairs, so a row must have odd
        // length or the value read runs past its end. The type must be below 71 and each column
        // below 14. For example, a row {5, 2, 7} sets typeTable[5][2] to 7, and a later row
        // writing the same cell wins.
        for(int j = 0; j < ItemTable.itemData.length; j++)
        {
            short type = ItemTable.itemData[j][0];
            int k = 1;
            while(k < ItemTable.itemData[j].length) 
            {
                short column = ItemTable.itemData[j][k++];
                short value = ItemTable.itemData[j][k++];
                typeTable[type][column] = value;
            }
        }

    }
    
    public static void loadSpawns()
    {
        // All spawns share one startTime, so their timers start together. The z of 500 on 52 and 53
        // keeps both at the head of every list, with 52 first.
        long curTime = DogGame.timerClock;
        // Of the flag values used, 257, 261, 513 and 521 have bit 1, so nextActive can stop on
        // those entries, while 4, 258, 260 and 262 do not. Only 258 and 262 have bit 2, the bit
        // that activate sets and that moveStep and moveBounded require.
        spawnEntry(0, 52, 0, 0, 500, 4, curTime);
        spawnEntry(0, 53, 0, 0, 500, 4, curTime);
        spawnEntry(0, 28, 40, 0, 155, 260, curTime);
        spawnEntry(0, 27, 40, 0, 108, 260, curTime);
        spawnEntry(0, 25, 80, 112, 255, 257, curTime);
        spawnEntry(0, 26, 280, 64, 256, 261, curTime);
        spawnEntry(0, 69, 140, 0, 210, 262, curTime);
        spawnEntry(0, 45, 10, 10, 0, 521, curTime);
        spawnEntry(0, 46, 50, 95, 0, 521, curTime);
        spawnEntry(0, 47, 5, 50, 0, 521, curTime);
        spawnEntry(0, 48, 95, 50, 0, 521, curTime);
        spawnEntry(1, 52, 0, 0, 500, 4, curTime);
        spawnEntry(1, 53, 0, 0, 500, 4, curTime);
        spawnEntry(1, 29, 176, 16, 256, 257, curTime);
        spawnEntry(1, 30, 232, 72, 256, 257, curTime);
        spawnEntry(1, 45, 10, 10, 0, 521, curTime);
        spawnEntry(1, 46, 50, 95, 0, 521, curTime);
        spawnEntry(1, 47, 5, 50, 0, 521, curTime);
        spawnEntry(1, 48, 95, 50, 0, 521, curTime);
        spawnEntry(2, 52, 0, 0, 500, 4, curTime);
        spawnEntry(2, 53, 0, 0, 500, 4, curTime);
        spawnEntry(2, 31, 208, 16, 224, 257, curTime);
        spawnEntry(2, 33, 160, 128, 128, 258, curTime);
        spawnEntry(2, 32, 56, 104, 256, 257, curTime);
        spawnEntry(2, 45, 10, 10, 0, 521, curTime);
        spawnEntry(2, 46, 50, 95, 0, 521, curTime);
        spawnEntry(2, 47, 5, 50, 0, 521, curTime);
        spawnEntry(2, 48, 95, 50, 0, 521, curTime);
        spawnEntry(3, 52, 0, 0, 500, 4, curTime);
        spawnEntry(3, 53, 0, 0, 500, 4, curTime);
        spawnEntry(3, 34, 16, 0, 208, 257, curTime);
        spawnEntry(3, 35, 224, 0, 256, 257, curTime);
        spawnEntry(3, 36, 160, 0, 80, 261, curTime);
        spawnEntry(3, 45, 10, 10, 0, 521, curTime);
        spawnEntry(3, 46, 50, 95, 0, 521, curTime);
        spawnEntry(3, 47, 5, 50, 0, 521, curTime);
        spawnEntry(3, 48, 95, 50, 0, 521, curTime);
        spawnEntry(4, 52, 0, 0, 500, 4, curTime);
        spawnEntry(4, 53, 0, 0, 500, 4, curTime);
        spawnEntry(4, 37, 224, 32, 256, 257, curTime);
        spawnEntry(4, 39, 0, 0, 224, 257, curTime);
        spawnEntry(4, 45, 10, 10, 0, 521, curTime);
        spawnEntry(4, 46, 50, 95, 0, 521, curTime);
        spawnEntry(4, 47, 5, 50, 0, 521, curTime);
        spawnEntry(4, 48, 95, 50, 0, 521, curTime);
        spawnEntry(5, 52, 0, 0, 500, 4, curTime);
        spawnEntry(5, 53, 0, 0, 500, 4, curTime);
        spawnEntry(5, 41, -48, 0, 280, 261, curTime);
        spawnEntry(5, 40, 264, 80, 256, 261, curTime);
        spawnEntry(5, 45, 10, 10, 0, 521, curTime);
        spawnEntry(5, 46, 50, 95, 0, 521, curTime);
        spawnEntry(5, 47, 5, 50, 0, 521, curTime);
        spawnEntry(5, 48, 95, 50, 0, 521, curTime);
        spawnEntry(6, 52, 0, 0, 500, 4, curTime);
        spawnEntry(6, 53, 0, 0, 500, 4, curTime);
        spawnEntry(6, 43, 50, 30, 0, 513, curTime);
        spawnEntry(6, 42, 50, 50, 0, 513, curTime);
        spawnEntry(6, 44, 50, 70, 0, 513, curTime);
        spawnEntry(6, 46, 50, 95, 0, 521, curTime);
    }
    
    // Puts a new object into a free slot and links it into the list, which is kept ordered by descending baseZ.
    public static void spawnEntry(int listNum, int type, int baseX, int baseY, int baseZ, int flags, long startTime)
    {
        byte cursor = headIndex[listNum];
        int err = 0;
        byte slot;
        byte prev;
        byte next;
        // An empty list takes slot 0 and resets freeCount to 20 before the decrement below.
        if(cursor == -1)
        {
            slot = 0;
            prev = -1;
            next = -1;
            freeCount[listNum] = 20;
        } else
        {
        	// A full list drops the request. The scan below depends on this check, because with no
        	// free slot it would run past index 19.
        	if (freeCount[listNum] == 0) return;
            slot = 0;
            while( objects[listNum][slot].typeId != -1 )
            {
            	slot++;
            }
            // A baseZ above the head's puts the new entry first. Otherwise the walk stops at the
            // first entry with a lower baseZ, so entries with an equal baseZ keep spawn order and
            // the new one goes after them.
            if(baseZ > objects[listNum][cursor].baseZ)
            {
                prev = -1;
                next = cursor;
            } else
            {
                byte nextSlot = nextIndex[listNum][cursor];
                while(nextSlot != -1) 
                {
                    cursor = nextSlot;
                    nextSlot = nextIndex[listNum][cursor];
                    if(baseZ > objects[listNum][cursor].baseZ)
                    {
                        nextSlot = -1;
                    }
                }
                prev = prevIndex[listNum][cursor];
                next = cursor;
                // If baseZ is still not above cursor here, the walk reached the tail, so the entry
                // is appended. Example: in a list of z 500, 500, 155, a new z 108 goes after 155,
                // and a new z 255 goes between the second 500 and 155.
                if(baseZ <= objects[listNum][cursor].baseZ)
                {
                    prev = cursor;
                    next = -1;
                }
            }
        }
        // The slot gets a newly built object instead of having the freed object's fields reset.
        objects[listNum][slot] = new GameObject(type, baseX, baseY, baseZ, flags, startTime);
        prevIndex[listNum][slot] = prev;
        nextIndex[listNum][slot] = next;
        // Both neighbours are patched. A prev of -1 makes the new slot the head.
        if(next != -1)
        {
            prevIndex[listNum][next] = slot;
        }
        if(prev == -1)
        {
            headIndex[listNum] = slot;
        } else
        {
            nextIndex[listNum][prev] = slot;
        }
        freeCount[listNum]--;
        // The initial motion is chosen by spawn type, but startMotion switches on kind, so an
        // object whose kind startMotion does not list gets no motion.
        switch(type)
        {
        default:
            break;

        case 5:
        case 6:
        case 7:
        case 66:
        case 68:
            startMotion(slot, listNum, 32);
            break;

        case 8:
            startMotion(slot, listNum, 64);
            break;
        }
    }
    
    /**
     * Unlinks and frees a slot. It returns the slot that followed it, wrapping to the head after
     * the tail, moved on to the first entry with flag bit 1.
     */
    public static final int removeEntry(int entryNum, int listNum)
    {
        freeCount[listNum]++;
        // Only typeId is cleared. The removed slot keeps its own next and prev links until it is
        // reused.
        objects[listNum][entryNum].typeId = -1;
        byte prev = prevIndex[listNum][entryNum];
        byte next = nextIndex[listNum][entryNum];
        if(prev == -1)
        {
            headIndex[listNum] = next;
        } else
        {
            nextIndex[listNum][prev] = next;
        }
        if(next != -1)
        {
            prevIndex[listNum][next] = prev;
        } else
        {
            // Removing the tail wraps the answer to the head.
            next = headIndex[listNum];
        }
        // If the candidate lacks bit 1, nextActive searches onward from it.
        if((objects[listNum][next].flags & 1) == 0)
        {
            next = (byte)nextActive(listNum, next);
        }
        // The cursor moves only when the removed slot is the one selected in the shown scene. A
        // removal in any other list leaves it alone.
        if(selectedSlot == entryNum && dog.shownScene == listNum)
        {
            selectedSlot = next;
        }
        return next;
    }

    /**
     * Runs one tick for the shown scene's list only. Entries in other lists are not stepped, but
     * their elapsed time still grows because it is measured from startTime.
     */
    public static final void updateAll()
    {
        int list = dog.shownScene;
        // A removal inside the body still lets the loop advance, because removeEntry leaves the
        // removed slot's nextIndex in place.
        for(byte slot = headIndex[list]; slot != -1; slot = nextIndex[list][slot])
        {
            short type = objects[list][slot].typeId;
            long newTime;
            // Elapsed time since the startTime. It is clamped to 0 so that a startTime in the future does
            // not hand updateFrame a negative time.
            if((newTime = DogGame.timerClock - objects[list][slot].startTime) < 0L)
            {
                newTime = 0L;
            }
            switch(type)
            {
            default:
                break;

            case 53:
            {
                if(maybeStartAmbient(list, slot))
                {
                    // startAmbientAt has just reset the startTime, so the frame restarts from zero.
                    newTime = 0L;
                }
                break;
            }

            case 51:
            {
                long elapsed;
                // Type 51 removes itself once 4000 has passed since its startTime. Before that it shows
                // in even half-second periods: elapsed 1200 is period 2 and active, while 1700 is
                // period 3 and inactive.
                if((elapsed = DogGame.timerClock - objects[list][slot].startTime) > 4000L)
                {
                    removeEntry(slot, list);
                    break;
                }
                // blinks every 500 ms
                if((elapsed / 500L) % 2L == 0L)
                {
                    activate(list, slot);
                } else
                {
                    deactivate(list, slot);
                }
                break;
            }

            case 26:
            {
                // Once type 26 is active and more than 4000 has passed since its startTime, it switches
                // itself off. It then turns on the first type 28 in list 0, whichever list is
                // active.
                if((objects[list][slot].flags & 2) != 0 && DogGame.timerClock - objects[list][slot].startTime > 4000L)
                {
                    deactivate(list, slot);
                    int targetSlot;
                    if((targetSlot = findSlot(28, 0)) != -1)
                    {
                        activate(0, targetSlot);
                        dog.bowlDrink = 18;
                    }
                }
                break;
            }

            // These types drift and bounce inside a box with their own velocity. The group below
            // walks along the shared heading.
            case 19:
            case 18:
            case 17:
            case 16:
            case 15:
            case 12:
                moveBounded(list, slot);
                break;

            case 5: 
            case 6: 
            case 7: 
            case 8:
            case 66:
            case 68:
                moveStep(list, slot);
                break;
            }
            // Every entry gets its frame advanced with the elapsed time, after any activate or
            // deactivate above has reset it with updateFrame(0).
            objects[list][slot].updateFrame(newTime);
        }

    }
    
    /**
     * Returns true only on the tick where an ambient event is started for this type-53 object.
     */
    public static boolean maybeStartAmbient(int list, int slot)
    {
        // Indexed by the non-negative values drawn from eventTable.
        String ambientNames[] = {
            "birdflock", "leaf", "bee", "ducks", "butterfly", "light", "balloon", "fish", "", "fishbowl"
        };
        // ten entries per list: the scene set, then nine sound choices (-1 = none)
        int eventTable[] = { 
            0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 2, 6, 6, 0, 7, 7, 
            0, 7, 6, 7, 3, 1, 1, 1, 1, 1, 1, 
            1, 1, 1, 4, 3, 3, 3, 3, 4, 4, 4, 
            4, 4, 5, 2, 2, 2, 2, 2, 2, 2, 2, 
            2, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5
        };

        GameObject object = objects[list][slot];
        // A nextAmbientTime of 0 means nothing is pending. A new event is scheduled only while this
        // object's frame is -1, at 2000 plus randomInt(8000) after now.
        if(nextAmbientTime == 0L)
        {
            if(object.frame == -1)
            {
                nextAmbientTime = DogGame.timerClock + 2000L + MathUtil.randomInt(8000);
            }
        } else
        if(nextAmbientTime < DogGame.timerClock)
        {
            // The pending time is cleared before the draw, so a -1 draw just waits for the frame
            // to reach -1 again to reschedule. List 1 has nine -1 choices and never starts an
            // event, and lists 0, 3, 5 and 6 always draw the same entry.
            nextAmbientTime = 0L;
            int ambientIdx;
            // The row for this list starts at list*10, and adding 1 + randomInt(9) skips its
            // first column. For list 2 the row is 2,6,6,0,7,7,0,7,6,7: scene set 2, with balloon,
            // birdflock or fish.
            if((ambientIdx = eventTable[list * 10 + (1 + MathUtil.randomInt(9))]) != -1)
            {
                startAmbientAt(ambientNames[ambientIdx], eventTable[list * 10], list, slot);
                return true;
            }
        }
        return false;
    }

    public static void startAmbientAt(String entryName, int sceneSet, int list, int slot)
    {
        // The choice goes into the type-53 row of typeTable, columns 12 and 11, so it applies to
        // every type-53 object. Resetting the startTime restarts this object's elapsed time in
        // updateAll.
        int entry = GameScene2.sceneSets[sceneSet].findEntry(entryName);
        typeTable[53][12] = (short)entry;
        typeTable[53][11] = (short)sceneSet;
        objects[list][slot].startTime = DogGame.timerClock;
    }

    /**
     * Same as startAmbientAt but for the type-52 row. The slot found in list listNum is used as an
     * index, so that list must hold a type-52 entry.
     */
    public static void startAmbientFor(String entryName, int sceneSet, int listNum)
    {
        int entry = GameScene2.sceneSets[sceneSet].findEntry(entryName);
        typeTable[52][12] = (short)entry;
        typeTable[52][11] = (short)sceneSet;
        int list;
        // This findSlot call also sets lastList to listNum.
        int slot = findSlot(52, list = listNum);
        objects[list][slot].startTime = DogGame.timerClock;
    }

    /**
     * The mask -3 clears only bit 2. The frame then restarts at time 0, and activate mirrors this
     * by setting the bit.
     */
    public static final void deactivate(int list, int slot)
    {
        objects[list][slot].flags &= -3;
        objects[list][slot].updateFrame(0L);
    }

    public static final void activate(int list, int slot)
    {
        objects[list][slot].flags |= 2;
        objects[list][slot].updateFrame(0L);
    }

    /**
     * Sets the cursor to the head of the shown list, or -1 when that list is empty. A head without
     * bit 1 goes to nextActive, which tests the head itself only after a full lap.
     */
    public static final void selectFirstActive()
    {
        byte slot = headIndex[dog.shownScene];
        int list;
        if((selectedSlot = slot) != -1 && ((objects[list = dog.shownScene][selectedSlot].flags & 1) == 0))
        {
            selectedSlot = nextActive(list, selectedSlot);
        }
    }

    /**
     * Steps forward from slot, wrapping from tail to head, until it finds an entry with
     * flag bit 1. The start slot is tested only after a full lap. An empty list returns
     * slot unchanged. A non-empty list needs at least one entry with bit 1, or the loop
     * does not end.
     */
    public static final int nextActive(int list, int slot)
    {
        if(freeCount[list] < 20)
        {
            do
            {
                if((slot = nextIndex[list][slot]) == -1)
                {
                    slot = headIndex[list];
                }
            } while((objects[list][slot].flags & 1) == 0);
        }
        return slot;
    }

    /**
     * Walks the links, so freed slots are never counted. An empty list gives 0.
     */
    public static final int countType(int typeNum, int list)
    {
        byte slot = headIndex[list];
        int out = 0;
        if(slot == -1)
        {
            return 0;
        }
        while(slot != -1) 
        {
            if(objects[list][slot].typeId == typeNum)
            {
                out++;
            }
            slot = nextIndex[list][slot];
        }
        return out;
    }

    /**
     * A list of -1 searches lists 0 to 6 for the first one holding typeNum.
     */
    public static GameObject findEntry(int typeNum, int list)
    {
        int slotId;
        if(list == -1)
        {
            list = findOwner(typeNum);
        }
        // Returns the object held in the array, so changes a caller makes show up in the list.
        if(list != -1 && (slotId = findSlot(typeNum, list)) != -1)
        {
            return objects[list][slotId];
        }
        return null;
    }

    /**
     * Returns the lowest list number holding typeNum, or -1. lastList is left at that list, or at
     * 6 when no list holds it.
     */
    public static int findOwner(int typeNum)
    {
        for(int list = 0; list < 7; list++)
        {
            if(findSlot(typeNum, list) != -1)
            {
                return list;
            }
        }

        return -1;
    }

    /**
     * Returns the slot only; the list it was found in is left in lastList.
     */
    public static int findFirstSlot(int typeNum)
    {
        for(int list = 0; list < 7; list++)
        {
            int out;
            if((out = findSlot(typeNum, list)) != -1)
            {
                return out;
            }
        }

        return -1;
    }

    /**
     * Returns the first slot in list order with this typeId, or -1. Every call stores list in
     * lastList, so after findFirstSlot, lastList names the list of the hit, or 6 after a miss.
     */
    public static int findSlot(int typeNum, int list)
    {
        lastList = list;
        // An empty list returns -1 without reading headIndex.
        if(freeCount[list] == 20)
        {
            return -1;
        }
        for(byte slot = headIndex[list]; slot != -1;)
        {
            if(objects[list][slot].typeId == typeNum)
            {
                return slot;
            }
            slot = nextIndex[list][slot];
        }

        return -1;
    }

    /**
     * Gives an entry its starting motion by kind. Kinds 50 and 56 ignore the heading passed in,
     * kinds 29, 31, 41 to 44, 49, 55 and 57 add randomInt(64) - 32 to it, and kind 38 uses it as
     * is. Unlisted kinds get nothing.
     */
    public static void startMotion(int entryNum, int listNum, int heading)
    {
        switch(objects[listNum][entryNum].kind)
        {
        default:
            break;

        case 38:
        {
            setFacing(entryNum, listNum, 1, heading);
            break;
        }

        case 50:
        {
            setFacing(entryNum, listNum, 32, 163);
            break;
        }

        case 49:
        case 57:
        case 41:
        case 42:
        case 43:
        case 44:
        {
            setVelocity(entryNum, listNum, 8 + MathUtil.randomInt(8), heading + (MathUtil.randomInt(64) - 32));
            break;
        }

        case 29:
        case 55:
        {
            setFacing(entryNum, listNum, 10, heading + (MathUtil.randomInt(64) - 32));
            break;
        }

        case 31:
        {
            setFacing(entryNum, listNum, 8, heading + (MathUtil.randomInt(64) - 32));
            break;
        }

        case 56:
        {
            setFacing(entryNum, listNum, 8, 64);
            break;
        }
        }
    }

    /**
     * Here velX and velZ hold the X and Z velocity, which moveBounded applies as value >>
     * 16 per step.
     */
    public static final void setVelocity(int entryNum, int listNum, int speed, int heading)
    {
        // Only the velocity is set. The shared heading, the flags and speedStep are left as they
        // were, unlike in setFacing.
        objects[listNum][entryNum].velX = speed * MathUtil.sin(heading);
        objects[listNum][entryNum].velZ = speed * MathUtil.cos(heading);
    }

    /**
     * Restarts an entity's walk. It returns on entryNum -1 (a findSlot miss), clears the held bit
     * 0x40, makes heading the shared direction, then sets the speed by kind.
     */
    public static final void setFacing(int entryNum, int listNum, int speed, int heading)
    {
        if(entryNum == -1)
        {
            return;
        }
        objects[listNum][entryNum].flags &= -65;
        // The class name is needed because the parameter shadows the static field. Without it, the
        // assignment would only change the parameter.
        EntityManager.heading = heading;
        switch(objects[listNum][entryNum].kind)
        {
        case 38:
        {
            // Kind 38 takes the new speed only when this flag is set. Otherwise its velX stays as
            // it was, though the shared heading still changes.
            if(RhythmGame.page768Rewarded)
            {
                objects[listNum][entryNum].velX = speed;
            }
            break;
        }

        case 56:
        {
            objects[listNum][entryNum].velX = speed;
            break;
        }

        case 31:
        {
            objects[listNum][entryNum].velX = speed;
            // turnTimer is a single static shared by all entities.
            turnTimer = (byte)(1 + MathUtil.randomInt(6));
            break;
        }

        case 55:
        case 29:
        {
            objects[listNum][entryNum].velX = speed;
            turnTimer = (byte)(1 + MathUtil.randomInt(6));
            break;
        }

        // Other kinds ignore speed and start a speed ramp: velX 0, velZ 32768 and
        // a step of 2048 in speedStep. moveStep turns this into speed as velZ >> 14.
        default:
        {
            objects[listNum][entryNum].speedStep = 2048;
            objects[listNum][entryNum].velX = 0;
            objects[listNum][entryNum].velZ = 32768;
            break;
        }
        }
    }

    /**
     * Zeroes both velocity parts, ignoring entryNum -1 and list numbers of 7 or more. For default
     * kinds, moveStep then restarts the ramp from velZ 0, and velX reaches 1 after 8 steps of
     * 2048, since 16384 >> 14 is 1.
     */
    public static void stopEntity(int entryNum, int listNum)
    {
        if(entryNum == -1 || listNum >= 7)
        {
            return;
        }
        objects[listNum][entryNum].velX = 0;
        objects[listNum][entryNum].velZ = 0;
    }

    /**
     * Moves an active entity by its velocity, bounces it off the box X 48 to 192 and Z 80 to 200
     * by clamping and flipping the sign, decays the speed, then refreshes its screen position.
     * Example: baseX 190 with velX 327680 (5 after the shift) gives 195, which is clamped to 192
     * with velX -327680 and then decayed to -325632.
     */
    public static void moveBounded(int listNum, int entryNum)
    {
        if((objects[listNum][entryNum].flags & 2) != 0)
        {
            short baseX = objects[listNum][entryNum].baseX;
            short baseZ = objects[listNum][entryNum].baseZ;
            int velX = objects[listNum][entryNum].velX;
            int velZ = objects[listNum][entryNum].velZ;
            // The bits above 16 give the whole-unit step. The cast to short keeps the result in
            // the field's type before the bounds are checked.
            short nextX = (short)(baseX + (velX >> 16));
            short nextZ = (short)(baseZ + (velZ >> 16));
            if(nextX < 48)
            {
                nextX = 48;
                velX = -velX;
            }
            if(nextX > 192)
            {
                nextX = 192;
                velX = -velX;
            }
            if(nextZ < 80)
            {
                nextZ = 80;
                velZ = -velZ;
            }
            if(nextZ > 200)
            {
                nextZ = 200;
                velZ = -velZ;
            }
            // Each velocity component then decays toward zero by speedStep and stops at 0 rather than
            // overshooting. For example, 196608 with speedStep 2048 becomes 194560.
            if(velX < 0 && (velX += objects[listNum][entryNum].speedStep) > 0)
            {
                velX = 0;
            }
            if(velX > 0 && (velX -= objects[listNum][entryNum].speedStep) < 0)
            {
                velX = 0;
            }
            if(velZ < 0 && (velZ += objects[listNum][entryNum].speedStep) > 0)
            {
                velZ = 0;
            }
            if(velZ > 0 && (velZ -= objects[listNum][entryNum].speedStep) < 0)
            {
                velZ = 0;
            }
            // baseY is never changed here; it only feeds toScreenY.
            objects[listNum][entryNum].baseX = nextX;
            objects[listNum][entryNum].baseZ = nextZ;
            objects[listNum][entryNum].velX = velX;
            objects[listNum][entryNum].velZ = velZ;
            objects[listNum][entryNum].drawX = toScreenX(nextX, nextZ);
            objects[listNum][entryNum].drawY = toScreenY(nextX, objects[listNum][entryNum].baseY, nextZ);
        }
    }
    
    /**
     * Moves entities that are active (flag 2) and not held (0x40) along the shared heading by
     * velX. Flag 0x80 reverses both axes and 0x400 reverses Z only; 0x80 is checked first.
     */
    public static final void moveStep(int listNum, int entryNum)
    {
        if((objects[listNum][entryNum].flags & 2) != 0)
        {
            if((objects[listNum][entryNum].flags & 0x40) == 0)
            {
                if((objects[listNum][entryNum].flags & 0x80) != 0)
                {
                    // The shift applies to the product, because compound assignment binds last.
                    // The result is narrowed back to the field's type implicitly.
                    objects[listNum][entryNum].baseX -= objects[listNum][entryNum].velX * MathUtil.sin(heading) >> 16;
                    objects[listNum][entryNum].baseZ -= objects[listNum][entryNum].velX * MathUtil.cos(heading) >> 16;
                } else
                if((objects[listNum][entryNum].flags & 0x400) != 0)
                {
                    objects[listNum][entryNum].baseX += objects[listNum][entryNum].velX * MathUtil.sin(heading) >> 16;
                    objects[listNum][entryNum].baseZ -= objects[listNum][entryNum].velX * MathUtil.cos(heading) >> 16;
                } else
                {
                    objects[listNum][entryNum].baseX += objects[listNum][entryNum].velX * MathUtil.sin(heading) >> 16;
                    objects[listNum][entryNum].baseZ += objects[listNum][entryNum].velX * MathUtil.cos(heading) >> 16;
                }
                // Clamps to the same box as moveBounded but flips no velocity. The kind switch
                // below decides how the entity turns.
                boolean hitBounds = false;
                if(objects[listNum][entryNum].baseX < 48)
                {
                    objects[listNum][entryNum].baseX = 48;
                    hitBounds = true;
                }
                if(objects[listNum][entryNum].baseX > 192)
                {
                    objects[listNum][entryNum].baseX = 192;
                    hitBounds = true;
                }
                if(objects[listNum][entryNum].baseZ < 80)
                {
                    objects[listNum][entryNum].baseZ = 80;
                    hitBounds = true;
                }
                if(objects[listNum][entryNum].baseZ > 200)
                {
                    objects[listNum][entryNum].baseZ = 200;
                    hitBounds = true;
                }
                // Hitting a bound toggles 0x80 for default kinds, 38 and 50, reversing direction
                // on the next step. Kind 56 turns the shared heading by -10, and 29, 31 and 55
                // turn it by +32, both modulo 256.
                switch(objects[listNum][entryNum].kind)
                {
                // setFacing resets velX to 0 and velZ to 32768, and the check just below raises
                // velZ to 34816 and velX to 34816 >> 14 = 2 in the same call. Later steps keep
                // velX at 2, since it is no longer below 1. The bounce also sets the shared
                // heading to 163 for every entity.
                default:
                    if(hitBounds)
                    {
                        if((objects[listNum][entryNum].flags & 0x80) != 0)
                        {
                            objects[listNum][entryNum].flags &= -129;
                        } else
                        {
                            objects[listNum][entryNum].flags |= 0x80;
                        }
                        setFacing(entryNum, listNum, 1, 163);
                    }
                    if(objects[listNum][entryNum].velX < 1)
                    {
                        objects[listNum][entryNum].velZ += objects[listNum][entryNum].speedStep;
                        objects[listNum][entryNum].velX = (objects[listNum][entryNum].velZ) >> 14;
                    }
                    break;

                // Kind 38 only flips direction. It keeps its speed and leaves the shared heading
                // alone.
                case 38:
                {
                    if(hitBounds)
                    {
                        if((objects[listNum][entryNum].flags & 0x80) != 0)
                        {
                            objects[listNum][entryNum].flags &= -129;
                        } else
                        {
                            objects[listNum][entryNum].flags |= 0x80;
                        }
                    }
                    break;
                }

                case 56:
                {
                    if(hitBounds)
                    {
                        heading -= 10;
                        heading &= 0xff;
                    }
                    break;
                }
                case 50:
                {
                    if(hitBounds)
                    {
                        if((objects[listNum][entryNum].flags & 0x80) != 0)
                        {
                            objects[listNum][entryNum].flags &= -129;
                        } else
                        {
                            objects[listNum][entryNum].flags |= 0x80;
                        }
                        setFacing(entryNum, listNum, 32, 163);
                    }
                    // Kind 50 keeps ramping up to 32. Starting from velZ 32768 in steps of
                    // 2048, it takes 240 steps to reach 524288.
                    if(objects[listNum][entryNum].velX < 32)
                    {
                        objects[listNum][entryNum].velZ += objects[listNum][entryNum].speedStep;
                        objects[listNum][entryNum].velX = (objects[listNum][entryNum].velZ) >> 14;
                    }
                    break;
                }

                case 29:
                case 31:
                case 55:
                {
                    if(hitBounds)
                    {
                        heading += 32;
                        heading &= 0xff;
                    }
                    // The shared turnTimer counts down steps. At zero a new heading within
                    // randomInt(21) - 10 of the current one is set, and setFacing restarts the
                    // timer. The 0xff mask wraps it, so 5 - 10 = -5 becomes 251.
                    if(turnTimer > 0)
                    {
                        turnTimer--;
                    } else
                    {
                        int nextheading;
                        nextheading = (heading + MathUtil.randomInt(21)) - 10;
                        nextheading &= 0xff;
                        switch(objects[listNum][entryNum].kind)
                        {
                        default:
                            setFacing(entryNum, listNum, 8, nextheading);
                            break;

                        case 29:
                        case 55:
                        case 56:
                        {
                            setFacing(entryNum, listNum, 10, nextheading);
                            break;
                        }
                        }
                    }
                    break;
                }
                }
                // The screen position is recomputed after any clamp, so it matches the stored base
                // position.
                objects[listNum][entryNum].drawX = toScreenX(objects[listNum][entryNum].baseX, objects[listNum][entryNum].baseZ);
                objects[listNum][entryNum].drawY = toScreenY(objects[listNum][entryNum].baseX, objects[listNum][entryNum].baseY, objects[listNum][entryNum].baseZ);
            }
        }
    }
    
    /**
     * cooldown acts as a per-entity cooldown: after a reaction it is set to 10, and the entity
     * skips the next 10 calls. targetY is compared against baseZ.
     */
    public static final void updateTargets(int targetX, int targetZ, int listNum)
    {
        if(listNum >= 7)
        {
            return;
        }
        byte slot;
        if((slot = headIndex[listNum]) == -1)
        {
            return;
        }
        while(slot != -1) 
        {
            // A positive cooldown skips the range check for this call, and it counts down whether
            // or not the target is near.
            if(objects[listNum][slot].cooldown > 0)
            {
                objects[listNum][slot].cooldown--;
            } else
            {
                switch(objects[listNum][slot].kind)
                {
                default:
                    break;

                case 29:
                case 31:
                case 38:
                case 50:
                case 55:
                case 56:
                {
                    // Both groups use range 20, so they react when the squared distance is below
                    // 800. For example, dx 20 and dz 19 give 761 and react, while dx 20 and dz 20
                    // give 800 and do not.
                    if(attackIfNear(slot, listNum, targetX, targetZ, 20))
                    {
                        objects[listNum][slot].cooldown = 10;
                    }
                    break;
                }

                case 41:
                case 42:
                case 43:
                case 44:
                case 49:
                case 57:
                {
                    if(aimIfNear(slot, listNum, targetX, targetZ, 20))
                    {
                        objects[listNum][slot].cooldown = 10;
                    }
                    break;
                }
                }
            }
            slot = nextIndex[listNum][slot];
        }

    }

    /**
     * When the target is within range, points the entity's velocity at it with speed 16 through
     * setVelocity. The 400 added to range squared widens every range by the same amount, so range
     * 0 still reacts below a squared distance of 400.
     */
    public static final boolean aimIfNear(int entryNum, int listNum, int targetX, int targetZ, int range)
    {
        int xdistance = targetX - objects[listNum][entryNum].baseX;
        int zdistance = targetZ - objects[listNum][entryNum].baseZ;
        if(xdistance * xdistance + zdistance * zdistance < range * range + 400)
        {
            setVelocity(entryNum, listNum, 16, MathUtil.atan2Angle(xdistance, zdistance));
            return true;
        }
        return false;
    }

    /**
     * Entities held by flag 0x40 never react. Otherwise this returns true whenever the target is
     * in range, whatever the kind.
     */
    public static final boolean attackIfNear(int entryNum, int listNum, int targetX, int targetZ, int range)
    {
        if((objects[listNum][entryNum].flags & 0x40) == 0)
        {
            int xdistance = targetX - objects[listNum][entryNum].baseX;
            int zdistance = targetZ - objects[listNum][entryNum].baseZ;
            if(xdistance * xdistance + zdistance * zdistance < range * range + 400)
            {
                switch(objects[listNum][entryNum].kind)
                {
                default:
                    if((objects[listNum][entryNum].flags & 0x80) != 0)
                    {
                        objects[listNum][entryNum].flags &= -129;
                    } else
                    {
                        objects[listNum][entryNum].flags |= 0x80;
                    }
                    setFacing(entryNum, listNum, 1, 163);
                    break;

                // These kinds turn toward the target, using the angle of the offset from entity to
                // target as the new shared heading, and setFacing restarts turnTimer.
                case 29:
                case 55:
                case 56:
                {
                    setFacing(entryNum, listNum, 10, MathUtil.atan2Angle(xdistance, zdistance));
                    break;
                }

                case 31:
                {
                    setFacing(entryNum, listNum, 8, MathUtil.atan2Angle(xdistance, zdistance));
                    break;
                }

                // Kind 50 flips 0x80 here and again in the kind-38 block that follows, so 0x80
                // ends as it started. What remains is setFacing with speed 32 and heading 163.
                case 50:
                {
                    if((objects[listNum][entryNum].flags & 0x80) != 0)
                    {
                        objects[listNum][entryNum].flags &= -129;
                    } else
                    {
                        objects[listNum][entryNum].flags |= 0x80;
                    }
                    setFacing(entryNum, listNum, 32, 163);
                }
                // falls through to the direction toggle below
                case 38:
                {
                    if((objects[listNum][entryNum].flags & 0x80) != 0)
                    {
                        objects[listNum][entryNum].flags &= -129;
                    } else
                    {
                        objects[listNum][entryNum].flags |= 0x80;
                    }
                    break;
                }
                }
                return true;
            }
        }
        return false;
    }
    
}
