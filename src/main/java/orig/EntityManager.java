package orig;

public abstract class EntityManager extends GameBase 
{
	
	
    public static GameObject[][] objects;
    public static byte[] headIndex;
    public static byte[] freeCount;
    /**
     * Links are bytes holding slot indices, so a list can never exceed 127 slots; -1 ends a list.
     */
    public static byte[][] nextIndex;
    public static byte[][] prevIndex;
    public static short[][] typeTable;
    public static int selectedSlot;
    public static int lastSlot;
    public static int heading;
    public static int pauseTimer;
    public static long nextEventTime;
    /**
     * Sets up seven object lists and 71 type rows; a selection of -1 means none.
     */
    static
    {
    	nextEventTime = 0L;
    	objects = new GameObject[7][];
    	headIndex = new byte[7];
    	freeCount = new byte[7];
    	nextIndex = new byte[7][];
    	prevIndex = new byte[7][];
    	typeTable = new short[71][];
    	selectedSlot = -1;
    	lastSlot = -1;
    }
    
    /**
     * Order matters here. The tables are rebuilt before the lists are created, and the lists must
     * exist before loadSpawns links entries into them. Selection runs last, over the spawned
     * active list.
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
                objects[i][j] = new GameObject();
            }

            nextIndex[i] = new byte[20];
            prevIndex[i] = new byte[20];
            for(int k = 0; k < 20; k++)
            {
                // typeId -1 marks a free slot and a -1 link means no neighbour; spawnEntry and
                // removeEntry both rely on these markers.
                objects[i][k].typeId = -1;
                nextIndex[i][k] = -1;
                prevIndex[i][k] = -1;
            }

            freeCount[i] = 20;
            headIndex[i] = -1;
        }

        dog.heldItem = 3;
        dog.heldValue = 18;
        loadSpawns();
        selectFirstActive();
    }
    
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
     * Every one of the 71 types gets 14 shorts of defaults, and ItemTable.itemData then overrides
     * them. Column 0 keeps the 0 from array creation.
     */
    public static void initTypeTable()
    {
        for(int i = 0; i < 71; i++)
        {
            typeTable[i] = new short[14];
        }

        for(int i = 0; i < 71; i++)
        {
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

        for(int j = 0; j < ItemTable.itemData.length; j++)
        {
            // Each itemData row is a type followed by column/value pairs, such as {t, c1, v1, c2,
            // v2}. A row needs odd length to stay in bounds, types must be below 71 and columns
            // below 14.
            short ent = ItemTable.itemData[j][0];
            int k = 1;
            while(k < ItemTable.itemData[j].length) 
            {
                short byId = ItemTable.itemData[j][k++];
                short value = ItemTable.itemData[j][k++];
                typeTable[ent][byId] = value;
            }
        }

    }
    
    public static void loadSpawns()
    {
        // All spawns share one seed, so their timers start together. The z of 500 on 52 and 53
        // keeps both at the head of every list, with 52 first.
        long curTime = DogGame.daysSinceStart;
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
    public static void spawnEntry(int listNum, int spriteId, int baseX, int baseY, int baseZ, int drawPriority, long seed)
    {
        byte cursor = headIndex[listNum];
        int err = 0;
        byte slot;
        byte prev;
        byte next;
        // An empty list always takes slot 0 and resets the free count to 20, which is then
        // decremented below.
        if(cursor == -1)
        {
            slot = 0;
            prev = -1;
            next = -1;
            freeCount[listNum] = 20;
        } else
        {
        	int dumpCount = freeCount[listNum];
        	// A full list drops the spawn and gives the caller no signal.
        	if (dumpCount == 0) return;
            slot = 0;
            // Scans for a slot whose typeId is -1, the free marker set by init and removeEntry. A
            // free count above 0 keeps this scan inside the 20 slots.
            while( objects[listNum][slot].typeId != -1 )
            {
            	slot++;
            }
            if(baseZ > objects[listNum][cursor].baseZ)
            {
                prev = -1;
                next = cursor;
            } else
            {
                // Walk forward to the first entry with a lower baseZ; the new object goes just
                // before it. An equal baseZ never stops the walk, so ties keep spawn order. For
                // example, the two z=500 spawns in loadSpawns end up at the head as 52 then 53.
                byte lowestZ = nextIndex[listNum][cursor];
                while(lowestZ != -1) 
                {
                    cursor = lowestZ;
                    lowestZ = nextIndex[listNum][cursor];
                    if(baseZ > objects[listNum][cursor].baseZ)
                    {
                        lowestZ = -1;
                    }
                }
                prev = prevIndex[listNum][cursor];
                next = cursor;
                // The walk reached the tail without finding a lower baseZ, so the object is
                // appended after the last entry instead.
                if(baseZ <= objects[listNum][cursor].baseZ)
                {
                    prev = cursor;
                    next = -1;
                }
            }
        }
        objects[listNum][slot] = new GameObject(spriteId, baseX, baseY, baseZ, drawPriority, seed);
        prevIndex[listNum][slot] = prev;
        nextIndex[listNum][slot] = next;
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
        switch(spriteId)
        {
        default:
            break;

        case 5:
        case 6:
        case 7:
        case 66:
        case 68:
            chooseAction(slot, listNum, 32);
            break;

        case 8:
            chooseAction(slot, listNum, 64);
            break;
        }
    }
    
    /**
     * Unlinks a slot and marks it free with typeId -1. Returns the slot the selection should move
     * to: the removed slot's successor, or the head when it was the tail, then advanced to an
     * entry with flag bit 1. The removed slot keeps its own next and prev links.
     */
    public static final int removeEntry(int entryNum, int listNum)
    {
        freeCount[listNum]++;
        objects[listNum][entryNum].typeId = -1;
        byte byte1 = prevIndex[listNum][entryNum];
        byte byte2 = nextIndex[listNum][entryNum];
        if(byte1 == -1)
        {
            headIndex[listNum] = byte2;
        } else
        {
            nextIndex[listNum][byte1] = byte2;
        }
        if(byte2 != -1)
        {
            prevIndex[listNum][byte2] = byte1;
        } else
        {
            byte2 = headIndex[listNum];
        }
        if((objects[listNum][byte2].flags & 1) == 0)
        {
            byte2 = (byte)nextActive(listNum, byte2);
        }
        // The selection follows only when the removed slot was the selected one in the list
        // currently shown.
        if(selectedSlot == entryNum && dog.targetState == listNum)
        {
            selectedSlot = byte2;
        }
        return byte2;
    }

    public static final void updateAll()
    {
        int listSpot = dog.targetState;
        for(byte runningEntry = headIndex[listSpot]; runningEntry != -1; runningEntry = nextIndex[listSpot][runningEntry])
        {
            short type = (short)objects[listSpot][runningEntry].typeId;
            long newTime;
            // Elapsed time since the seed. It is clamped to 0 so that a seed in the future does
            // not hand updateFrame a negative time.
            if((newTime = DogGame.daysSinceStart - objects[listSpot][runningEntry].seed) < 0L)
            {
                newTime = 0L;
            }
            switch(type)
            {
            default:
                break;

            case 53:
            {
                if(maybeTriggerSound(listSpot, runningEntry))
                {
                    // playSoundAt has just reset the seed, so the frame restarts from zero.
                    newTime = 0L;
                }
                break;
            }

            case 51:
            {
                long elapsed;
                // Type 51 removes itself once 4000 has passed since its seed. Before that it shows
                // in even half-second periods: elapsed 1200 is period 2 and active, while 1700 is
                // period 3 and inactive.
                if((elapsed = DogGame.daysSinceStart - objects[listSpot][runningEntry].seed) > 4000L)
                {
                    // This break leaves only the switch. updateFrame still runs for this slot, and
                    // the loop continues through its next link, which removeEntry leaves in place.
                    removeEntry(runningEntry, listSpot);
                    break;
                }
                // blinks every 500 ms
                if((elapsed / 500L) % 2L == 0L)
                {
                    activate(listSpot, runningEntry);
                } else
                {
                    deactivate(listSpot, runningEntry);
                }
                break;
            }

            case 26:
            {
                // Once type 26 is active and more than 4000 has passed since its seed, it switches
                // itself off. It then turns on the first type 28 in list 0, whichever list is
                // active.
                if((objects[listSpot][runningEntry].flags & 2) != 0 && DogGame.daysSinceStart - objects[listSpot][runningEntry].seed > 4000L)
                {
                    deactivate(listSpot, runningEntry);
                    int targetSlot;
                    if((targetSlot = findSlot(28, 0)) != -1)
                    {
                        activate(0, targetSlot);
                        dog.heldValue = 18;
                    }
                }
                break;
            }

            case 19:
            case 18:
            case 17:
            case 16:
            case 15:
            case 12:
                moveBounded(listSpot, runningEntry);
                break;

            case 5: 
            case 6: 
            case 7: 
            case 8:
            case 66:
            case 68:
                moveStep(listSpot, runningEntry);
                break;
            }
            objects[listSpot][runningEntry].updateFrame(newTime);
        }

    }
    
    public static boolean maybeTriggerSound(int listSpot, int runningEntry)
    {
        String soundsList[] = {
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

        GameObject gameobject = objects[listSpot][runningEntry];
        // A nextEventTime of 0 means nothing is pending. A new event is scheduled only while this
        // object's frame is -1, at 2000 plus randomInt(8000) after now.
        if(nextEventTime == 0L)
        {
            if(gameobject.frame == -1)
            {
                nextEventTime = DogGame.daysSinceStart + 2000L + MathUtil.randomInt(8000);
            }
        } else
        if(nextEventTime < DogGame.daysSinceStart)
        {
            // The pending event is consumed before the pick. A -1 pick therefore skips this round,
            // and the next scheduling again waits for frame -1.
            nextEventTime = 0L;
            int ambientIdx;
            // The row for this list starts at listSpot*10, and adding 1 + randomInt(9) skips its
            // first column. For list 2 the row is 2,6,6,0,7,7,0,7,6,7: scene set 2, with balloon,
            // birdflock or fish.
            if((ambientIdx = eventTable[listSpot * 10 + (1 + MathUtil.randomInt(9))]) != -1)
            {
                playSoundAt(soundsList[ambientIdx], eventTable[listSpot * 10], listSpot, runningEntry);
                return true;
            }
        }
        return false;
    }

    public static void playSoundAt(String soundName, int sceneSet, int listSpot, int runningEntry)
    {
        // The choice goes into the type-53 row of typeTable, columns 12 and 11, so it applies to
        // every type-53 object. Resetting the seed restarts this object's elapsed time in
        // updateAll.
        int soundNum = GameScene2.sceneSets[sceneSet].findEntry(soundName);
        typeTable[53][12] = (short)soundNum;
        typeTable[53][11] = (short)sceneSet;
        objects[listSpot][runningEntry].seed = DogGame.daysSinceStart;
    }

    /**
     * Same as playSoundAt but for the type-52 row. The slot found in list offset is used as an
     * index, so that list must hold a type-52 entry.
     */
    public static void playSoundFor(String soundName, int sceneSet, int offset)
    {
        int soundNum = GameScene2.sceneSets[sceneSet].findEntry(soundName);
        typeTable[52][12] = (short)soundNum;
        typeTable[52][11] = (short)sceneSet;
        int listSpot;
        int runningSlot = findSlot(52, listSpot = offset);
        objects[listSpot][runningSlot].seed = DogGame.daysSinceStart;
    }

    public static final void deactivate(int listSpot, int runningEntry)
    {
        objects[listSpot][runningEntry].flags &= -3;
        objects[listSpot][runningEntry].updateFrame(0L);
    }

    public static final void activate(int listSpot, int runningEntry)
    {
        objects[listSpot][runningEntry].flags |= 2;
        objects[listSpot][runningEntry].updateFrame(0L);
    }

    /**
     * Selects the head of the active list, or the first entry after it with flag bit 1. An empty
     * list leaves selectedSlot at -1.
     */
    public static final void selectFirstActive()
    {
        byte runningSlot = headIndex[dog.targetState];
        int listSpot;
        if((selectedSlot = runningSlot) != -1 && ((objects[listSpot = dog.targetState][selectedSlot].flags & 1) == 0))
        {
            selectedSlot = nextActive(listSpot, selectedSlot);
        }
    }

    /**
     * Steps forward from runningSlot, wrapping from tail to head, until it finds an entry with
     * flag bit 1. The start slot is tested only after a full lap. An empty list returns
     * runningSlot unchanged. A non-empty list needs at least one entry with bit 1, or the loop
     * does not end.
     */
    public static final int nextActive(int listSpot, int runningSlot)
    {
        if(freeCount[listSpot] < 20)
        {
            do
            {
                if((runningSlot = nextIndex[listSpot][runningSlot]) == -1)
                {
                    runningSlot = headIndex[listSpot];
                }
            } while((objects[listSpot][runningSlot].flags & 1) == 0);
        }
        return runningSlot;
    }

    public static final int countType(int typeNum, int listSpot)
    {
        byte runningEntry = headIndex[listSpot];
        int out = 0;
        if(runningEntry == -1)
        {
            return 0;
        }
        while(runningEntry != -1) 
        {
            if(objects[listSpot][runningEntry].typeId == typeNum)
            {
                out++;
            }
            runningEntry = nextIndex[listSpot][runningEntry];
        }
        return out;
    }

    /**
     * A listSpot of -1 searches lists 0 to 6 for the first one holding typeNum.
     */
    public static GameObject findEntry(int typeNum, int listSpot)
    {
        int slotId;
        if(listSpot == -1)
        {
            listSpot = findOwner(typeNum);
        }
        if(listSpot != -1 && (slotId = findSlot(typeNum, listSpot)) != -1)
        {
            return objects[listSpot][slotId];
        }
        return null;
    }

    public static int findOwner(int typeNum)
    {
        for(int listSpot = 0; listSpot < 7; listSpot++)
        {
            if(findSlot(typeNum, listSpot) != -1)
            {
                return listSpot;
            }
        }

        return -1;
    }

    /**
     * Returns the slot only; the list it was found in is left in lastSlot.
     */
    public static int findFirstSlot(int typeNum)
    {
        for(int listSpot = 0; listSpot < 7; listSpot++)
        {
            int out;
            if((out = findSlot(typeNum, listSpot)) != -1)
            {
                return out;
            }
        }

        return -1;
    }

    /**
     * Returns the first slot in list order with this typeId, or -1. Every call stores listSpot in
     * lastSlot, so after findFirstSlot, lastSlot names the list of the hit, or 6 after a miss.
     */
    public static int findSlot(int typeNum, int listSpot)
    {
        lastSlot = listSpot;
        if(freeCount[listSpot] == 20)
        {
            return -1;
        }
        for(byte runningEntry = headIndex[listSpot]; runningEntry != -1;)
        {
            if(objects[listSpot][runningEntry].typeId == typeNum)
            {
                return runningEntry;
            }
            runningEntry = nextIndex[listSpot][runningEntry];
        }

        return -1;
    }

    public static void chooseAction(int entryNum, int listNum, int heading)
    {
        switch(objects[listNum][entryNum].spriteId)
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
     * Here animStart and animEnd hold the X and Z velocity, which moveBounded applies as value >>
     * 16 per step.
     */
    public static final void setVelocity(int entryNum, int listNum, int speed, int heading)
    {
        objects[listNum][entryNum].animStart = speed * MathUtil.sin(heading);
        objects[listNum][entryNum].animEnd = speed * MathUtil.cos(heading);
    }

    /**
     * Clears flag 0x40 (-65 is ~64), which moveStep and attackIfNear treat as a hold. The heading
     * is written to the single static heading that moveStep uses for every moving entity.
     */
    public static final void setFacing(int entryNum, int listNum, int orientation, int heading)
    {
        if(entryNum == -1)
        {
            return;
        }
        objects[listNum][entryNum].flags &= -65;
        EntityManager.heading = heading;
        switch(objects[listNum][entryNum].spriteId)
        {
        case 38:
        {
            if(RhythmGame.clapShownC)
            {
                objects[listNum][entryNum].animStart = orientation;
            }
            break;
        }

        case 56:
        {
            objects[listNum][entryNum].animStart = orientation;
            break;
        }

        case 31:
        {
            objects[listNum][entryNum].animStart = orientation;
            // pauseTimer is a single static shared by all entities.
            pauseTimer = (byte)(1 + MathUtil.randomInt(6));
            break;
        }

        case 55:
        case 29:
        {
            objects[listNum][entryNum].animStart = orientation;
            pauseTimer = (byte)(1 + MathUtil.randomInt(6));
            break;
        }

        // Other sprites ignore orientation and start a speed ramp: animStart 0, animEnd 32768 and
        // a step of 2048 in zoom. moveStep turns this into speed as animEnd >> 14.
        default:
        {
            objects[listNum][entryNum].zoom = 2048;
            objects[listNum][entryNum].animStart = 0;
            objects[listNum][entryNum].animEnd = 32768;
            break;
        }
        }
    }

    public static void stopEntity(int entryNum, int listNum)
    {
        if(entryNum == -1 || listNum >= 7)
        {
            return;
        }
        objects[listNum][entryNum].animStart = 0;
        objects[listNum][entryNum].animEnd = 0;
    }

    /**
     * For active entities (flag 2): moves by velocity >> 16, clamps X to 48..192 and Z to 80..200,
     * and reverses the velocity on any axis that hit a bound.
     */
    public static void moveBounded(int listNum, int entryNum)
    {
        if((objects[listNum][entryNum].flags & 2) != 0)
        {
            short baseX = objects[listNum][entryNum].baseX;
            short baseZ = objects[listNum][entryNum].baseZ;
            int velX = objects[listNum][entryNum].animStart;
            int vely = objects[listNum][entryNum].animEnd;
            // The shift rounds toward negative infinity, so a velocity of -1 still moves one unit
            // while +1 moves none.
            short nextX = (short)(baseX + (velX >> 16));
            short nextZ = (short)(baseZ + (vely >> 16));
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
                vely = -vely;
            }
            if(nextZ > 200)
            {
                nextZ = 200;
                vely = -vely;
            }
            // Each velocity component then decays toward zero by zoom and stops at 0 rather than
            // overshooting. For example, 196608 with zoom 2048 becomes 194560.
            if(velX < 0 && (velX += objects[listNum][entryNum].zoom) > 0)
            {
                velX = 0;
            }
            if(velX > 0 && (velX -= objects[listNum][entryNum].zoom) < 0)
            {
                velX = 0;
            }
            if(vely < 0 && (vely += objects[listNum][entryNum].zoom) > 0)
            {
                vely = 0;
            }
            if(vely > 0 && (vely -= objects[listNum][entryNum].zoom) < 0)
            {
                vely = 0;
            }
            objects[listNum][entryNum].baseX = nextX;
            objects[listNum][entryNum].baseZ = nextZ;
            objects[listNum][entryNum].animStart = velX;
            objects[listNum][entryNum].animEnd = vely;
            objects[listNum][entryNum].drawX = toScreenX(nextX, nextZ);
            objects[listNum][entryNum].drawY = toScreenY(nextX, objects[listNum][entryNum].baseY, nextZ);
        }
    }
    
    /**
     * Moves entities that are active (flag 2) and not held (0x40) along the shared heading by
     * animStart. Flag 0x80 reverses both axes and 0x400 reverses Z only; 0x80 is checked first.
     */
    public static final void moveStep(int listNum, int entryNum)
    {
        if((objects[listNum][entryNum].flags & 2) != 0)
        {
            if((objects[listNum][entryNum].flags & 0x40) == 0)
            {
                if((objects[listNum][entryNum].flags & 0x80) != 0)
                {
                    // The shift applies to the whole product, because >> binds looser than *. The
                    // compound assignment narrows the result back to short.
                    objects[listNum][entryNum].baseX -= objects[listNum][entryNum].animStart * MathUtil.sin(heading) >> 16;
                    objects[listNum][entryNum].baseZ -= objects[listNum][entryNum].animStart * MathUtil.cos(heading) >> 16;
                } else
                if((objects[listNum][entryNum].flags & 0x400) != 0)
                {
                    objects[listNum][entryNum].baseX += objects[listNum][entryNum].animStart * MathUtil.sin(heading) >> 16;
                    objects[listNum][entryNum].baseZ -= objects[listNum][entryNum].animStart * MathUtil.cos(heading) >> 16;
                } else
                {
                    objects[listNum][entryNum].baseX += objects[listNum][entryNum].animStart * MathUtil.sin(heading) >> 16;
                    objects[listNum][entryNum].baseZ += objects[listNum][entryNum].animStart * MathUtil.cos(heading) >> 16;
                }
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
                // Hitting a bound toggles 0x80 for default sprites, 38 and 50, reversing direction
                // on the next step. Sprite 56 turns the shared heading by -10, and 29, 31 and 55
                // turn it by +32, both modulo 256.
                switch(objects[listNum][entryNum].spriteId)
                {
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
                    // Speed grows only while below 1. On the first step 32768 + 2048 = 34816, and
                    // >> 14 gives 2, after which it stays at 2.
                    if(objects[listNum][entryNum].animStart < 1)
                    {
                        objects[listNum][entryNum].animEnd += objects[listNum][entryNum].zoom;
                        objects[listNum][entryNum].animStart = (objects[listNum][entryNum].animEnd) >> 14;
                    }
                    break;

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
                    // Sprite 50 keeps ramping up to 32. Starting from animEnd 32768 in steps of
                    // 2048, it takes 240 steps to reach 524288.
                    if(objects[listNum][entryNum].animStart < 32)
                    {
                        objects[listNum][entryNum].animEnd += objects[listNum][entryNum].zoom;
                        objects[listNum][entryNum].animStart = (objects[listNum][entryNum].animEnd) >> 14;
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
                    // The shared pauseTimer counts down steps. At zero a new heading within
                    // randomInt(21) - 10 of the current one is set, and setFacing restarts the
                    // timer. The 0xff mask wraps it, so 5 - 10 = -5 becomes 251.
                    if(pauseTimer > 0)
                    {
                        pauseTimer--;
                    } else
                    {
                        int nextheading;
                        nextheading = (heading + MathUtil.randomInt(21)) - 10;
                        nextheading &= 0xff;
                        switch(objects[listNum][entryNum].spriteId)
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
                objects[listNum][entryNum].drawX = toScreenX(objects[listNum][entryNum].baseX, objects[listNum][entryNum].baseZ);
                objects[listNum][entryNum].drawY = toScreenY(objects[listNum][entryNum].baseX, objects[listNum][entryNum].baseY, objects[listNum][entryNum].baseZ);
            }
        }
    }
    
    /**
     * stateFlags acts as a per-entity cooldown: after a reaction it is set to 10, and the entity
     * skips the next 10 calls. targetY is compared against baseZ.
     */
    public static final void updateTargets(int targetX, int targetY, int listNum)
    {
        if(listNum >= 7)
        {
            return;
        }
        byte runningEntry;
        if((runningEntry = headIndex[listNum]) == -1)
        {
            return;
        }
        while(runningEntry != -1) 
        {
            if(objects[listNum][runningEntry].stateFlags > 0)
            {
                objects[listNum][runningEntry].stateFlags--;
            } else
            {
                switch(objects[listNum][runningEntry].spriteId)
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
                    if(attackIfNear(runningEntry, listNum, targetX, targetY, 20))
                    {
                        objects[listNum][runningEntry].stateFlags = 10;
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
                    if(aimIfNear(runningEntry, listNum, targetX, targetY, 20))
                    {
                        objects[listNum][runningEntry].stateFlags = 10;
                    }
                    break;
                }
                }
            }
            runningEntry = nextIndex[listNum][runningEntry];
        }

    }

    public static final boolean aimIfNear(int entryNum, int listNum, int targetX, int targetY, int range)
    {
        int xdistance = targetX - objects[listNum][entryNum].baseX;
        int ydistance = targetY - objects[listNum][entryNum].baseZ;
        int totaldist;
        // Triggers when the squared distance is below range² + 400. With range 20 the limit is
        // 800, so dx 20, dz 19 (761) triggers while dx 20, dz 20 (800) does not.
        if((totaldist = xdistance * xdistance + ydistance * ydistance) < range * range + 400)
        {
            // Launches at speed 16 along atan2Angle(dx, dz), with the X distance first.
            setVelocity(entryNum, listNum, 16, MathUtil.atan2Angle(xdistance, ydistance));
            return true;
        }
        return false;
    }

    /**
     * Entities held by flag 0x40 never react. Otherwise this returns true whenever the target is
     * in range, whatever the sprite.
     */
    public static final boolean attackIfNear(int entryNum, int listNum, int targetX, int targetY, int range)
    {
        if((objects[listNum][entryNum].flags & 0x40) == 0)
        {
            int xdistance = targetX - objects[listNum][entryNum].baseX;
            int ydistance = targetY - objects[listNum][entryNum].baseZ;
            int totaldist;
            if((totaldist = xdistance * xdistance + ydistance * ydistance) < range * range + 400)
            {
                switch(objects[listNum][entryNum].spriteId)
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

                case 29:
                case 55:
                case 56:
                {
                    setFacing(entryNum, listNum, 10, MathUtil.atan2Angle(xdistance, ydistance));
                    break;
                }

                case 31:
                {
                    setFacing(entryNum, listNum, 8, MathUtil.atan2Angle(xdistance, ydistance));
                    break;
                }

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
