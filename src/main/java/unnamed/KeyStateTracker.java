/*
 * Tracks per-frame state for 23 key slots. Input callbacks set flags in a current array under a
 * lock, commitStates copies that array into a previous array and ages the flags, and isActive and
 * wasActive read the two arrays. Bit 1 marks a press, bit 2 a release or a hit from isActive on
 * the current array, and bit 4 a press that has lasted through a commit. initArrays must run
 * before any other call, since the arrays and the lock start null.
 */
package unnamed;

public abstract class KeyStateTracker extends KeyBase
{
    private Object lock;
    private int[]  currentStates;
    private int[]  previousStates;

    // === Initialization ===

    public final void initArrays()
    {
        this.currentStates = new int[23];
        this.previousStates = new int[23];
        this.lock = new Object();
    }

    // === State Queries ===

    public final boolean isActive(int keyCode)
    {
        // Bit 0x8000000 selects the current array; without it the previous array is read.
        boolean fromCurrent = (keyCode & 0x8000000) != 0;
        int keyIndex = keyCode & 0xF7FFFFFF;
        int[] stateArray = fromCurrent ? this.currentStates : this.previousStates;

        // A current-array query first asks the previous array through this same method; if that
        // hits, it returns true and nothing is marked.
        if (fromCurrent && this.isActive(keyIndex))
        {
            return true;
        }

        // Only a press that commitStates has not yet aged counts: 1 and 3 hit, while 5 and 7 do
        // not.
        boolean isPressed = (stateArray[keyIndex] & 1) != 0 && (stateArray[keyIndex] & 4) == 0;

        if (!isPressed)
        {
            // The fallback is queried on the same array, since the array bit is carried into the
            // recursive call.
            int neighbor = this.findNeighbor(keyIndex);
            if (neighbor != -1)
            {
                // The mark below then goes to the fallback key
                keyIndex = neighbor;
                isPressed = this.isActive(neighbor | keyCode & 0x8000000);
            }
        }

        if (fromCurrent && isPressed)
        {
            // Turning a fresh 1 into 3 makes the next commitStates copy 3 into the previous array
            // and zero the current slot.
            this.currentStates[keyIndex] |= 2;
        }

        return isPressed;
    }

    /**
     * Returns a fallback key index to check when the given key is not active.
     *
     * @param keyIndex The key index to find a fallback for.
     * @return The fallback key index, or -1 if none.
     */
    public abstract int findNeighbor(int keyIndex);

    public final boolean wasActive(int keyCode)
    {
        // Any value with bit 1 or bit 4 counts except 7; for example 3, a press and release before
        // one commit, is true, while 7 is false.
        boolean isPressed = this.previousStates[keyCode] != 7 && ((this.previousStates[keyCode] & 4) != 0 || (
                this.previousStates[keyCode] & 1) != 0);

        if (!isPressed)
        {
            int neighbor = this.findNeighbor(keyCode);
            if (neighbor != -1)
            {
                isPressed = this.wasActive(neighbor);
            }
        }

        return isPressed;
    }

    // === Key Index Mapping ===

    // Digit keys map to slots 0-9, the other handled key codes to their own slots; -1 if unhandled
    private static int keyToIndex(int keyCode)
    {
        // 42 maps to 10 and 35 to 11, and the negative codes fill 14..22, so no code reaches slot
        // 12 or 13.
        return keyCode >= 48 && keyCode <= 57 ? keyCode - 48 : switch (keyCode)
        {
            case -11 -> 20;
            case -8 -> 19;
            case -7 -> 22;
            case -6 -> 21;
            case -5 -> 14;
            case -4 -> 18;
            case -3 -> 17;
            case -2 -> 16;
            case -1 -> 15;
            case 35 -> 11;
            case 42 -> 10;
            default -> -1;
        };
    }

    // === Input Events ===

    public final void keyPressed(int keyCode)
    {
        // The subclass hook runs before the press is recorded, so a query made inside it still
        // sees the slot's old value.
        this.onKeyPressed(keyCode);
        System.currentTimeMillis();
        this.setKeyState(keyCode, 1);
    }

    public final void keyReleased(int keyCode)
    {
        this.setKeyState(keyCode, 2);
    }

    private void setKeyState(int keyCode, int stateFlag)
    {
        int keyIndex = keyToIndex(keyCode);
        synchronized (this.lock)
        {
            if (keyIndex != -1)
            {
                // A press overwrites the slot with 1 and drops any aged or release bits, while a
                // release only adds bit 2; unmapped codes change nothing.
                if (stateFlag == 1)
                {
                    this.currentStates[keyIndex] = stateFlag;
                }
                else
                {
                    this.currentStates[keyIndex] |= stateFlag;
                }
            }
        }
    }

    // === State Management ===

    public final void clearStates()
    {
        // Zeroes only the current array and does not take the lock.
        for (int i = 0; i < 23; i++)
        {
            this.currentStates[i] = 0;
        }
    }

    public final void commitStates()
    {
        synchronized (this.lock)
        {
            // The copy is taken before aging, so the previous array holds the flags exactly as
            // input left them in the frame.
            System.arraycopy(this.currentStates, 0, this.previousStates, 0, 23);

            for (int i = 0; i < 23; i++)
            {
                // 3 and 7 carry a release and reset to 0; any other non-zero slot gains bit 4, so
                // a press 1 becomes 5 and stays 5 until a release makes it 7.
                if (this.currentStates[i] != 7 && this.currentStates[i] != 3)
                {
                    if (this.currentStates[i] != 0)
                    {
                        this.currentStates[i] |= 0x4;
                    }
                }
                else
                {
                    this.currentStates[i] = 0;
                }
            }
        }
    }

    public abstract void onKeyPressed(int keyCode);
}
